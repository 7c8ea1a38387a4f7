package secure.storage

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import app.qrscanner.error.SecureStoreException
import crypto.StringUtils
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.security.UnrecoverableKeyException
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory

object SecureKeyManager {

    // ── Key material partitions ──────────────────────────────────────────────

    /** First partition of the static secure-storage seed. */
    @JvmField internal val keyPart1 = intArrayOf(
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    ).toByteArray()

    /** Second partition of the static secure-storage seed. */
    @JvmField internal val keyPart2 = intArrayOf(
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    ).toByteArray()

    /** Third partition of the static secure-storage seed. */
    @JvmField internal val keyPart3 = intArrayOf(
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    ).toByteArray()

    /** Fourth partition of the static secure-storage seed. */
    @JvmField internal val keyPart4 = intArrayOf(
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    ).toByteArray()

    /** Fifth key partition. */
    private val keyPart5 = intArrayOf(
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    ).toByteArray()

    /** Sixth key partition. */
    private val keyPart6 = intArrayOf(
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    ).toByteArray()

    /** Seventh key partition. */
    private val keyPart7 = intArrayOf(
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    ).toByteArray()

    /** Eighth key partition. */
    private val keyPart8 = intArrayOf(
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    ).toByteArray()

    // ── Keystore alias prefix ────────────────────────────────────────────────

    /** Key alias prefix. */
    internal val keyAliasPrefix = "DorsaDex_SecureStorage_SE_"

    /**
     * Resolved once when the object initialises. Every key store and key generator call below uses
     * this provider.
     */
    private val keyStoreType = StringDecoder.getAndroidKeyStoreType()

    // Decoded at load time from the encoded bytes below
    private val macAlgorithm = run {
        val encoded = intArrayOf(9, 205, 108, 204, 234, 169, 232, 39, 167, 231)
        val bytes = ByteArray(10)
        for (index in 0 until 10) {
            val value = encoded[index]
            // Each byte is rotated left by three bits within eight bits, then reduced by its
            // index.
            bytes[index] = (((((value and 0xff) shr 5) or (value shl 3)) and 0xff) - index).toByte()
        }
        String(bytes)
    }

    // ── Key derivation helpers ───────────────────────────────────────────────

    /** Combines the first four key partitions into a 64-byte seed. */
    private val deviceSeed: ByteArray
        get() = ByteArray(64).apply {
            // Each partition fills one 16-byte slot at offsets 0, 16, 32 and 48. A partition
            // longer than 16 bytes would spill into the next slot or overrun the 64-byte array.
            System.arraycopy(keyPart1, 0, this, 0, keyPart1.size)
            System.arraycopy(keyPart2, 0, this, 16, keyPart2.size)
            System.arraycopy(keyPart3, 0, this, 32, keyPart3.size)
            System.arraycopy(keyPart4, 0, this, 48, keyPart4.size)
        }

    /**
     * Combines the fifth through eighth key partitions into a 64-byte seed.
     */
    @JvmStatic val combinedKeyParts: ByteArray
        get() = ByteArray(64).apply {
            // This builds a new array on every read, so callers may wipe it without touching the
            // partitions.
            System.arraycopy(keyPart5, 0, this, 0, keyPart5.size)
            System.arraycopy(keyPart6, 0, this, 16, keyPart6.size)
            System.arraycopy(keyPart7, 0, this, 32, keyPart7.size)
            System.arraycopy(keyPart8, 0, this, 48, keyPart8.size)
        }

    /**
     * Derives an HMAC key from the static seed followed by [secureEncryptionKey]
     * and signs [data] with it, returning the HMAC as a hex string.
     */
    @JvmStatic fun sealData(data: ByteArray, secureEncryptionKey: ByteArray): String {
        // These are nullable so the finally block can wipe whatever was allocated before a
        // failure.
        var seedBytes: ByteArray? = null
        var derivedKey: ByteArray? = null
        var ikm: ByteArray? = null

        return try {
            seedBytes = deviceSeed

            // The input is the 64-byte seed followed by the caller's key. Swapping the order
            // changes the derived key and every seal made with it.
            ikm = ByteArrayOutputStream().apply {
                write(seedBytes)
                write(secureEncryptionKey)
            }.toByteArray()

            val derivedKeyResponse = StringUtils.hash(3, ikm)

            // returnCode carries the status and outputData the payload. A non-zero status goes to
            // StorageErrorThrower before the payload is read.
            if (derivedKeyResponse.returnCode != 0) {
                StorageErrorThrower.throwWithCode(derivedKeyResponse.returnCode)
            }

            derivedKey = derivedKeyResponse.outputData
            val hmacResponse = StringUtils.mac(3, data, derivedKey)

            if (hmacResponse.returnCode != 0) {
                StorageErrorThrower.throwWithCode(hmacResponse.returnCode)
            }

            val hmacHex = HexCodec.toHex(hmacResponse.outputData)
            hmacHex
        } finally {
            // Runs on success and on failure. Buffers still null are passed as null.
            HexCodec.wipe(seedBytes)
            HexCodec.wipe(derivedKey)
            HexCodec.wipe(ikm)
        }
    }

    /**
     * Generates a new HMAC-SHA256 signing key in the key store under the given alias.
     *
     * @throws SecureStoreException if key generation fails.
     */
    @Throws(SecureStoreException::class)
    @JvmStatic fun generateHmacKey(useKeyName: String) {
        try {
            val spec = KeyGenParameterSpec.Builder(
                useKeyName,
                KeyProperties.PURPOSE_SIGN
            ).run {
                // 512 bits matches the 64-byte block size of SHA-256.
                setKeySize(512)
                // The key can be used without a lock-screen prompt, so derivation can run
                // unattended.
                setUserAuthenticationRequired(false)
                build()
            }

            val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, keyStoreType)
            kg.init(spec)
            kg.generateKey()
        } catch (e: Exception) {
            // Every failure collapses to -4300, and the original exception is not attached.
            throw SecureStoreException(-4300)
        }
    }

    /**
     * Derives a 32-byte PBKDF2 key from [securityKey] and [salt] into [derivedKey].
     * When [checkWhiteBox] is set, the derived key is then replaced by its HMAC
     * under the key store key [useKeyName], or kept as derived if that key does not exist.
     *
     * @param iterations   PBKDF2 iteration count
     * @param securityKey  user-provided security key string or can be null
     * @param useKeyName   key store alias of the HMAC key
     * @param checkWhiteBox whether to apply the key store HMAC
     * @param salt         PBKDF2 salt
     * @param derivedKey   pre-allocated buffer that receives the derived key bytes
     * @return `true` if the key info of the key store key could not be read
     * @throws SecureStoreException on algorithm or keystore errors
     */
    @JvmStatic fun deriveKey(
        iterations: Int,
        securityKey: String?,
        useKeyName: String,
        packageName: String,
        checkWhiteBox: Boolean,
        salt: ByteArray,
        derivedKey: ByteArray
    ): Boolean {

        // A null security key is treated as an empty password, so null and "" derive the same key.
        val passwordBytes = securityKey?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)

        val derivationResponse = StringUtils.deriveBytes(
            3,
            passwordBytes,
            salt,
            iterations,
            32
        )

        HexCodec.wipe(passwordBytes)

        val errorCode = derivationResponse.returnCode

        if (errorCode != 0) {
            StorageErrorThrower.throwWithCode(errorCode)
        }

        val derivedBytes = derivationResponse.outputData
        // Only 32 bytes are copied. derivedKey must hold at least 32 bytes or arraycopy throws.
        System.arraycopy(derivedBytes, 0, derivedKey, 0, 32)

       return if (checkWhiteBox) {
            val hmacBytes = ByteArray(32)

            // Serialises key store access across threads on this object.
            val whiteBoxResult = synchronized(this) {

                try {
                    // Load the key store to inspect the stored key.
                    val ks = KeyStore.getInstance(keyStoreType).apply { load(null) }

                    if (!ks.containsAlias(useKeyName)) {
                        // A missing alias returns false, and hmacBytes takes the derived key, so
                        // the copy below leaves derivedKey as derived.
                        System.arraycopy(derivedKey, 0, hmacBytes, 0, 32)
                        return@synchronized false
                    }

                    val entry = ks.getKey(useKeyName, null) as javax.crypto.SecretKey

                    // HMAC the derived key with the key store key
                    val mac = Mac.getInstance(macAlgorithm)
                    mac.init(entry)

                    val newHash = mac.doFinal(derivedKey)
                    // Only the first 32 bytes of the MAC are kept.
                    System.arraycopy(newHash, 0, hmacBytes, 0, 32)


                    // Report true when the key info of the stored key cannot be read.
                    try {
                        val factory =
                            SecretKeyFactory.getInstance(entry.algorithm, keyStoreType)
                        val keyInfo =
                            factory.getKeySpec(entry, KeyInfo::class.java) as KeyInfo
                        // The value is discarded. Only whether KeyInfo can be obtained decides the
                        // result.
                        keyInfo.isInsideSecureHardware
                        false
                    } catch (_: Exception) {
                        true
                    }

                } catch(e: UnrecoverableKeyException) {
                    // This is caught before the generic handler so it gets its own code. Other
                    // failures map to -4300 with the cause kept.
                    throw SecureStoreException(-4317)
                }
                catch(e: Exception) {
                    throw SecureStoreException(-4300, e)
                }
            }

           // Runs after the lock is released, including when the alias was missing.
           System.arraycopy(hmacBytes, 0, derivedKey, 0, 32)
           whiteBoxResult
        } else {
            false
        }
    }

    // ── Int-array to byte-array conversion ───────────────────────────────────

    /**
     * Converts an array of integer values to its byte-array representation.
     */
    private fun IntArray.toByteArray(): ByteArray =
        ByteArray(size) { this[it].toByte() }

}
