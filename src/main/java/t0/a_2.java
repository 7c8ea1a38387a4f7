package t0;

import com.google.crypto.tink.KeyTemplate;
import com.google.crypto.tink.proto.AesGcmHkdfStreamingKey;
import com.google.crypto.tink.proto.AesGcmHkdfStreamingKeyFormat;
import com.google.crypto.tink.proto.AesGcmHkdfStreamingParams;
import com.google.crypto.tink.proto.HashType;

import com.google.crypto.tink.StreamingAead;

import keys.KeyTypeManager;

/**
 * Key manager for streaming AES-GCM keys derived through HKDF; the type URL returned by getKeyType() is
 * what binds templates to this manager.
 */
public final class a_2 extends KeyTypeManager {
  a_2() {
    super(
        AesGcmHkdfStreamingKey.class,

        new KeyTypeManager.KeyFactory(StreamingAead.class) {

        }

    );
  }

  public static final KeyTemplate a() {
    // 32-byte main key, SHA-256 for HKDF, 32-byte derived segment keys and 4096-byte ciphertext
    // segments.
    return b(32, HashType.SHA256, 32, 4096);
  }

  private static KeyTemplate b(int keySize, HashType hkdfhashType, int derivedKeySize,
      int ciphertextSegmentSize) {
    AesGcmHkdfStreamingParams descriptor =
        AesGcmHkdfStreamingParams.newBuilder()
            .setCiphertextSegmentSize(ciphertextSegmentSize)
            .setDerivedKeySize(derivedKeySize)
            .setHkdfHashType(hkdfhashType)
            .build();

    AesGcmHkdfStreamingKeyFormat format = AesGcmHkdfStreamingKeyFormat.newBuilder()
            .setKeySize(keySize)
            .setParams(descriptor)
            .build();

    // The template takes its type URL from a fresh manager, so it always matches getKeyType(); RAW means
    // ciphertexts carry no key-id prefix.
    return KeyTemplate.create(new t0.a_2().getKeyType(), format
        .toByteArray(), KeyTemplate.OutputPrefixType.RAW);
  }

  @Override
  public String getKeyType() {
    return "type.googleapis.com/google.crypto.tink.AesGcmHkdfStreamingKey";
  }
}
