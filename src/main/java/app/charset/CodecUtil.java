package app.charset;

import com.cyvevex.obneza.sdk.obfuscated.ByteUtils;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Text helpers of the codecs and the message parser; the hex work is done by ByteUtils.
 */
public abstract class CodecUtil
{
    /**
     * Decodes the bytes as UTF-8, so C4 80 gives "\u0100".
     */
    public static String bytesToString(byte... bytes) throws UnsupportedEncodingException
    {
        return new String(bytes, "UTF-8");
    }

    /**
     * One char per byte (ISO-8859-1), so a decoded field keeps the length of its bytes.
     */
    public static String toText(byte[] bytes) throws UnsupportedEncodingException
    {
        return new String(bytes, "ISO-8859-1");
    }

    /**
     * Turns hex into the text it carries, one char per byte as toText does.
     */
    public static String normalize(String hex)
    {
        return new String(decodeHex(hex), StandardCharsets.ISO_8859_1);
    }

    public static String toHex(byte[] bytes)
    {
        return ByteUtils.toHex(bytes);
    }

    public static byte[] decodeHex(String hex)
    {
        return ByteUtils.fromHex(hex);
    }

    public static boolean isHex(String arg)
    {
        return ByteUtils.isHex(arg);
    }

    public static boolean isBlank(String arg)
    {
        return utils.StringUtils.isBlank(arg);
    }

    /**
     * Empty parts between delimiters are kept and trailing ones dropped, so "A=" gives one part and
     * "=" none.
     */
    public static String[] split(String arg, String delimiter)
    {
        return arg.split(Pattern.quote(delimiter));
    }
}//CodecUtil
