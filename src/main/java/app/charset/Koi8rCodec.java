package app.charset;

/**
 * 実行時文字コード：KOI8-R
 */
public class Koi8rCodec
extends PercentCodec
{
    /**
     * Codec ID 4. CodecRegistry registers it, but getCodec does not hand it out.
     */
    public Koi8rCodec()
    {
        super(Iso88595Tables.forCharset("KOI8-R"), "KOI8-R");
    }//Koi8rCodec

}//Koi8rCodec
