package app.charset;

/**
 * 実行時文字コード：ISO8859-1
 */
public class ProtocolInfo
extends PercentCodec
{
    /**
     * Codec ID 0.
     */
    public ProtocolInfo()
    {
        super(Iso88595Tables.forCharset("ISO-8859-1"), "ISO-8859-1");
    }//ProtocolInfo

}//ProtocolInfo
