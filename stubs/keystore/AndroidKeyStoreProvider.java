// Stands in for the device's AndroidKeyStore (its secure hardware; Robolectric has no provider for it): a
// JCA provider named "AndroidKeyStore" with the key store, HMAC-SHA256 key generation, the Mac over those
// keys and the key info lookup that the code asks for. Keys are kept in memory under the alias of their
// KeyGenParameterSpec, with its purposes: only a key made for signing initialises a Mac. As on a device,
// key material never leaves the key store (getEncoded() is null). This device has no StrongBox: a
// StrongBox-backed key fails with StrongBoxUnavailableException. A device has the provider from the start;
// here install() registers it, with no keys, inside the Robolectric sandbox that runs the code.
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.MacSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public final class AndroidKeyStoreProvider extends Provider {
    private final Map<String, StoredKey> keys = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "device key store stand-in");
        service("KeyStore", "AndroidKeyStore", Store::new);
        service("KeyGenerator", KeyProperties.KEY_ALGORITHM_HMAC_SHA256, Generator::new);
        service("Mac", KeyProperties.KEY_ALGORITHM_HMAC_SHA256, HmacSha256::new);
        service("SecretKeyFactory", KeyProperties.KEY_ALGORITHM_HMAC_SHA256, InfoFactory::new);
    }

    /** Registers a fresh provider (no keys) in place of any earlier one. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private void service(String type, String algorithm, Supplier<Object> spi) {
        putService(new Service(this, type, algorithm, getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return spi.get();
            }
        });
    }

    private static final class StoredKey implements SecretKey {
        final String alias;
        final int purposes;
        final int size;
        final byte[] material;

        StoredKey(String alias, int purposes, int size, byte[] material) {
            this.alias = alias;
            this.purposes = purposes;
            this.size = size;
            this.material = material;
        }

        @Override
        public String getAlgorithm() {
            return KeyProperties.KEY_ALGORITHM_HMAC_SHA256;
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    private final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        // Certificates and imported keys: nothing in the code asks for them.
        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("not in the stand-in");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("not in the stand-in");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("not in the stand-in");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("not in the stand-in");
        }
    }

    private final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec.isStrongBoxBacked()) {
                throw new StrongBoxUnavailableException("no StrongBox on this device");
            }
            int size = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            byte[] material = new byte[size / 8];
            new SecureRandom().nextBytes(material);
            StoredKey key = new StoredKey(spec.getKeystoreAlias(), spec.getPurposes(), size, material);
            keys.put(key.alias, key);
            return key;
        }
    }

    public static final class HmacSha256 extends MacSpi {
        private final HMac hmac = new HMac(new SHA256Digest());

        @Override
        protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException {
            if (!(key instanceof StoredKey) || (((StoredKey) key).purposes & KeyProperties.PURPOSE_SIGN) == 0) {
                throw new InvalidKeyException("not a signing key of this key store");
            }
            hmac.init(new KeyParameter(((StoredKey) key).material));
        }

        @Override
        protected int engineGetMacLength() {
            return hmac.getMacSize();
        }

        @Override
        protected void engineUpdate(byte input) {
            hmac.update(input);
        }

        @Override
        protected void engineUpdate(byte[] input, int offset, int len) {
            hmac.update(input, offset, len);
        }

        @Override
        protected byte[] engineDoFinal() {
            byte[] out = new byte[hmac.getMacSize()];
            hmac.doFinal(out, 0);
            return out;
        }

        @Override
        protected void engineReset() {
            hmac.reset();
        }
    }

    private final class InfoFactory extends SecretKeyFactorySpi {
        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
            if (!(key instanceof StoredKey) || keys.get(((StoredKey) key).alias) != key || keySpec != KeyInfo.class) {
                throw new InvalidKeySpecException("only KeyInfo of a key in this key store");
            }
            StoredKey stored = (StoredKey) key;
            return new KeyInfo(stored.alias, false, KeyProperties.ORIGIN_GENERATED, stored.size, null, null, null,
                    stored.purposes, new String[0], new String[0], new String[0], new String[0], false, 0, 0, false,
                    false, false, false, false, false, KeyProperties.SECURITY_LEVEL_SOFTWARE,
                    KeyProperties.UNRESTRICTED_USAGE_COUNT);
        }

        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("not in the stand-in");
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
            throw new InvalidKeyException("not in the stand-in");
        }
    }
}
