/*
 * Holds the result of parsing one message: parseHeader fills the header fields and flags,
 * parsePayload may set the payload, and parseQuery sets the raw query plus one of three shapes,
 * named by count: options or primary key (2), key and value (1), or key and attribute pairs (0). A
 * new instance is filled by a single parseMessage call, and fields for the shapes not chosen keep
 * their defaults.
 */
package app.parser;

import app.token.Attribute;
import app.token.Section;
import app.token.Token;

/**
 * Stateful object representing the state of the parser.
 */
public class ParseState {

    private int type;
    private int mode;
    /**
     * Ranges from 1 to 8, taken from the low three bits of the header's top byte plus one.
     */
    private int length;
    /**
     * The high nibble of the middle header byte, from 0 to 15.
     */
    private int offset = 0;
    /**
     * The low two bits of the middle header byte, from 0 to 3.
     */
    private int flags;
    /**
     * Set in both the pair shape and the attribute shape.
     */
    private Token key;
    private boolean flagBit7;

    public void setFlagBit3(boolean flagBit3) {
        this.flagBit3 = flagBit3;
    }

    public void setFlagBit7(boolean flagBit7) {
        this.flagBit7 = flagBit7;
    }

    public void setFlagBit6(boolean flagBit6) {
        this.flagBit6 = flagBit6;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setKey(Token key) {
        this.key = key;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * When set, the query begins with a length-prefixed payload.
     */
    private boolean flagBit2;

    public boolean isFlagBit2() {
        return flagBit2;
    }

    public Token getValue() {
        return value;
    }

    public int getLength() {
        return length;
    }

    public int getEncoding() {
        return encoding;
    }

    public Token getPrimaryKey() {
        return primaryKey;
    }

    public Attribute[] getPairs() {
        return pairs;
    }

    public int getCount() {
        return count;
    }

    public Token getKey() {
        return key;
    }

    public boolean isFlagBit5() {
        return flagBit5;
    }

    public boolean isFlagBit3() {
        return flagBit3;
    }

    public boolean isFlagBit7() {
        return flagBit7;
    }

    public boolean isFlagBit6() {
        return flagBit6;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setFlagBit5(boolean flagBit5) {
        this.flagBit5 = flagBit5;
    }

    public void setFlagBit4(boolean flagBit4) {
        this.flagBit4 = flagBit4;
    }

    public void setValue(Token value) {
        this.value = value;
    }

    public void setFlagBit2(boolean flagBit2) {
        this.flagBit2 = flagBit2;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    public void setPrimaryKey(Token primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setPairs(Attribute[] pairs) {
        this.pairs = pairs;
    }

    private byte[] payload;
    /**
     * Stays 0 when the query yields no parts, the same value the attribute shape sets.
     */
    private int count;

    public void setRawQuery(String rawQuery) {
        this.rawQuery = rawQuery;
    }

    private String rawQuery;
    private Token value;

    public void setCount(int count) {
        this.count = count;
    }
    /**
     * Slots can be null where an attribute part split into nothing.
     */
    private Attribute[] pairs;
    /**
     * A codec id from CodecRegistry, used for every Token and Section parse of this message.
     */
    private int encoding;
    private Token primaryKey;
    private Section options;

    public void setOptions(Section options) {
        this.options = options;
    }

    private boolean flagBit3;
    private boolean flagBit4;
    private boolean flagBit5;
    private boolean flagBit6;
}
