/*
 * Holds one codec instance per id, all built once when the class loads, plus the ordered list of
 * ids that callers may select. getCodec and getCodecId both check against that list, not against
 * the map, and throw CodedException(-4820) when the argument falls outside it.
 */
package app.charset;

import errors.CodedException;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class CodecRegistry
{
    private static final SortedMap codecsById = createCodecsById();
    /**
     * Static fields initialise in textual order, and computeMaxCodecId reads codecsById, so this
     * field must stay below it; with five entries it holds 4.
     */
    private static final int maxCodecId = computeMaxCodecId();
    private static List codecIds = createCodecIds();

    public static PercentCodec getCodec(int codecId) throws CodedException
    {
        // Acceptance depends on membership in codecIds, so ids 0 to 3 pass and id 4 throws even
        // though the map holds an entry for it.
        if (!codecIds.contains(Integer.valueOf(codecId))) throw new CodedException(-4820);
        return (PercentCodec) codecsById.get(Integer.valueOf(codecId));
    }//getCodec

    private static SortedMap createCodecsById()
    {
        SortedMap ret = new TreeMap();
        ret.put(Integer.valueOf(0), new ProtocolInfo());
        ret.put(Integer.valueOf(1), new ErrorCode());
        ret.put(Integer.valueOf(2), new Iso885915Codec());
        ret.put(Integer.valueOf(3), new Iso88595Codec());
        ret.put(Integer.valueOf(4), new Koi8rCodec());
        return ret;
    }//createCodecsById

    private static boolean isOutOfRange(int arg, int minValue, int maxValue)
    {
        return (arg < minValue) || (arg > maxValue);
    }

    public static int getCodecId(int codecIndex) throws CodedException
    {
        // The argument is a position in codecIds: getCodecId(3) returns 3, while getCodecId(4) or
        // getCodecId(-1) throws -4820.
        if (isOutOfRange(codecIndex, 0, codecIds.size() - 1)) throw new CodedException(-4820);
        return ((Integer)codecIds.get(codecIndex)).intValue();
    }//getCodecId

    private static List createCodecIds()
    {
        return Arrays.asList( new Integer[] {
                Integer.valueOf(0),
                Integer.valueOf(1),
                Integer.valueOf(2),
                Integer.valueOf(3),
            });
    }//createCodecIds

    public static int getDefaultCodecId()
    {
        return ((Integer) codecIds.get(0)).intValue();
    }

    private static int computeMaxCodecId()
    {
        return codecsById.size() - 1;
    }
}//CodecRegistry
