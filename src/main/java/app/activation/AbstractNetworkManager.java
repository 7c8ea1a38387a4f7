/*
 * Sends a templated request to the configured server and turns the reply into a Hashtable of
 * fields. fillRequestParameters replaces placeholders with version, user, profile, device and
 * platform values, and clearSensitiveFields then blanks every listed placeholder still left.
 * sendRequest opens the connection through the subclass, rejects non-2xx statuses, reads and
 * parses the body, applies any server time and finally checks the return code. Failures surface as
 * ManagerException with identifiers such as HttpError, NetworkNotReachable or InternalError. A
 * subclass must set the static instance before getInstance is used.
 */
package app.activation;

import app.obneza.OtpData;
import app.obneza.StringUtil;
import app.session.ActivationState;
import app.stream.StreamChunk;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import obneza.ObnezaApi;
import exceptions.ManagerException;
import messages.MessageCatalog;
import parameters.ParameterNames;
import requests.RequestParameters;
import utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Hashtable;

public abstract class AbstractNetworkManager {

    /**
     * Network failures become NetworkNotReachable and timeouts become InternalError 104; any other
     * failure becomes InternalError 102. A ManagerException raised inside the try, such as
     * HttpError, is rethrown unchanged.
     */
    public Hashtable sendRequest(RequestParameters requestParameters, MessageCatalog messageCatalog) throws ManagerException {
        ByteArrayOutputStream stream = null;
        Hashtable values;
        try {
            fillRequestParameters(requestParameters);
            StreamChunk response = this.openConnection(requestParameters, CustomizationManager.getActiveCustomization().getSettings().getServerUrl());
            // The status code travels in the chunk's offset field. For example, 204 passes, while
            // 199 or 302 raise HttpError with that number inserted into the catalog message.
            int statusCode = response.getOffset();
            if ((statusCode < 200) || (statusCode >= 300)) {
                String message = StringUtil.replaceAll(messageCatalog.getMessage("HttpError").getText(), "%_ErrorCode_%", Integer.toString(statusCode));
                throw new ManagerException("HttpError", message);
            }

            // The body is copied in 2048-byte chunks until read returns -1, so a body of any
            // length is collected.
            byte[] buffer = new byte[2048];
            stream = new ByteArrayOutputStream();
            for (int read = response.getStream().read(buffer); read != -1; read = response.getStream().read(buffer)) {
                stream.write(buffer, 0, read);
            }

            // Decoded with the platform default charset.
            String body = new String(stream.toByteArray());
            // The response body is parsed by its declared format, else as XML or as key=value pairs
            if (response.getLength() == 2) {
                values = ResponseParser.parseResponse(body);
            } else if (body.indexOf("<?xml") == -1) {
                values = parseKeyValues(body);
            } else {
                values = XmlResponseParser.parseResponse(body);
            }
        } catch (ManagerException e) {
            throw e;
        } catch (UnknownHostException e) {
            throw new ManagerException("NetworkNotReachable",
                    CustomizationManager.getActiveCustomization().getSettings().getMessage("NetworkNotReachable").getText(), e);
        } catch (SocketTimeoutException e) {
            String message = StringUtil.replaceAll(CustomizationManager.getActiveCustomization().getSettings().getMessage("InternalError").getText(),
                    "%_ErrorCode_%", "104");
            throw new ManagerException("InternalError", message, e);
        } catch (Exception e) {
            String message = StringUtil.replaceAll(CustomizationManager.getActiveCustomization().getSettings().getMessage("InternalError").getText(),
                    "%_ErrorCode_%", "102");
            throw new ManagerException("InternalError", message, e);
        } finally {
            try {
                this.releaseConnection();
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                String message = StringUtil.replaceAll(CustomizationManager.getActiveCustomization().getSettings().getMessage("InternalError").getText(),
                        "%_ErrorCode_%", "102");
                throw new ManagerException("InternalError", message, e);
            }
        }

        // Order matters here. applyServerTime sets RETCODE to 999 when SERVERTIME is not numeric,
        // so checkReturnCode must run afterwards for that case to surface as
        // CouldNotInitializeServerTime.
        PostdUtil.sendIvrSettings(values);
        applyServerTime(values);
        checkReturnCode((String) values.get("RETCODE"), (String) values.get("MESSAGE"), messageCatalog);
        return values;
    }

    protected abstract void releaseConnection() throws ManagerException;
    protected abstract StreamChunk openConnection(RequestParameters requestParameters, String urlAddress);
    public static AbstractNetworkManager getInstance() {
        if (instance != null) {
            return instance;
        }

        throw new IllegalStateException("AbstractNetworkManager not initialized");
    }

    /**
     * Replaces each listed placeholder with an empty string, so any of them that
     * fillRequestParameters did not fill is sent blank rather than as literal text. The names from
     * ParameterNames are blanked as well.
     */
    public static void clearSensitiveFields(RequestParameters values) {
        StringUtil.replaceInMessage(values, "%_ErrorCode_%", "");
        StringUtil.replaceInMessage(values, "%_Nonce_%", "");
        StringUtil.replaceInMessage(values, "%_RegistrationIdentifier_%", "");
        StringUtil.replaceInMessage(values, "%_AuthorizationCode_%", "");
        StringUtil.replaceInMessage(values, "%_OTP_%", "");
        StringUtil.replaceInMessage(values, "%_DerivationCode_%", "");
        StringUtil.replaceInMessage(values, "%_Challenge_%", "");
        StringUtil.replaceInMessage(values, "%_SerialNumber_%", "");
        StringUtil.replaceInMessage(values, "%_SequenceNumber_%", "");
        StringUtil.replaceInMessage(values, "%_InitialVector_%", "");
        StringUtil.replaceInMessage(values, "%_UserIdentifier_%", "");
        StringUtil.replaceInMessage(values, "%_TransactionIdentifier_%", "");

        // Assumes names has at least 8 entries.
        for(int index = 0; index < 8; ++index) {
            StringUtil.replaceInMessage(values, ParameterNames.names[index], "");
        }

        StringUtil.replaceInMessage(values, "%_PublicKey_%", "");
        StringUtil.replaceInMessage(values, "%_Version_%", "");
        StringUtil.replaceInMessage(values, "%_PlatformName_%", "");
        StringUtil.replaceInMessage(values, "%_DeviceIdentifier_%", "");
        StringUtil.replaceInMessage(values, "%_InstanceName_%", "");
        StringUtil.replaceInMessage(values, "%_RootingStatus_%", "");
    }

    /**
     * Fills placeholders in a fixed order and ends with clearSensitiveFields, so it must be the
     * last step before sending. getDeviceIdentifier may derive the identifier on first use and can
     * throw ManagerException.
     */
    public static void fillRequestParameters(RequestParameters requestParameters) throws ManagerException {
        AbstractFlowManager manager = AbstractFlowManager.getInstance();
        AbstractDeviceIdentifierManager deviceIdentifierManager = AbstractDeviceIdentifierManager.getInstance();

        StringUtil.replaceInMessage(requestParameters, "%_Version_%", manager.getVersion());

        ActivationState account = manager.getSelectedAccount();
        // Without a selected account, the user placeholder stays and is blanked later.
        if (account != null) {
            StringUtil.replaceInMessage(requestParameters, "%_UserIdentifier_%", account.getUserId());
        }

        OtpData profile = StorageManager.getCurrentProfile();
        if (profile != null) {
            StringUtil.replaceInMessage(requestParameters, "%_SerialNumber_%", profile.getSerialNumber());
            // The sequence number, taken from getKeyType, is filled only for profiles where
            // isMode0 is false.
            if (!profile.isMode0()) {
                StringUtil.replaceInMessage(requestParameters, "%_SequenceNumber_%", String.valueOf(profile.getKeyType()));
            }
        }

        StringUtil.replaceInMessage(requestParameters, "%_DeviceIdentifier_%", deviceIdentifierManager.getDeviceIdentifier());

        // The rooting status is computed only when the template contains it. A cached status of 2
        // reports true, and any other value reports false.
        if (StringUtil.containsText(requestParameters, "%_RootingStatus_%")) {
            StringUtil.replaceInMessage(requestParameters, "%_RootingStatus_%", (manager.getCachedStatus() == 2) ? "true" : "false");
        }

        StringUtil.replaceInMessage(requestParameters, "%_PlatformName_%", manager.getFlowTag());

        clearSensitiveFields(requestParameters);
    }

    /**
     * An empty return code or "0" means success. Example: code "17" with an empty server message
     * throws InternalValidationError with "17" inserted into the catalog text, while a non-empty
     * server message is kept as it is. Code "999" always uses the catalog's
     * CouldNotInitializeServerTime text and ignores the server message.
     */
    static void checkReturnCode(String returnCode, String message, MessageCatalog catalog) throws ManagerException {
        if (!StringUtils.isEmpty(returnCode) && !returnCode.equals("0")) {
            String phrase;
            String id;
            if (!"999".equals(returnCode)) {
                id = "InternalValidationError";
                if (StringUtils.isEmpty(message)) {
                    phrase = catalog.getMessage("InternalValidationError").getText();
                    message = StringUtil.replaceAll(phrase, "%_ErrorCode_%", returnCode);
                }
            } else {
                id = "CouldNotInitializeServerTime";
                message = catalog.getMessage("CouldNotInitializeServerTime").getText();
            }

            throw new ManagerException(id, message);
        }
    }

    /**
     * Strips html tags, CR and LF, splits on semicolons and then on '='. Only parts that split
     * into exactly two pieces are kept, and keys and values are trimmed.
     */
    private static Hashtable parseKeyValues(String message) {
        Hashtable values = new Hashtable();

        String[] parts = StringUtil.splitString(StringUtil.replaceAll(StringUtil.replaceAll(StringUtil.replaceAll(StringUtil.replaceAll(message.trim(), "<html>", ""), "</html>", ""), "\r", ""), "\n", ""), ";");
        for(int index = 0; index < parts.length; ++index) {
            String[] pair = StringUtil.splitString(parts[index], "=");
            if ((pair != null) && (pair.length == 2)) {
                String key = pair[0];
                if (key == null) {
                    key = "";
                } else {
                    key = key.trim();
                }

                String value = pair[1];
                if (value == null) {
                    value = "";
                } else {
                    value = value.trim();
                }

                // Keys are matched against the configured field names and renamed to MESSAGE,
                // RETCODE, SERVERTIME or XFAD. Every unmatched key is stored under the empty
                // string, so only the last unmatched value survives. Example: with the return code
                // field configured as code, "code=0;x=1" yields RETCODE=0 and ""=1.
                String mappedKey = "";
                if (key.equals(CustomizationManager.getActiveCustomization().getNetworkConfiguration().getResponseFields().getMessageField())) {
                    mappedKey = "MESSAGE";
                } else if (key.equals(CustomizationManager.getActiveCustomization().getNetworkConfiguration().getResponseFields().getReturnCodeField())) {
                    mappedKey = "RETCODE";
                } else if (key.equals(CustomizationManager.getActiveCustomization().getNetworkConfiguration().getResponseFields().getServerTimeField())) {
                    mappedKey = "SERVERTIME";
                } else if (key.equals(CustomizationManager.getActiveCustomization().getNetworkConfiguration().getResponseFields().getXfadField())) {
                    mappedKey = "XFAD";
                }

                values.put(mappedKey, value);
            }
        }

        return values;
    }

    /**
     * A numeric SERVERTIME is converted by ObnezaApi, stored as the session delay and persisted
     * with save. A non-numeric value forces RETCODE to 999, and an empty or missing one changes
     * nothing.
     */
    private static void applyServerTime(Hashtable values) throws ManagerException {
        String serverTime = (String) values.get("SERVERTIME");
        if (!StringUtils.isEmpty(serverTime)) {
            if (StringUtils.isNumeric(serverTime)) {
                long adjustedTime = ObnezaApi.convertTimestamp(Long.parseLong(serverTime));

                AbstractFlowManager.getInstance().setSessionDelay(adjustedTime);

                StorageManager.getInstance().save();
            } else {
                values.put("RETCODE", "999");
            }
        }
    }

    /**
     * Set by the concrete subclass; getInstance throws IllegalStateException while it is null.
     */
    protected static AbstractNetworkManager instance;
}
