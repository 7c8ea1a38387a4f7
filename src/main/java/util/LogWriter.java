package util;

import android.util.Log;

import java.io.Writer;

/**
 * A thin subclass of [Writer] that buffers characters and flushes them to [Log.d]
 * one line at a time.
 */
public class LogWriter extends Writer {
    private final String tag;
    private StringBuilder buffer = new StringBuilder(128);

    /**
     * Creates a new [LogWriter] that tags its output with [tag].
     */
    public LogWriter(String tag) {
        this.tag = tag;
    }

    private void flushLine() {
        if (buffer.length() > 0) {
            Log.d(tag, buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        // '\n' ends a line and is not logged. '\r' is kept in the buffer. Empty lines are never
        // logged, because flushLine skips an empty buffer.
        for (int i = 0; i < len; i++) {
            char ch = cbuf[off + i];
            if (ch == '\n') {
                flushLine();
            } else {
                buffer.append(ch);
            }
        }
    }

    @Override
    public void flush() {
        // Flushing logs any partial line, so text written afterwards starts a new log entry.
        flushLine();
    }

    @Override
    public void close() {
        flushLine();
    }

}
