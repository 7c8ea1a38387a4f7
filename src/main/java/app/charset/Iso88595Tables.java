package app.charset;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 実行時文字コード：ISO8859-5
 */
public class Iso88595Tables
extends CodecTables
{
    /***** エスケープされたバイトと、それが表す文字との対応 *****/
    @Override
    protected Map createByteMappings()
    {
        return createByteMappings("ISO-8859-5");
    }

    /**
     * Maps each byte whose char in the charset lies above 0xFF to that char: encodeChar rejects
     * such a char unless a table names its byte.
     */
    static Map createByteMappings(String charsetName)
    {
        Map ret = new HashMap();
        try
        {
            for (int b = 0x80; b <= 0xFF; b++)
            {
                String s = new String(new byte[] {(byte)b}, charsetName);
                if (s.charAt(0) > '\u00ff') ret.put(Byte.valueOf((byte)b), s);
            }
        }
        catch (UnsupportedEncodingException e) {} /* NOP */

        return ret;
    }//createByteMappings

    /**
     * Tables for a charset that needs no mapping but its chars above 0xFF. The anonymous class
     * holds charsetName before the CodecTables constructor calls createByteMappings.
     */
    static CodecTables forCharset(final String charsetName)
    {
        return new CodecTables()
        {
            @Override
            protected Map createByteMappings()
            {
                return Iso88595Tables.createByteMappings(charsetName);
            }
        };
    }//forCharset
}//Iso88595Tables
