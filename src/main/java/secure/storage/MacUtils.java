package secure.storage;

/**
 * SecureStore's companion: it holds nothing, SecureStore only checks that it is there.
 */
public final class MacUtils {
}
