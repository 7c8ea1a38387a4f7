package app.charset;

import static errors.Codes.codeOf;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodecsTest {

    // codec id (4 is built directly), text with its special characters, the %XX of its last char,
    // a char the codec cannot encode
    private static final String[][] CASES = {
        {"0", "Caf\u00e9 \u00df\n\t\u00a3", "%A3", "\u20ac"},
        {"1", "\u0152uvre 5\u20ac", "%A4", "\u0100"},
        {"2", "\u0100\u25b6 \u0150\u0411\u20ac", "%A4", "\u0152"},
        {"3", "\u041f\u0440\u0438\u0432\u0435\u0442 \u2116", "%F0", "\u20ac"},
        {"4", "\u0401\u043b\u043a\u0430", "%C1", "\u20ac"},
    };

    private static PercentCodec codec(String id) throws Exception {
        return "4".equals(id) ? new Koi8rCodec() : CodecRegistry.getCodec(Integer.parseInt(id));
    }

    @Test
    public void eachCodecRoundTripsItsCharacters() throws Exception {
        for (String[] c : CASES) {
            String encoded = codec(c[0]).encode(c[1]);
            assertEquals(c[0], c[2], encoded.substring(encoded.length() - 3));
            assertEquals(c[0], c[1], codec(c[0]).decode(encoded));
        }
    }

    @Test
    public void eachCodecRejectsUnencodableCharAndBadEscape() throws Exception {
        for (String[] c : CASES) {
            PercentCodec codec = codec(c[0]);
            assertEquals(c[0], -4861, codeOf(() -> codec.encode("A" + c[3])));
            assertEquals(c[0], -4841, codeOf(() -> codec.decode("A%G1")));
            assertEquals(c[0], -4841, codeOf(() -> codec.decode("A%4")));
        }
    }

    @Test
    public void lookalikeTablesSwapCyrillicAndRefuseReservedBytes() throws Exception {
        assertEquals("%41", CodecFacade.encodeWithCodec("\u0410", 2));
        assertEquals(-4861, codeOf(() -> CodecFacade.encodeWithCodec(";", 2)));
        assertEquals(-4841, codeOf(() -> CodecFacade.decodeWithCodec("%3B", 2)));
        assertEquals(-4820, codeOf(() -> CodecFacade.decodeWithCodec("A", 4)));
    }
}
