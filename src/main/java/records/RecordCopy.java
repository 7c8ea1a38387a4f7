package records;

import com.cyvevex.obneza.sdk.obfuscated.ByteUtils;
import java.io.ByteArrayOutputStream;
import parsing.ServiceResult;
import requests.AccountRequest;

/**
 * The fields of a secure-channel message and its serialized form, in hex: version, message type,
 * protection type and encrypted flag (a byte each), the serial number and the nonce (a length byte
 * and their bytes), the body (a big-endian two-byte length and its bytes), and the 8-byte MAC
 * (wrappedKey; zeros when the message has none).
 */
public class RecordCopy extends AccountRequest {

    /**
     * Codes: -4213 no message, -4214 not hex, -4215 fields running past the end or beyond it.
     */
    public static ServiceResult parse(String message) {
        if (message == null) {
            return new ServiceResult(-4213, null, null, null);
        }
        if (message.length() % 2 != 0 || !ByteUtils.isHex(message)) {
            return new ServiceResult(-4214, null, null, null);
        }
        try {
            byte[] m = ByteUtils.fromHex(message);
            RecordCopy r = new RecordCopy();
            r.version = m[0];
            r.messageType = m[1];
            r.protectionType = m[2];
            r.encrypted = m[3] != 0;
            int at = 5 + (m[4] & 0xff);
            r.serialNumber = new String(m, 5, m[4] & 0xff);
            r.nonce = ByteUtils.toHex(ByteUtils.copyRange(m, at + 1, m[at] & 0xff));
            at += 1 + (m[at] & 0xff);
            int bodyLength = (m[at] & 0xff) << 8 | m[at + 1] & 0xff;
            r.body = ByteUtils.toHex(ByteUtils.copyRange(m, at + 2, bodyLength));
            at += 2 + bodyLength;
            if (m.length != at + 8) {
                return new ServiceResult(-4215, null, null, null);
            }
            r.wrappedKey = ByteUtils.toHex(ByteUtils.copyRange(m, at, 8));
            r.mac = message.toUpperCase();
            return new ServiceResult(0, r, null, null);
        } catch (RuntimeException e) {
            return new ServiceResult(-4215, null, null, e);
        }
    }

    public static ServiceResult format(RecordCopy r) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] serial = r.serialNumber == null ? new byte[0] : r.serialNumber.getBytes();
        byte[] nonce = r.nonce == null ? new byte[0] : ByteUtils.fromHex(r.nonce);
        byte[] body = r.body == null ? new byte[0] : ByteUtils.fromHex(r.body);
        byte[] mac = r.wrappedKey == null ? new byte[8] : ByteUtils.fromHex(r.wrappedKey);
        out.write(r.version);
        out.write(r.messageType);
        out.write(r.protectionType);
        out.write(r.encrypted ? 1 : 0);
        out.write(serial.length);
        out.write(serial, 0, serial.length);
        out.write(nonce.length);
        out.write(nonce, 0, nonce.length);
        out.write(body.length >> 8);
        out.write(body.length);
        out.write(body, 0, body.length);
        out.write(mac, 0, 8);
        return new ServiceResult(0, null, ByteUtils.toHex(out.toByteArray()), null);
    }
}
