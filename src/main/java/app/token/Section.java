package app.token;

import app.charset.CodecUtil;
import errors.CodedException;

/**
 * A single query segment that holds a group of fields separated by '='.
 */
public class Section
{
    private final Token[] fields;

    private Section(Token[] theFields)
    {
        this.fields = theFields;
    }

    public static boolean isGroup(String segment)
    {
        return segment.indexOf('=') >= 0;
    }

    public static Section parse(String segment, int codecId) throws CodedException
    {
        String[] parts = CodecUtil.split(segment, "=");
        Token[] fields = new Token[parts.length];
        for (int ix = 0; ix < parts.length; ix++) fields[ix] = Token.parse(parts[ix], codecId);
        return new Section(fields);
    }
}//Section
