package app.parser;

/**
 * POJO with the major and minor fields of a protocol version.
 */
public class ProtocolVersion {
    /**
     * Major has a setter but no getter; parseVersion only ever sets it to 0.
     */
    private int minor;
    private int major;

    public int getMinor() {
        return minor;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }
}
