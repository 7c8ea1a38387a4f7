package app.charset;

/**
 * 実行時文字コード：ISO8859-15
 */
public class ErrorCode
extends PercentCodec
{
    /**
     * Codec ID 1.
     */
    public ErrorCode()
    {
        super(Iso88595Tables.forCharset("ISO-8859-15"), "ISO-8859-15");
    }//ErrorCode

}//ErrorCode
