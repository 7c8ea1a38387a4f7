package requests;

/**
 * A secure-channel message, as RecordParser reads it and SessionCrypto writes it.
 */
public class AccountRequest {
    // The 16 hex characters of the MAC the sender stored.
    public String wrappedKey;
    // Hex; decrypted in place once the message is opened.
    public String body;
    // Hex, at most 16 bytes.
    public String nonce;
    // The whole serialized message in hex; its last 8 bytes are the MAC.
    public String mac;
    public String serialNumber;
    public boolean encrypted;
    // 0 and 1: multi-device activation steps, 3: transaction, 36: key request.
    public byte messageType;
    public byte protectionType;
    public byte version;
}
