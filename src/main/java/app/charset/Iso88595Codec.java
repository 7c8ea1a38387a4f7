/*
 * Percent codec that uses Iso88595Tables and falls back to the ISO-8859-5 charset for characters
 * the tables don't cover.
 */
package app.charset;

/**
 * 実行時文字コード：ISO8859-5
 */
public class Iso88595Codec
extends PercentCodec
{
    public Iso88595Codec()
    {
        super(new Iso88595Tables(), "ISO-8859-5");
    }//Iso88595Codec

}//Iso88595Codec
