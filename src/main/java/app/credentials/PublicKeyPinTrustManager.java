/*
 * Checks a TLS server in two stages. The chain must first pass every platform default trust
 * manager. Then the leaf certificate's public key must equal one of the PEM public keys decoded
 * from the customization. HttpTransport installs this manager for https requests when pinning is
 * enabled.
 */
package app.credentials;

import android.util.Base64;

import org.bouncycastle.util.Arrays;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import exceptions.ManagerException;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PublicKeyPinTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        if (chain == null) {
            throw new CertificateException("checkServerTrusted: X509Certificate array is null");
        } else if (chain.length <= 0) {
            throw new CertificateException("checkServerTrusted: X509Certificate is empty");
        } else {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                // A null KeyStore makes the factory use the system default trust store, and any
                // failure from those managers is wrapped as a CertificateException.
                tmf.init((KeyStore) null);
                for (TrustManager trustManager : tmf.getTrustManagers()) {
                    ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                }
            } catch (Exception e) {
                throw new CertificateException(e);
            }
            List allowedKeys;
            try {
                allowedKeys = CustomizationManager.getInstance().getDecryptedValues();
            } catch (ManagerException e1) {
                throw new CertificateException("checkServerTrusted: Not possible to access public cert files.");
            }
            // A null or empty key list rejects every server.
            if (allowedKeys == null || allowedKeys.size() == 0) {
                throw new CertificateException("checkServerTrusted: No public cert available.");
            }
            for (String k : (List<String>) allowedKeys) {
                // Removing all whitespace turns "-----BEGIN PUBLIC KEY-----" into
                // "-----BEGINPUBLICKEY-----", which is why the markers below have no spaces.
                String pk = k.replaceAll("\\s|\\r|\\n", "");
                if (pk.startsWith("-----BEGINPUBLICKEY-----") && pk.endsWith("-----ENDPUBLICKEY-----")) {
                    // Flag 0 is Base64.DEFAULT, and the decoded bytes are compared with the DER
                    // encoding of the leaf key in chain[0].
                    byte[] pubkey = Base64.decode(pk.replace("-----BEGINPUBLICKEY-----", "").replace("-----ENDPUBLICKEY-----", "").getBytes(), 0);
                    if (Arrays.areEqual(pubkey, chain[0].getPublicKey().getEncoded())) {
                        return;
                    }
                } else {
                    // The first entry without both markers rejects the check, even when a later
                    // entry would have matched.
                    throw new CertificateException("checkServerTrusted: Hardcoded public key wrong format");
                }
            }
            throw new CertificateException("checkServerTrusted: Expected public key not found");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
