/*
 * Converts text to and from a percent-escaped form one character at a time, using a CodecTables
 * instance and a charset for anything the tables don't cover. Encoding tries, in order:
 * pass-through of digits, uppercase letters and space; the two shared escapes; byte mappings;
 * character mappings; and finally the charset bytes as %XX after range, reserved and collision
 * checks. Decoding turns '&' and '=' back into newline and tab, turns each %XX into a byte-map
 * value or a charset character, and copies everything else.
 */
package app.charset;

import errors.CodedException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class PercentCodec
{
    private final CodecTables codecTables;
    private final String charsetName;
    private static final Map escapes = createEscapes();

    PercentCodec(CodecTables theCodecTables)
    {
        this(theCodecTables, "ISO-8859-15");
    }

    PercentCodec(CodecTables theCodecTables, String theCharsetName)
    {
        this.codecTables = theCodecTables;
        this.charsetName = theCharsetName;
    }

    private String encodeChar(char charValue) throws CodedException, UnsupportedEncodingException
    {
        String charString = String.valueOf(charValue);
        if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ ".contains(charString)) return charString;

        if (escapes.containsKey(charString)) return (String) escapes.get(charString);

        String ret = findPercentEscape(codecTables.getByteMappings(), charString);
        if (ret != null) return ret;

        // Character mappings come after byte mappings, so a value found in both encodes to the
        // byte-map key. Mapped characters above U+00FF are caught here, before checkUnicodeRange
        // would reject them.
        ret = findPercentEscape(codecTables.getCharMappings(), charString);
        if (ret != null) return ret;

        checkUnicodeRange(charValue);
        rejectReservedChar(charValue);

        // A literal '&' ends up here: ISO-8859-15 gives 0x26, the result is '%' plus
        // CodecUtil.toHex of that byte, and decodeEscape turns it back into '&'.
        byte[] bytes = charString.getBytes(charsetName);
        // A charset byte that is also a byte-map key would decode to the mapped string instead, so
        // the character is refused; only the first byte is tested.
        rejectMappedByte(bytes);

        return "%" + CodecUtil.toHex(bytes);
    }//encodeChar

    private String decodeEscape(String arg, int offset) throws CodedException, UnsupportedEncodingException
    {
        // An escape needs '%' plus two characters. In "ab%4" the escape at offset 2 needs length 5
        // but the string has 4, so this throws -4841.
        if (offset + 3 > arg.length()) throw new CodedException(-4841);
        String hex = arg.substring(offset + 1, offset + 3);
        if (!CodecUtil.isHex(hex)) throw new CodedException(-4841);

        // Bytes 0x80 and above become negative: "A4" parses to 164 and casts to -92, which matches
        // the Byte key built from (byte)0xA4.
        byte byteArg = (byte)Integer.parseInt(hex, 16);
        if (codecTables.getReservedBytes().contains(byteArg)) throw new CodedException(-4841);
        
        Map mappings = codecTables.getByteMappings();
        if (mappings.containsKey(byteArg)) return (String) mappings.get(byteArg);

        return new String(new byte[] {byteArg}, charsetName);
    }//decodeEscape

    private String findPercentEscape(Map byteMappings, String charString)
    {
        if (byteMappings == null) return null;
        if (byteMappings.containsValue(charString))
        {
            Iterator it = byteMappings.keySet().iterator();
            while (it.hasNext())
            {
                Byte byteArg = (Byte)it.next();
                // %02X applied to a negative Byte adds 256, so -128 prints as "80", the same form
                // that decodeEscape parses.
                String hex = String.format("%02X", new Object[] {byteArg});
                if (charString.equals(byteMappings.get(byteArg))) return "%" + hex;
            }
        }//if containsValue

        return null;
    }//findPercentEscape

    private static Map createEscapes()
    {
        Map ret = new HashMap();
        ret.put("\n", "&");
        ret.put("\t", "=");
        return ret;
    }//createEscapes

    private String findEscapeForValue(String charString)
    {
        Iterator it = escapes.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry)it.next();
            if (charString.equals(e.getValue())) return (String)e.getKey();
        }//while it

        return null;
    }//findEscapeForValue

    private void rejectMappedByte(byte[] bytes) throws CodedException
    {
        if (codecTables.getByteMappings().containsKey(Byte.valueOf(bytes[0]))) throw new CodedException(-4861);
    }

    private void checkUnicodeRange(char arg) throws CodedException
    {
        // The base allowsWideChars returns true, so any char above U+00FF that gets this far
        // throws -4861.
        if (allowsWideChars() && (arg > '\u00ff')) throw new CodedException(-4861);
    }

    boolean allowsWideChars()
    {
        return true;
    }

    private void rejectReservedChar(char charValue) throws CodedException
    {
        // The cast keeps the low eight bits. With the base allowsWideChars, a char that gets here
        // is at most U+00FF, so nothing is lost.
        if (codecTables.getReservedBytes().contains(Byte.valueOf((byte)charValue))) throw new CodedException(-4861);
    }//rejectReservedChar

    public String decode(String urlValue) throws CodedException
    {
        try
        {
	        StringBuilder ret = new StringBuilder(urlValue.length());
	        String t;
	        for (int ix = 0; ix < urlValue.length(); ix++)
	        {
	            t = String.valueOf(urlValue.charAt(ix));
	            if ("%".equals(t))
	            {
	                ret.append(decodeEscape(urlValue, ix));
	                // Skips the two hex digits that decodeEscape has already consumed.
	                ix += 2;
	            }
	            else
	            {
	                // '&' and '=' decode to newline and tab, so literal '&' or '=' must arrive as
	                // %XX.
	                if (escapes.containsValue(t)) ret.append(findEscapeForValue(t));
	                else                          ret.append(t);
	            }
	        }//for ix
	
	        return ret.toString();
        }//try
        catch (CodedException ce)
        {
        	// A CodedException is rethrown as is, so codes such as -4841 aren't rewrapped. Other
        	// failures, including the NullPointerException from a null argument, become -4800.
        	throw ce;
        }
        catch (Exception e)
        {
        	throw new CodedException(-4800, e);
        }
    }//decode

    public String encode(String urlValue) throws CodedException
    {
       	// Null encodes as the empty string, whereas decode of null fails with -4800.
       	if (urlValue == null) urlValue = "";
        StringBuilder ret = new StringBuilder(urlValue.length());
        try
        {
            for (int ix = 0; ix < urlValue.length(); ix++)
            {
                char c = urlValue.charAt(ix);
                ret.append(encodeChar(c));
            }//for ix

            return ret.toString();
        }//try
        catch (CodedException ce)
        {
        	throw ce;
        }
        catch (Exception e)
        {
        	throw new CodedException(-4800, e);
        }
    }//encode

}
