package parsing;

import records.RecordCopy;

/**
 * A secure-channel message read from or written to its serialized form.
 */
public class ServiceResult {
    private final int code;
    private final RecordCopy record;
    private final String value;
    private final Throwable cause;

    public ServiceResult(int code, RecordCopy record, String value, Throwable cause) {
        this.code = code;
        this.record = record;
        this.value = value;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    public RecordCopy getRecord() {
        return record;
    }

    // The serialized message, in hex.
    public String getValue() {
        return value;
    }

    public Throwable getCause() {
        return cause;
    }
}
