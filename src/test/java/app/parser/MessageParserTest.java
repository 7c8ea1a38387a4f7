package app.parser;

import static errors.Codes.codeOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.charset.CodecUtil;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class MessageParserTest {

    private static String hex(String text) {
        return CodecUtil.toHex(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void parsesTransactionMessageWithPayloadAndAttributes() throws Exception {
        // length 3, flag bits 7, 3 and 2, codec 1 (ISO-8859-15); payload of 2 bytes
        ParseState ps = MessageParser.parseMessage("52128D" + "02ABCD" + hex("PAY&SUM=5 %A4&TO=%E9  "));
        assertEquals(3, ps.getLength());
        assertEquals(1, ps.getEncoding());
        assertTrue(ps.isFlagBit7() && ps.isFlagBit3() && ps.isFlagBit2() && !ps.isFlagBit5());
        assertEquals(0, ps.getCount());
        assertEquals("PAY", ps.getKey().getText());
        assertEquals("SUM", ps.getPairs()[0].getName().getText());
        assertEquals("5 \u20ac", ps.getPairs()[0].getValue().getText());
        assertEquals("\u00e9", ps.getPairs()[1].getValue().getText());
    }

    @Test
    public void queryFormsSetTheirFields() throws Exception {
        // header names codec 3 (ISO-8859-5), which reads the value of a key/value query too
        ParseState pair = MessageParser.parseMessage("520003" + hex("TITLE&LINE %E9&MORE"));
        assertEquals(1, pair.getCount());
        assertEquals("TITLE", pair.getKey().getText());
        assertEquals("LINE \u0449\nMORE", pair.getValue().getText());

        ParseState single = MessageParser.parseMessage("520000" + hex("HELLO%21"));
        assertEquals(2, single.getCount());
        assertEquals("HELLO!", single.getPrimaryKey().getText());
        assertNull(MessageParser.parseMessage("520000" + hex("A=B")).getPrimaryKey());
    }

    @Test
    public void rejectsMalformedMessages() throws Exception {
        assertEquals(-4842, codeOf(() -> MessageParser.parseMessage(" ")));
        assertEquals(-4843, codeOf(() -> MessageParser.parseMessage("52000X")));
        assertEquals(-4844, codeOf(() -> MessageParser.parseMessage("52000")));
        assertEquals(-4845, codeOf(() -> MessageParser.parseMessage("5200")));
        // payload length 5 with only 1 byte left
        assertEquals(-4800, codeOf(() -> MessageParser.parseMessage("520004" + "05AB")));
        assertEquals(-4841, codeOf(() -> MessageParser.parseMessage("520000" + hex("%G1"))));
    }

    @Test
    public void parsesVersionAndRejectsBadOnes() throws Exception {
        assertEquals(99, MessageParser.parseVersion("0063").getMinor());
        assertEquals(-4842, codeOf(() -> MessageParser.parseVersion("")));
        assertEquals(-4841, codeOf(() -> MessageParser.parseVersion("063")));
        assertEquals(-4843, codeOf(() -> MessageParser.parseVersion("00G0")));
        assertEquals(-4841, codeOf(() -> MessageParser.parseVersion("0101")));
        assertEquals(-4841, codeOf(() -> MessageParser.parseVersion("0064")));
        assertEquals(-4841, codeOf(() -> MessageParser.parseVersion("0000")));
    }

    @Test
    public void parsesCredentialImage() throws Exception {
        ParsedMessage all = MessageParser.parseMultiPart("01" + "08534E3031" + "06414339" + "047077" + "06626F62");
        assertEquals("SN01", all.getRegistrationId());
        assertEquals("AC9", all.getAuthorizationCode());
        assertEquals("pw", all.getActivationPassword());
        assertEquals("bob", all.getUserId());

        ParsedMessage noPassword = MessageParser.parseMultiPart("01" + "08534E3031" + "06414339" + "00" + "06626F62");
        assertEquals("", noPassword.getActivationPassword());
        assertEquals("bob", noPassword.getUserId());

        assertEquals(-4835, codeOf(() -> MessageParser.parseMultiPart("")));
        assertEquals(-4836, codeOf(() -> MessageParser.parseMultiPart("01" + "08534E3031" + "06414339" + "00")));
        assertEquals(-4836, codeOf(() -> MessageParser.parseMultiPart("01" + "08534E3031" + "06414339" + "00" + "00" + "AB")));
    }
}
