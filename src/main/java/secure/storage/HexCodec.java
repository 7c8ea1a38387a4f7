package secure.storage;

/**
 * The store's hex and wipe helpers (toHex uppercase, fromHex, wipe) are the SDK's.
 */
public abstract class HexCodec extends com.cyvevex.obneza.sdk.obfuscated.ByteUtils {
}
