/*
 * Builds a Tink key template for AES-GCM: getKeyTemplate asks for a 32-byte key with the TINK
 * output prefix, and createKeyTemplate serializes an AesGcmKeyFormat of that size and pairs it
 * with this manager's type URL.
 */
package aesgcm;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.KeyTemplate;
import com.google.crypto.tink.proto.AesGcmKey;
import com.google.crypto.tink.proto.AesGcmKeyFormat;
import keys.KeyTypeManager;

final public class AesGcmKeyManager extends KeyTypeManager {

    AesGcmKeyManager() {
        // Registers one anonymous factory for Aead, so Aead becomes this key type's primary
        // primitive.
        super(AesGcmKey.class, new KeyFactory(Aead.class) {
        });
    }

    public final static KeyTemplate getKeyTemplate() {
        return createKeyTemplate(AesGcmKeyLength, KeyTemplate.OutputPrefixType.TINK);
    }

    private static KeyTemplate createKeyTemplate(int keySizeInBytes, KeyTemplate.OutputPrefixType outputPrefixType) {
        AesGcmKeyFormat format = AesGcmKeyFormat.newBuilder().setKeySize(keySizeInBytes).build();
        // A new instance is created only to read the type URL, because getKeyType is an instance
        // method.
        return KeyTemplate.create(new AesGcmKeyManager().getKeyType(), format.toByteArray(), outputPrefixType);
    }

    public String getKeyType() {
        return "type.googleapis.com/google.crypto.tink.AesGcmKey";
    }

    private static final int AesGcmKeyLength = 32;
}
