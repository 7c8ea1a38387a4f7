/*
 * Supplies the tables for the ISO-8859-15 percent codec. A reserved list names bytes that are
 * refused both as escapes and as a character's low byte. A byte map gives selected escapes a
 * replacement string and also blocks the characters that normally sit at those bytes. A character
 * map is used only when encoding and sends certain characters to the escape of a chosen byte.
 * PercentCodec reads all three through the CodecTables getters, and each instance builds its own
 * copies.
 */
package app.charset;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 実行時文字コード：ISO8859-15
 */
public class LookalikeTables
extends CodecTables
{
    /**
     * Bytes listed here are refused in both directions. decodeEscape throws -4841 for "%3B", and
     * encodeChar throws -4861 for a character whose low byte is 0x3B once no escape or mapping has
     * caught it first. Newline (0x0A) is still encodable, because the shared escape turns it into
     * '&' before this list is consulted.
     */
    @Override
    protected List createReservedBytes()
    {
        // Array elements autobox to Byte, so List.contains matches the boxed byte values that
        // PercentCodec passes in.
        return Arrays.asList(new Byte[] {
        	(byte)0x00,
        	(byte)0x0A,
        	(byte)0x0D,
        	(byte)0x3B,
        	(byte)0x60,
        	(byte)0x7E,
        	(byte)0x7F,
        });
    }//createReservedBytes

    /***** エスケープされたバイトと、それが表す文字との対応 *****/
    @Override
    protected Map createByteMappings()
    {
        // Each key K has three effects: "%K" decodes to its value, a character equal to that value
        // encodes as "%K", and encode refuses any character whose charset byte is K. Because of
        // the catch below, CodecUtil.bytesToString must be declared to throw
        // UnsupportedEncodingException.
        Map ret = new HashMap();
        try
        {
            // Keys 0x01 to 0x1F, except the two reserved ones, all get two-byte values led by
            // 0xC4. For example, "%01" decodes to bytesToString(0xC4, 0x80) rather than the
            // charset's character for 0x01.
            ret.put(Byte.valueOf((byte)0x01), CodecUtil.bytesToString((byte)0xC4, (byte)0x80));
            ret.put(Byte.valueOf((byte)0x02), CodecUtil.bytesToString((byte)0xC4, (byte)0x81));
            ret.put(Byte.valueOf((byte)0x03), CodecUtil.bytesToString((byte)0xC4, (byte)0x84));
            ret.put(Byte.valueOf((byte)0x04), CodecUtil.bytesToString((byte)0xC4, (byte)0x85));
            ret.put(Byte.valueOf((byte)0x05), CodecUtil.bytesToString((byte)0xC4, (byte)0x86));
            ret.put(Byte.valueOf((byte)0x06), CodecUtil.bytesToString((byte)0xC4, (byte)0x87));
            ret.put(Byte.valueOf((byte)0x07), CodecUtil.bytesToString((byte)0xC4, (byte)0x8C));
            ret.put(Byte.valueOf((byte)0x08), CodecUtil.bytesToString((byte)0xC4, (byte)0x8D));
            // Tab is 0x09, but encode turns it into '=' before it looks at this map, so this key
            // matters only when decoding "%09".
            ret.put(Byte.valueOf((byte)0x09), CodecUtil.bytesToString((byte)0xC4, (byte)0x8E));
            // 0x0A is skipped here and 0x0D further down because both are reserved. decodeEscape
            // checks the reserved list before this map, so entries for them could never be
            // reached.
            ret.put(Byte.valueOf((byte)0x0B), CodecUtil.bytesToString((byte)0xC4, (byte)0x8F));
            ret.put(Byte.valueOf((byte)0x0C), CodecUtil.bytesToString((byte)0xC4, (byte)0x92));
            ret.put(Byte.valueOf((byte)0x0E), CodecUtil.bytesToString((byte)0xC4, (byte)0x93));
            ret.put(Byte.valueOf((byte)0x0F), CodecUtil.bytesToString((byte)0xC4, (byte)0x96));
            ret.put(Byte.valueOf((byte)0x10), CodecUtil.bytesToString((byte)0xC4, (byte)0x97));
            ret.put(Byte.valueOf((byte)0x11), CodecUtil.bytesToString((byte)0xC4, (byte)0x98));
            ret.put(Byte.valueOf((byte)0x12), CodecUtil.bytesToString((byte)0xC4, (byte)0x99));
            ret.put(Byte.valueOf((byte)0x13), CodecUtil.bytesToString((byte)0xC4, (byte)0x9A));
            ret.put(Byte.valueOf((byte)0x14), CodecUtil.bytesToString((byte)0xC4, (byte)0x9B));
            ret.put(Byte.valueOf((byte)0x15), CodecUtil.bytesToString((byte)0xC4, (byte)0xA2));
            ret.put(Byte.valueOf((byte)0x16), CodecUtil.bytesToString((byte)0xC4, (byte)0xA3));
            ret.put(Byte.valueOf((byte)0x17), CodecUtil.bytesToString((byte)0xC4, (byte)0xAA));
            ret.put(Byte.valueOf((byte)0x18), CodecUtil.bytesToString((byte)0xC4, (byte)0xAB));
            ret.put(Byte.valueOf((byte)0x19), CodecUtil.bytesToString((byte)0xC4, (byte)0xAE));
            ret.put(Byte.valueOf((byte)0x1A), CodecUtil.bytesToString((byte)0xC4, (byte)0xAF));
            ret.put(Byte.valueOf((byte)0x1B), CodecUtil.bytesToString((byte)0xC4, (byte)0xB6));
            ret.put(Byte.valueOf((byte)0x1C), CodecUtil.bytesToString((byte)0xC4, (byte)0xB7));
            ret.put(Byte.valueOf((byte)0x1D), CodecUtil.bytesToString((byte)0xC4, (byte)0xB9));
            ret.put(Byte.valueOf((byte)0x1E), CodecUtil.bytesToString((byte)0xC4, (byte)0xBA));
            ret.put(Byte.valueOf((byte)0x1F), CodecUtil.bytesToString((byte)0xC4, (byte)0xBB));
            
            // This is the only key between 0x20 and 0x5A. When '"' reaches the charset path,
            // ISO-8859-15 gives it byte 0x22, which is a key here, so rejectMappedByte throws
            // -4861.
            ret.put(Byte.valueOf((byte)0x22), CodecUtil.bytesToString((byte)0xC3, (byte)0xA7));
            
            // The same applies to '[', '\', ']', '^' and '|': their ISO-8859-15 bytes are 0x5B to
            // 0x5E and 0x7C, so the charset path refuses them as well.
            ret.put(Byte.valueOf((byte)0x5B), CodecUtil.bytesToString((byte)0xC5, (byte)0x90));
            ret.put(Byte.valueOf((byte)0x5C), CodecUtil.bytesToString((byte)0xC5, (byte)0x91));
            ret.put(Byte.valueOf((byte)0x5D), CodecUtil.bytesToString((byte)0xC5, (byte)0xB0));
            ret.put(Byte.valueOf((byte)0x5E), CodecUtil.bytesToString((byte)0xC5, (byte)0xB1));
            ret.put(Byte.valueOf((byte)0x7C), CodecUtil.bytesToString((byte)0xC3, (byte)0xAE));
            
            // From here on, keys are 0x80 or higher and therefore negative as Java bytes;
            // (byte)0x80 boxes as -128. decodeEscape rebuilds that value from "80", and
            // findPercentEscape prints it back as "80". This entry and the next three have
            // three-byte values.
            ret.put(Byte.valueOf((byte)0x80), CodecUtil.bytesToString((byte)0xE2, (byte)0x96, (byte)0xB6));
            ret.put(Byte.valueOf((byte)0x81), CodecUtil.bytesToString((byte)0xE2, (byte)0x96, (byte)0xB2));
            ret.put(Byte.valueOf((byte)0x82), CodecUtil.bytesToString((byte)0xE2, (byte)0x97, (byte)0x80));
            ret.put(Byte.valueOf((byte)0x83), CodecUtil.bytesToString((byte)0xE2, (byte)0x96, (byte)0xBC));
            ret.put(Byte.valueOf((byte)0x84), CodecUtil.bytesToString((byte)0xC4, (byte)0xBC));
            ret.put(Byte.valueOf((byte)0x85), CodecUtil.bytesToString((byte)0xC4, (byte)0xBD));
            ret.put(Byte.valueOf((byte)0x86), CodecUtil.bytesToString((byte)0xC4, (byte)0xBE));
            /* 0x87-0x8E -> 0xC5 0x81-0x88 */
            for (byte b = 0x07, c = 0x01; b <= 0x0e; b++, c++)
            	ret.put(Byte.valueOf((byte)(b + 0x80)), CodecUtil.bytesToString((byte)0xC5, (byte)(c + 0x80)));
            // The loop above uses byte counters, which is enough because b stops at 0x0E. Each int
            // sum is cast back to byte: the first pass stores key 0x87 with second byte 0x81, and
            // the eighth pass stores key 0x8E with 0x88. Explicit entries resume at 0x8F.
            ret.put(Byte.valueOf((byte)0x8F), CodecUtil.bytesToString((byte)0xC5, (byte)0x94));
            ret.put(Byte.valueOf((byte)0x90), CodecUtil.bytesToString((byte)0xC5, (byte)0x95));
            ret.put(Byte.valueOf((byte)0x91), CodecUtil.bytesToString((byte)0xC5, (byte)0x98));
            ret.put(Byte.valueOf((byte)0x92), CodecUtil.bytesToString((byte)0xC5, (byte)0x99));
            ret.put(Byte.valueOf((byte)0x93), CodecUtil.bytesToString((byte)0xC5, (byte)0x9A));
            ret.put(Byte.valueOf((byte)0x94), CodecUtil.bytesToString((byte)0xC5, (byte)0x9B));
            ret.put(Byte.valueOf((byte)0x95), CodecUtil.bytesToString((byte)0xC5, (byte)0xA4));
            ret.put(Byte.valueOf((byte)0x96), CodecUtil.bytesToString((byte)0xC5, (byte)0xA5));
            ret.put(Byte.valueOf((byte)0x97), CodecUtil.bytesToString((byte)0xC5, (byte)0xAA));
            ret.put(Byte.valueOf((byte)0x98), CodecUtil.bytesToString((byte)0xC5, (byte)0xAB));
            ret.put(Byte.valueOf((byte)0x99), CodecUtil.bytesToString((byte)0xC5, (byte)0xAE));
            ret.put(Byte.valueOf((byte)0x9A), CodecUtil.bytesToString((byte)0xC5, (byte)0xAF));
            ret.put(Byte.valueOf((byte)0x9B), CodecUtil.bytesToString((byte)0xC5, (byte)0xB2));
            ret.put(Byte.valueOf((byte)0x9C), CodecUtil.bytesToString((byte)0xC5, (byte)0xB3));
            ret.put(Byte.valueOf((byte)0x9D), CodecUtil.bytesToString((byte)0xC5, (byte)0xB8));
            ret.put(Byte.valueOf((byte)0x9E), CodecUtil.bytesToString((byte)0xC5, (byte)0xB9));
            ret.put(Byte.valueOf((byte)0x9F), CodecUtil.bytesToString((byte)0xC5, (byte)0xBA));
            ret.put(Byte.valueOf((byte)0xA0), CodecUtil.bytesToString((byte)0xC5, (byte)0xBB));
            ret.put(Byte.valueOf((byte)0xA1), CodecUtil.bytesToString((byte)0xC5, (byte)0xBC));
            // 0xA3 and 0xA5 have no entry, so "%A3" and "%A5" decode through the charset, and
            // their characters take the plain %XX path when encoded.
            ret.put(Byte.valueOf((byte)0xA2), CodecUtil.bytesToString((byte)0xD0, (byte)0x91));

            ret.put(Byte.valueOf((byte)0xA4), CodecUtil.bytesToString((byte)0xE2, (byte)0x82, (byte)0xAC));
 
            ret.put(Byte.valueOf((byte)0xA6), CodecUtil.bytesToString((byte)0xC5, (byte)0xA0));
            ret.put(Byte.valueOf((byte)0xA7), CodecUtil.bytesToString((byte)0xD0, (byte)0x93));
            ret.put(Byte.valueOf((byte)0xA8), CodecUtil.bytesToString((byte)0xC5, (byte)0xA1));
            ret.put(Byte.valueOf((byte)0xA9), CodecUtil.bytesToString((byte)0xD0, (byte)0x94));
            ret.put(Byte.valueOf((byte)0xAA), CodecUtil.bytesToString((byte)0xD0, (byte)0x96));
            ret.put(Byte.valueOf((byte)0xAB), CodecUtil.bytesToString((byte)0xD0, (byte)0x97));
            ret.put(Byte.valueOf((byte)0xAC), CodecUtil.bytesToString((byte)0xD0, (byte)0x98));
            ret.put(Byte.valueOf((byte)0xAD), CodecUtil.bytesToString((byte)0xD0, (byte)0x99));
            ret.put(Byte.valueOf((byte)0xAE), CodecUtil.bytesToString((byte)0xD0, (byte)0x9B));
            ret.put(Byte.valueOf((byte)0xAF), CodecUtil.bytesToString((byte)0xD0, (byte)0x9F));
            ret.put(Byte.valueOf((byte)0xB0), CodecUtil.bytesToString((byte)0xD0, (byte)0xA3));
            ret.put(Byte.valueOf((byte)0xB1), CodecUtil.bytesToString((byte)0xD0, (byte)0xA4));
            ret.put(Byte.valueOf((byte)0xB2), CodecUtil.bytesToString((byte)0xD0, (byte)0xA6));
            ret.put(Byte.valueOf((byte)0xB3), CodecUtil.bytesToString((byte)0xD0, (byte)0xA7));
            ret.put(Byte.valueOf((byte)0xB4), CodecUtil.bytesToString((byte)0xC5, (byte)0xBD));
            ret.put(Byte.valueOf((byte)0xB5), CodecUtil.bytesToString((byte)0xD0, (byte)0xA8));
            ret.put(Byte.valueOf((byte)0xB6), CodecUtil.bytesToString((byte)0xD0, (byte)0xA9));
            ret.put(Byte.valueOf((byte)0xB7), CodecUtil.bytesToString((byte)0xD0, (byte)0xAD));
            ret.put(Byte.valueOf((byte)0xB8), CodecUtil.bytesToString((byte)0xC5, (byte)0xBE));
            ret.put(Byte.valueOf((byte)0xB9), CodecUtil.bytesToString((byte)0xD0, (byte)0xAE));
            ret.put(Byte.valueOf((byte)0xBA), CodecUtil.bytesToString((byte)0xD0, (byte)0xAF));
            ret.put(Byte.valueOf((byte)0xBB), CodecUtil.bytesToString((byte)0xD0, (byte)0xB1));
            ret.put(Byte.valueOf((byte)0xBC), CodecUtil.bytesToString((byte)0xD0, (byte)0xB2));
            ret.put(Byte.valueOf((byte)0xBD), CodecUtil.bytesToString((byte)0xD0, (byte)0xB3));
            ret.put(Byte.valueOf((byte)0xBE), CodecUtil.bytesToString((byte)0xD0, (byte)0xB4));
            ret.put(Byte.valueOf((byte)0xBF), CodecUtil.bytesToString((byte)0xD0, (byte)0xB6));
            ret.put(Byte.valueOf((byte)0xC0), CodecUtil.bytesToString((byte)0xD0, (byte)0xB7));
            // Keys thin out from here: 0xC1, 0xC4, 0xC9, 0xCB, 0xCD and 0xCE, among others, are
            // absent and decode through the charset.
            ret.put(Byte.valueOf((byte)0xC2), CodecUtil.bytesToString((byte)0xD0, (byte)0xB8));
            ret.put(Byte.valueOf((byte)0xC3), CodecUtil.bytesToString((byte)0xD0, (byte)0xB9));
            ret.put(Byte.valueOf((byte)0xC5), CodecUtil.bytesToString((byte)0xC3, (byte)0x85));
            // 0xC6 is also a key in the character map. decodeEscape reads only this map, so "%C6"
            // always yields this value.
            ret.put(Byte.valueOf((byte)0xC6), CodecUtil.bytesToString((byte)0xC3, (byte)0x86));
            ret.put(Byte.valueOf((byte)0xC7), CodecUtil.bytesToString((byte)0xD0, (byte)0xBA));
            ret.put(Byte.valueOf((byte)0xC8), CodecUtil.bytesToString((byte)0xD0, (byte)0xBB));
            ret.put(Byte.valueOf((byte)0xCA), CodecUtil.bytesToString((byte)0xD0, (byte)0xBC));
            ret.put(Byte.valueOf((byte)0xCC), CodecUtil.bytesToString((byte)0xD0, (byte)0xBD));
            ret.put(Byte.valueOf((byte)0xCF), CodecUtil.bytesToString((byte)0xD0, (byte)0xBF));
            ret.put(Byte.valueOf((byte)0xD0), CodecUtil.bytesToString((byte)0xD1, (byte)0x82));
            ret.put(Byte.valueOf((byte)0xD1), CodecUtil.bytesToString((byte)0xD1, (byte)0x84));
            ret.put(Byte.valueOf((byte)0xD2), CodecUtil.bytesToString((byte)0xD1, (byte)0x86));
            ret.put(Byte.valueOf((byte)0xD7), CodecUtil.bytesToString((byte)0xD1, (byte)0x87));
            ret.put(Byte.valueOf((byte)0xD8), CodecUtil.bytesToString((byte)0xC3, (byte)0x98));
            ret.put(Byte.valueOf((byte)0xD9), CodecUtil.bytesToString((byte)0xD1, (byte)0x88));
            ret.put(Byte.valueOf((byte)0xDE), CodecUtil.bytesToString((byte)0xD1, (byte)0x89));
            ret.put(Byte.valueOf((byte)0xE1), CodecUtil.bytesToString((byte)0xC3, (byte)0xA1));
            ret.put(Byte.valueOf((byte)0xE5), CodecUtil.bytesToString((byte)0xC3, (byte)0xA5));
            // 0xE6 is likewise shared with the character map, and "%E6" decodes to this value.
            ret.put(Byte.valueOf((byte)0xE6), CodecUtil.bytesToString((byte)0xC3, (byte)0xA6));
            ret.put(Byte.valueOf((byte)0xE7), CodecUtil.bytesToString((byte)0xD1, (byte)0x8A));
            ret.put(Byte.valueOf((byte)0xEE), CodecUtil.bytesToString((byte)0xD1, (byte)0x8B));
            ret.put(Byte.valueOf((byte)0xF0), CodecUtil.bytesToString((byte)0xD1, (byte)0x8C));
            ret.put(Byte.valueOf((byte)0xF1), CodecUtil.bytesToString((byte)0xD1, (byte)0x8D));
            ret.put(Byte.valueOf((byte)0xF7), CodecUtil.bytesToString((byte)0xD1, (byte)0x8E));
            ret.put(Byte.valueOf((byte)0xF8), CodecUtil.bytesToString((byte)0xC3, (byte)0xB8));
            ret.put(Byte.valueOf((byte)0xFA), CodecUtil.bytesToString((byte)0xC3, (byte)0xBA));
            ret.put(Byte.valueOf((byte)0xFE), CodecUtil.bytesToString((byte)0xD1, (byte)0x8F));
        }
        catch (UnsupportedEncodingException e) {} /* NOP */

        // If bytesToString throws, the empty catch leaves the map holding only the entries put
        // before the failure.
        return ret;
    }//createByteMappings

    /***** 入力されたunicodeから入れ替えたい文字を返す *****/
    @Override
    protected Map createCharMappings()
    {
    	Map ret = new HashMap();
    	// Plain 'A' never reaches this map, because uppercase letters are in the pass-through list
    	// and stay as they are.
    	ret.put(Byte.valueOf((byte)0x41),      "\u0410"); /* "A" CYRILLIC CAPITAL LETTER A              */
    	ret.put(Byte.valueOf((byte)0x42),      "\u0412"); /* "B" CYRILLIC CAPITAL LETTER VE             */
    	ret.put(Byte.valueOf((byte)0x43),      "\u0421"); /* "C" CYRILLIC CAPITAL LETTER ES             */
    	ret.put(Byte.valueOf((byte)0x45),      "\u0415"); /* "E" CYRILLIC CAPITAL LETTER IE             */
    	ret.put(Byte.valueOf((byte)0x48),      "\u041d"); /* "H" CYRILLIC CAPITAL LETTER EN             */
    	ret.put(Byte.valueOf((byte)0x4B),      "\u041a"); /* "K" CYRILLIC CAPITAL LETTER KA             */
    	ret.put(Byte.valueOf((byte)0x4D),      "\u041c"); /* "M" CYRILLIC CAPITAL LETTER EM             */
    	ret.put(Byte.valueOf((byte)0x4F),      "\u041e"); /* "O" CYRILLIC CAPITAL LETTER O              */
    	ret.put(Byte.valueOf((byte)0x50),      "\u0420"); /* "P" CYRILLIC CAPITAL LETTER ER             */
    	ret.put(Byte.valueOf((byte)0x53),      "\u0405"); /* "S" CYRILLIC CAPITAL LETTER DZE            */
    	ret.put(Byte.valueOf((byte)0x54),      "\u0422"); /* "T" CYRILLIC CAPITAL LETTER TE             */
    	ret.put(Byte.valueOf((byte)0x58),      "\u0425"); /* "X" CYRILLIC CAPITAL LETTER HA             */
    	// Lowercase letters are not passed through, so these entries make a Cyrillic lookalike
    	// encode to the same "%61"-style escape that the charset path produces for the Latin
    	// letter.
    	ret.put(Byte.valueOf((byte)0x61),      "\u0430"); /* "a" CYRILLIC SMALL LETTER A                */
    	ret.put(Byte.valueOf((byte)0x63),      "\u0441"); /* "c" CYRILLIC SMALL LETTER ES               */
    	ret.put(Byte.valueOf((byte)0x65),      "\u0435"); /* "e" CYRILLIC SMALL LETTER IE               */
    	ret.put(Byte.valueOf((byte)0x69),      "\u0456"); /* "i" CYRILLIC SMALL LETTER BYELORUSSIAN-UKRAINIAN I*/
    	ret.put(Byte.valueOf((byte)0x6F),      "\u043e"); /* "o" CYRILLIC SMALL LETTER O                */
    	ret.put(Byte.valueOf((byte)0x70),      "\u0440"); /* "p" CYRILLIC SMALL LETTER ER               */
    	ret.put(Byte.valueOf((byte)0x73),      "\u0455"); /* "s" CYRILLIC SMALL LETTER DZE              */
    	ret.put(Byte.valueOf((byte)0x78),      "\u0445"); /* "x" CYRILLIC SMALL LETTER HA               */
    	ret.put(Byte.valueOf((byte)0x79),      "\u0443"); /* "y" CYRILLIC SMALL LETTER U                */
    	// 0xC6 and 0xE6 are also byte-map keys, so "%C6" and "%E6" decode to byte-map values.
    	// 0xCB, 0xE8 and 0xEB are not, so they decode through the charset.
    	ret.put(Byte.valueOf((byte)0xC6),      "\u04D4"); /* CYRILLIC CAPITAL LIGATURE A IE             */
    	ret.put(Byte.valueOf((byte)0xCB),      "\u0401"); /* CYRILLIC CAPITAL LETTER IO                 */
    	ret.put(Byte.valueOf((byte)0xE6),      "\u04D5"); /* CYRILLIC SMALL LIGATURE A IE               */
    	ret.put(Byte.valueOf((byte)0xE8),      "\u0450"); /* CYRILLIC SMALL LETTER IE WITH GRAVE        */
    	ret.put(Byte.valueOf((byte)0xEB),      "\u0451"); /* CYRILLIC SMALL LETTER IO                   */
    	return ret;
    }
}//LookalikeTables
