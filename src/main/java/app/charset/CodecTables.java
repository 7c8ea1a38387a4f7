/*
 * Base for per-codec lookup tables. Subclasses must supply byte mappings and may override the
 * reserved-byte list and the character mappings; PercentCodec reads all three through the getters.
 */
package app.charset;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract public class CodecTables
{
    /**
     * These initialisers run during this constructor, before a subclass's own fields are set, so
     * an override must not read subclass fields.
     */
    private final Map byteMappings = createByteMappings();
    private final Map charMappings = createCharMappings();
    private final List reservedBytes = createReservedBytes();

    protected CodecTables() {} //NOP

    protected abstract Map createByteMappings();

    protected List createReservedBytes()
    {
        return Collections.EMPTY_LIST;
    }

    protected Map createCharMappings()
    {
        return new HashMap();
    }

    public List getReservedBytes()
    {
        return reservedBytes;
    }

    public Map getByteMappings()
    {
        return byteMappings;
    }

    public Map getCharMappings()
    {
        return charMappings;
    }

}//CodecTables
