package app.token;

/**
 * A name and its value, read from a query segment "name=value".
 */
public class Attribute
{
    private final Token name;
    private final Token value;

    public Attribute(Token theName, Token theValue)
    {
        this.name = theName;
        this.value = theValue;
    }

    public Token getName()
    {
        return name;
    }

    public Token getValue()
    {
        return value;
    }
}//Attribute
