/*
 * Percent codec that pairs the lookalike tables with the default ISO-8859-15 charset.
 */
package app.charset;

/**
 * 実行時文字コード：ISO8859-15
 */
public class Iso885915Codec
extends PercentCodec
{
    public Iso885915Codec()
    {
        super(new LookalikeTables());
    }
}
