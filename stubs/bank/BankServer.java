// Stands in for the bank's server, which cannot be had: an HTTP server on localhost that answers the
// requests of the customization's templates in the formats the app's response parsers read.
package bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.cyvevex.obneza.sdk.obfuscated.ByteUtils;
import com.cyvevex.obneza.sdk.obfuscated.OtpView;
import com.cyvevex.obneza.sdk.obfuscated.RuntimeFlags;
import com.cyvevex.obneza.sdk.obfuscated.SessionFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONObject;

import prompt.PromptStrings;

/**
 * Port and answers come from its settings: the constructor or the system properties bank.port,
 * bank.update (no, optional or mandatory), bank.message and bank.retcode. Each endpoint is one
 * handler on one URL path. Most answers are a few fields keyed as the app's parsers give them back
 * (RETCODE, MESSAGE, SERVERTIME...), sent as key=value pairs, as DP4Mobile XML or as JSON; a request
 * parameter format=kv|xml|json picks another format than the endpoint's own. It issues two
 * registrations (bank.registrationId, bank.authorizationCode; bank.registrationId2,
 * bank.authorizationCode2) and answers each at /register with the activation data of a token it
 * makes: static vector, its 7 serial digits, activation code.
 */
public class BankServer {

    public static final int DEFAULT_PORT = 18765;

    /** Each answer field: key in the app, key=value field name, DP4Mobile attribute, JSON path. */
    private static final String[][] FIELDS = {
            {"RETCODE", "code", "retCode", "resultCodes.returnCode"},
            {"MESSAGE", "message", "message", "resultCodes.errorMessage"},
            {"SERVERTIME", "servertime", "serverTime", null},
            {"XFAD", "xfad", null, null},
            {"CONFIRMATIONCODE", null, "confirmationCode", null},
            {"UPDATE_APPLICATION", null, "updateApplication", null},
            {"SECURE_CHANNEL_MESSAGE", null, null, "result.requestMessage"},
    };

    /** Computes the answer to one request from its query and form parameters and its body. */
    public interface Endpoint {
        Answer answer(Map<String, String> params, String body) throws IOException;
    }

    public static final class Answer {
        final String contentType;
        final String body;

        public Answer(String contentType, String body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpServer server;
    private volatile String update = System.getProperty("bank.update", "no");
    private volatile String message = System.getProperty("bank.message", "Message of the bank's server");
    private volatile String returnCode = System.getProperty("bank.retcode", "0");
    private final String registrationId = System.getProperty("bank.registrationId", "REG1");
    private final String authorizationCode = System.getProperty("bank.authorizationCode", "AUTH1");
    // The serial digits and activation code it issues for the bank's tokens (the customization's static vector).
    private final String serialDigits = System.getProperty("bank.serialNumber", "1234567");
    private final String activationCode = System.getProperty("bank.activationCode", "0123456789ABCDEF");
    // A second registration it issues, for a second token of the same kind with these serial digits.
    private final String registrationId2 = System.getProperty("bank.registrationId2", "REG2");
    private final String authorizationCode2 = System.getProperty("bank.authorizationCode2", "AUTH2");
    private final String serialDigits2 = System.getProperty("bank.serialNumber2", "1357924");
    private final List<Map<String, String>> pushes = new CopyOnWriteArrayList<>();
    private final AtomicInteger pushFailures = new AtomicInteger();
    private final Map<String, List<String[]>> pending = new ConcurrentHashMap<>();
    private final Set<String> otps = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> tokenKeys = new ConcurrentHashMap<>();
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    private static final String CHANNEL_SERIAL = "ABC1234567";
    private final String activationPassword = System.getProperty("bank.activationPassword", "secret");
    /**
     * The static vector of the bank's multi-device token, which the multi-device profile
     * (assets/xml/en-GB.xml) ships: applications 1 (time OTPs), 2 (signs two data fields), 3
     * (answers challenges), 4 (signs a message's four fields), 100 (gives the device code), the
     * secure channel on with its key data; drawn once, with a fresh key seed and key data, with the
     * engine's SessionFactory.toStaticVector.
     */
    private final byte[] channelVector = ByteUtils.fromHex("000801D53D8D0110EF6262AFF56A9CCB5ED7428CDE44978F020A41424330303030303030041008E7FF409B7620ED9254283B8B7290800501012901042B01010601080701010801020904000000000A01000B01030C01000D01000E01000F01001001001201011301001501001601001701001801001901001A01001B01011C01001D1030313233343536373839414243444546113C1401012901062B010001010102010003010004010005010006010007010008010009000A000B01000C03000C000D01000E01020F010010010012010011401401022901082B0100010101020100030100040100050100060100070103080102090201010A020A0A0B01000C030000040D01000E01000F0100100100120100113E1401032901062B01000101010201000301000401000501000601000701020801010901040A01080B01000C030000040D01000E01000F010010010012010011441401042901082B01000101010201000301000401000501000601000701030801040904101010100A04101010100B01000C030000040D01000E01000F0100100100120100113E1401642901082B01000101010201000301000401000501640601000701020801010901100A01100B01000C030000040D01000E01000F0100100100120100");
    private final byte[][] channelKeys = {randomKey(), randomKey(), randomKey()};

    public BankServer() throws IOException {
        this(Integer.getInteger("bank.port", DEFAULT_PORT));
    }

    /** Port 0 takes any free port. */
    public BankServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        endpoint("/time", (params, body) -> fields(params, "kv", "SERVERTIME", Long.toString(System.currentTimeMillis() / 1000)));
        endpoint("/update", (params, body) -> fields(params, "xml", "UPDATE_APPLICATION", update));
        endpoint("/message", (params, body) -> fields(params, "kv", "MESSAGE", message));
        // A registration it did not issue is refused with an error code and no text.
        endpoint("/register", (params, body) -> registrationId.equals(params.get("registrationId"))
                && authorizationCode.equals(params.get("authorizationCode"))
                ? fields(params, "kv", "XFAD", ByteUtils.toHex(staticVector()) + serialDigits + activationCode)
                : registrationId2.equals(params.get("registrationId")) && authorizationCode2.equals(params.get("authorizationCode"))
                ? fields(params, "kv", "XFAD", ByteUtils.toHex(staticVector()) + serialDigits2 + activationCode)
                : fields(params, "kv", "RETCODE", "2"));
        // Online server activation: a serial it issued with a numeric OTP, each OTP taken once.
        // The OTP's value is bound to the device (the engine mixes the device's key into it),
        // which the bank never sees. Anything else is refused with a text.
        endpoint("/login", (params, body) -> List.of("ABC" + serialDigits, "ABC" + serialDigits2).contains(params.get("serialNumber"))
                && params.getOrDefault("otp", "").matches("[0-9]+")
                && otps.add(params.get("serialNumber") + ' ' + params.get("otp"))
                ? fields(params, "kv") : fields(params, "kv", "RETCODE", "2", "MESSAGE", "The bank does not know this activation."));
        // Push registration: keeps each request's parameters; a refused one is answered with 500.
        endpoint("/push", (params, body) -> {
            pushes.add(params);
            if (pushFailures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                throw new IOException("push registration refused");
            }
            return fields(params, "kv");
        });
        // TDS: the serial's pending transactions; a signed one is confirmed, an unsigned one
        // (the launch request, without one) rejected: either leaves the list. The list request's
        // OTP is taken once (anti-replay, apart from the login's): a repeated one is refused with code 3.
        endpoint("/transactions/end", (params, body) -> otps.add("list " + params.get("serialNumber") + ' ' + params.get("otp"))
                ? transactions(params.get("serialNumber")) : fields(params, "xml", "RETCODE", "3"));
        endpoint("/transactions/sign", (params, body) -> {
            List<String[]> list = pending.getOrDefault(params.get("serialNumber"), new CopyOnWriteArrayList<>());
            list.removeIf(t -> t[0].equals(params.get("transaction")));
            return params.getOrDefault("signature", "").isEmpty()
                    ? transactions(params.get("serialNumber")) : fields(params, "xml", "CONFIRMATIONCODE", "C" + params.get("transaction"));
        });
        // Secure channel: the detail of a pending message is asked for by its identifier (the
        // challenge); a rejection carries the identifier in a key request under the token's key.
        endpoint("/channel/detail", (params, body) -> {
            String[] t = find(params.get("serialNumber"), params.get("challenge"));
            return t == null ? fields(params, "json", "RETCODE", "2") : fields(params, "json", "SECURE_CHANNEL_MESSAGE", t[3]);
        });
        endpoint("/channel/reject", this::reject);
        endpoint("/channel/validate", this::validate);
        multiDevice();
    }

    /** The token key of the serial, under which it sends its key requests. */
    public void setTokenKey(String serial, byte[] key) {
        tokenKeys.put(serial, key);
    }

    /**
     * The bank's copy of the serial's token (SecureChannel.copy) and the device key the app bound
     * it to, with which it checks the validations of its messages.
     */
    public void setToken(String serial, byte[][] copy, String deviceKey) {
        tokens.put(serial, new Object[] {copy, deviceKey});
    }

    /**
     * A validation is confirmed (its confirmation code) and leaves the list when its signature is
     * the response the bank's copy of the token computes over a pending message; else refused
     * with return code 2.
     */
    private Answer validate(Map<String, String> params, String body) throws IOException {
        String serial = params.get("serialNumber");
        Object[] token = tokens.get(serial);
        for (String[] t : pending.getOrDefault(serial, List.of())) {
            try {
                if (token != null && t.length == 4 && t[2] == null && params.getOrDefault("signature", "").equals(
                        SecureChannel.response((byte[][]) token[0], t[3], (String) token[1], System.currentTimeMillis() / 1000))) {
                    pending.get(serial).remove(t);
                    return fields(params, "xml", "CONFIRMATIONCODE", "C" + t[0]);
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return fields(params, "xml", "RETCODE", "2");
    }

    private String[] find(String serial, String identifier) {
        for (String[] t : pending.getOrDefault(serial, List.of())) {
            if (t[0].equals(identifier) && t.length == 4 && t[2] == null) {
                return t;
            }
        }
        return null;
    }

    private Answer reject(Map<String, String> params, String body) {
        String serial = params.get("serialNumber");
        String[] t;
        try {
            t = find(serial, new String(ByteUtils.fromHex(SecureChannel.open(params.get("challenge"), serial, tokenKeys.get(serial))), StandardCharsets.UTF_8));
        } catch (Exception refused) {
            t = null;
        }
        return t != null && pending.get(serial).remove(t) ? fields(params, "kv") : fields(params, "kv", "RETCODE", "2");
    }

    /**
     * Multi-device activation of its channel token, serial ABC1234567: /licence answers the
     * registration it issued with the licence activation message, encrypted under the key of the
     * activation password (bank.activationPassword) and a fresh initial vector; /instance answers
     * that serial and a device code with the instance activation message. Anything else is refused
     * with return code 2.
     */
    private void multiDevice() {
        endpoint("/licence", (params, body) -> {
            if (!registrationId.equals(params.get("registrationId")) || !authorizationCode.equals(params.get("authorizationCode"))) {
                return fields(params, "xml", "RETCODE", "2");
            }
            try {
                byte[] iv = randomKey();
                byte[] licence = new PromptStrings(activationPassword).encrypt(iv, licenceMessage().getBytes(StandardCharsets.UTF_8));
                return activationAnswer("<LicenseActivation encryptedLicenseActivationMessage=\"" + ByteUtils.toHex(licence)
                        + "\" licenseActivationMessageIV=\"" + ByteUtils.toHex(iv) + "\"/>");
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        endpoint("/instance", (params, body) -> {
            if (!CHANNEL_SERIAL.equals(params.get("serialNumber")) || params.getOrDefault("deviceCode", "").isEmpty()) {
                return fields(params, "xml", "RETCODE", "2");
            }
            try {
                return activationAnswer("<InstanceActivation instanceActivationMessage=\"" + instanceMessage() + "\"/>");
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    private Answer activationAnswer(String child) {
        return new Answer(contentType("xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DP4Mobile retCode=\"" + returnCode + "\">" + child + "</DP4Mobile>");
    }

    /** The licence activation message of the channel token, as its activation image carries it too. */
    public String licenceMessage() throws Exception {
        return SecureChannel.activation(channelVector, CHANNEL_SERIAL, channelKeys[0]);
    }

    /** The instance activation message of the channel token, as its device activation image carries it too. */
    public String instanceMessage() throws Exception {
        return SecureChannel.activation(channelVector, CHANNEL_SERIAL, channelKeys[0], channelKeys[1], channelKeys[2]);
    }

    /** A secure-channel message (type 3, the hex body) for the channel token, under its token key, as another app hands it on. */
    public String channelMessage(String body) throws Exception {
        return channelMessage(body, 3, CHANNEL_SERIAL);
    }

    /** One of this type (2 a deactivation, its body the instance's number) naming this serial, under the channel token's key. */
    public String channelMessage(String body, int type, String serial) throws Exception {
        return SecureChannel.message(serial, type, body, channelKeys[2]);
    }

    /** The serial of the tokens it issues (single-device by /register, multi-device by /licence). */
    public String getSerial() {
        return "ABC" + serialDigits;
    }

    /**
     * The device binding of its channel token: the bank's copy of the token for this device key,
     * against which validations are checked, and its token key for rejections.
     */
    public void bindDevice(String deviceKey) throws Exception {
        setToken(CHANNEL_SERIAL, SecureChannel.copy(channelVector, CHANNEL_SERIAL, channelKeys[0], channelKeys[1], channelKeys[2], deviceKey), deviceKey);
        setTokenKey(CHANNEL_SERIAL, channelKeys[2]);
    }

    /** A message for the channel token to sign (application 4) with these query fields (PAY&amp;SUM=5), kept pending. */
    public String signMessage(String query) throws Exception {
        String message = channelMessage("5300A8" + ByteUtils.toHex(query.getBytes(StandardCharsets.UTF_8)));
        addMessage(CHANNEL_SERIAL, "M" + pending.getOrDefault(CHANNEL_SERIAL, List.of()).size(), query, message);
        return message;
    }

    /** A push message announcing a transaction of the channel token, whose detail (application 4) it keeps pending. */
    public String pushMessage(String identifier) throws Exception {
        addMessage(CHANNEL_SERIAL, identifier, identifier, channelMessage(ByteUtils.toHex(("0;1;" + identifier + ";4;0;bank").getBytes(StandardCharsets.UTF_8))));
        return channelMessage(ByteUtils.toHex(("1;03;" + identifier).getBytes(StandardCharsets.UTF_8)));
    }

    /** The static vector of the multi-device token (the customization's staticVector). */
    public byte[] getChannelVector() {
        return channelVector.clone();
    }

    private static byte[] randomKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return key;
    }

    /** A pending transaction for the serial: its identifier, its name, then its data fields. */
    public void addTransaction(String serial, String... transaction) {
        pending.computeIfAbsent(serial, k -> new CopyOnWriteArrayList<>()).add(transaction);
    }

    /** A pending transaction carried by a secure-channel message (see SecureChannel.message). */
    public void addMessage(String serial, String identifier, String name, String message) {
        addTransaction(serial, identifier, name, null, message);
    }

    private Answer transactions(String serial) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DP4Mobile retCode=\"")
                .append(returnCode).append("\"><PendingTransactions>");
        for (String[] t : pending.getOrDefault(serial, List.of())) {
            xml.append("<Transaction identifier=\"").append(escape(t[0])).append("\" name=\"").append(escape(t[1])).append('"');
            if (t.length == 4 && t[2] == null) {
                xml.append(" secureChannelMessage=\"").append(t[3]).append("\">");
            } else {
                xml.append('>');
                for (int i = 2; i < t.length; i++) {
                    xml.append("<Field value=\"").append(escape(t[i])).append("\" dtfIndex=\"").append(i - 1).append("\"/>");
                }
            }
            xml.append("</Transaction>");
        }
        return new Answer(contentType("xml"), xml.append("</PendingTransactions></DP4Mobile>").toString());
    }

    /**
     * The server's return code, then the given key and value pairs, in the format the request's
     * format parameter names, else in the given one.
     */
    public Answer fields(Map<String, String> params, String format, String... pairs) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("RETCODE", returnCode);
        for (int i = 0; i < pairs.length; i += 2) {
            fields.put(pairs[i], pairs[i + 1]);
        }
        String chosen = params.getOrDefault("format", format);
        return new Answer(contentType(chosen), render(chosen, fields));
    }

    /** A handler on a path; it takes the place of the one there. */
    public void endpoint(String path, Endpoint endpoint) {
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException none) {
            // not there yet
        }
        server.createContext(path, exchange -> {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    params.putAll(parse(body));
                }
                Answer answer = endpoint.answer(params, body);
                send(exchange, 200, answer.contentType, answer.body);
            } catch (RuntimeException | IOException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
    }

    /**
     * A token for serial ABC0000000 with a fresh key seed, a PIN of 4 to 8 digits (not a weak one),
     * application 1 of 6-digit time OTPs (with an optional challenge of up to 8 characters) and
     * application 2 of 8-digit signatures over two data fields (1 to 16 and 1 to 10 characters).
     */
    public static byte[] staticVector() {
        OtpView token = new OtpView();
        token.protocol.keySeed = new byte[16];
        new SecureRandom().nextBytes(token.protocol.keySeed);
        token.protocol.serialNumber = "ABC0000000";
        token.protocol.numeric = true;
        token.protocol.challengeRequired = true;
        token.protocol.checkChallengeValue = true;
        token.protocol.minChallengeLength = 4;
        token.protocol.maxChallengeLength = 8;
        token.protocol.checkValueType = 2;
        token.protocol.maxRetries = 3;
        RuntimeFlags time = new RuntimeFlags();
        time.index = 1;
        time.valid = true;
        time.firstLen = 6;
        time.options.tsEnabled = true;
        time.options.stepCode = 2;
        time.options.packedMode = true;
        time.fieldCount = 1;
        time.minLengths = new byte[] {0};
        time.maxLengths = new byte[] {8};
        RuntimeFlags sign = new RuntimeFlags();
        sign.index = 2;
        sign.valid = true;
        sign.firstLen = 8;
        sign.state = 3;
        sign.fieldCount = 2;
        sign.minLengths = new byte[] {1, 1};
        sign.maxLengths = new byte[] {16, 10};
        sign.options.packedMode = true;
        token.setSlots(new RuntimeFlags[] {time, sign});
        return SessionFactory.toStaticVector(token);
    }

    public BankServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    /** The push registrations received so far, refused ones included. */
    public List<Map<String, String>> getPushes() {
        return Collections.unmodifiableList(pushes);
    }

    /** The next count push registrations are refused. */
    public void setPushFailures(int count) {
        pushFailures.set(count);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    // The app reads a Content-Type with "json" as JSON and one with "xml" as XML; the body's
    // "<?xml" then tells XML from key=value pairs.
    public static String contentType(String format) {
        return "json".equals(format) ? "application/json; charset=utf-8"
                : "xml".equals(format) ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8";
    }

    @SuppressWarnings("unchecked")
    private static String render(String format, Map<String, String> fields) {
        int column = "kv".equals(format) ? 1 : "xml".equals(format) ? 2 : "json".equals(format) ? 3 : -1;
        if (column < 0) {
            throw new IllegalArgumentException("unknown format " + format);
        }
        StringBuilder text = new StringBuilder("xml".equals(format) ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DP4Mobile" : "");
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String name = null;
            for (String[] row : FIELDS) {
                if (row[0].equals(field.getKey())) {
                    name = row[column];
                }
            }
            if (name == null) {
                throw new IllegalArgumentException(field.getKey() + " has no place in " + format);
            }
            if (column == 1) {
                text.append(text.length() == 0 ? "" : ";").append(name).append('=').append(field.getValue());
            } else if (column == 2) {
                text.append(' ').append(name).append("=\"").append(escape(field.getValue())).append('"');
            } else {
                String[] path = name.split("\\.");
                ((Map<String, Object>) json.computeIfAbsent(path[0], k -> new JSONObject())).put(path[1], field.getValue());
            }
        }
        return column == 3 ? json.toJSONString() : column == 2 ? text.append("/>").toString() : text.toString();
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
