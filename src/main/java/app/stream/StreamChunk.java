package app.stream;

import java.io.InputStream;

/**
 * Holds an offset, a stream and a length together; none of them is checked, so a negative offset
 * or length, or a null stream, is accepted as given.
 */
public class StreamChunk {
    private int offset;
    private InputStream stream;
    private int length;

    public StreamChunk(int offset, InputStream stream, int length) {
        this.offset = offset;
        // Only the reference is kept; this class never reads from or closes the stream, so whoever
        // made the chunk still owns it.
        this.stream = stream;
        this.length = length;
    }

    /**
     * 获取当前块的大小
     */
    public int getLength() {
        return length;
    }

    /**
     * 获取当前块的数据流
     */
    public InputStream getStream() {
        return stream;
    }

    /**
     * 获取当前块的偏移位置
     */
    public int getOffset() {
        return offset;
    }
}
