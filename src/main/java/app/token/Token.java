package app.token;

import app.charset.CodecFacade;
import errors.CodedException;

/**
 * A field of a message's query, percent-decoded with the codec the message names.
 */
public class Token
{
    private final String text;

    /**
     * An empty field.
     */
    public Token()
    {
        this("");
    }

    private Token(String theText)
    {
        this.text = theText;
    }

    public static Token parse(String encoded, int codecId) throws CodedException
    {
        return new Token(CodecFacade.decodeWithCodec(encoded, codecId));
    }

    public String getText()
    {
        return text;
    }
}//Token
