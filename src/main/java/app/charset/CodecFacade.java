/*
 * Static entry points that fetch a codec from CodecRegistry by id and delegate to its decode or
 * encode, letting any CodedException from the lookup or the codec propagate unchanged.
 */
package app.charset;

import errors.CodedException;

public abstract class CodecFacade
{
    public static String decodeWithCodec(String arg, int codecID) throws CodedException
    {
        return CodecRegistry.getCodec(codecID).decode(arg);
    }

    public static String encodeWithCodec(String arg, int codecID) throws CodedException
    {
        return CodecRegistry.getCodec(codecID).encode(arg);
    }

}//CodecFacade
