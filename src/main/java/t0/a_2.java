package t0;

import com.google.crypto.tink.KeyTemplate;
import com.google.crypto.tink.proto.AesGcmHkdfStreamingKey;
import com.google.crypto.tink.proto.AesGcmHkdfStreamingKeyFormat;
import com.google.crypto.tink.proto.AesGcmHkdfStreamingParams;
import com.google.crypto.tink.proto.HashType;

import keys.c_2;
import keys.d_2;

/**
 * Key manager for streaming AES-GCM keys derived through HKDF; the type URL returned by c() is
 * what binds templates to this manager.
 */
public final class a_2 extends c_2 {
  a_2() {
    super(
        AesGcmHkdfStreamingKey.class,

        new c_2.a_2(d_2.class) {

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
            .B(ciphertextSegmentSize)
            .C(derivedKeySize)
            .D(hkdfhashType)
            .a();

    com.google.crypto.tink.shaded.protobuf.a_2 format = AesGcmHkdfStreamingKeyFormat.newBuilder()
            .B(keySize)
            .C(descriptor)
            .a();

    // The template takes its type URL from a fresh manager, so it always matches c(); RAW means
    // ciphertexts carry no key-id prefix.
    return KeyTemplate.a(new t0.a_2().c(), format
        .toByteArray(), KeyTemplate.OutputPrefixType.RAW);
  }

  @Override
  public String c() {
    return "type.googleapis.com/google.crypto.tink.AesGcmHkdfStreamingKey";
  }
}
