package notifications;

import errors.ObnezaException;

import settings.NotificationUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class PayloadBuilder {

    protected String data = null;
    protected int type = 0;

    protected PayloadBuilder() {

    }

    /**
     * Output is uppercase hex: byte 01, then 00 0001 01, then 02 with a four-digit length and the
     * UTF-8 bytes. For data "ab" that gives 0100000101020002 followed by 6162.
     */
    public String encode() throws ObnezaException {
        // Null or empty data is rejected with -5453 before anything is built.
        if (NotificationUtils.isEmpty(data)) {
            throw new ObnezaException(-5453);
        }
        StringBuilder b = new StringBuilder();
        b.append(String.format("%02X", Byte.valueOf((byte) 1)));
        String format = String.format("%02X%04X%02X", Byte.valueOf((byte) 0), Short.valueOf((short) 1), Byte.valueOf((byte) 1));
        String str = this.data;
        Charset forName = StandardCharsets.UTF_8;
        byte[] bytes = str.getBytes(forName);
        b.append(format);
        int length = bytes.length;
        // %04X holds lengths up to 65535 in four digits; longer data makes the length field wider.
        b.append(String.format("%02X%04X", Byte.valueOf((byte) 2), Integer.valueOf(length)));
        b.append(NotificationUtils.toHex(bytes));
        return b.toString();
    }

    public void setData(String str) {
        this.data = str;
    }
}
