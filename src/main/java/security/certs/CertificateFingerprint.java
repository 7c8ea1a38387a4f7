/*
 * Compares certificate fingerprints by hash first, then by exact bytes, against any
 * GoogleCertificateInterface, including one that may throw RemoteException. The hash is fixed from
 * the constructor's bytes, while equality uses whatever getEncodedBytes returns.
 */
package security.certs;

import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import dynamic.ObjectWrapper;
import dynamic.ObjectWrapperHelper;
import common.GoogleCertificateBase;
import common.GoogleCertificateInterface;
import com.google.android.gms.common.internal.Preconditions;

abstract class CertificateFingerprint extends GoogleCertificateBase {
    private int hash;

    protected CertificateFingerprint(byte[] bytes) {
        // Any array whose length is not exactly 25 is rejected here.
        Preconditions.checkArgument(bytes.length == 25);
        this.hash = Arrays.hashCode(bytes);
    }

    /**
     * ISO-8859-1 maps each char from 0 to 255 to one byte. Every Java platform must support it, so
     * its absence is raised as an AssertionError.
     */
    protected static byte[] stringToBytes(String s) {
        try {
            return s.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    abstract byte[] getEncodedBytes();

    /**
     * A different hash or a null wrapper returns false before any bytes are compared. A
     * RemoteException is logged and counts as not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof GoogleCertificateInterface)) {
            return false;
        }
        try {
            GoogleCertificateInterface other = (GoogleCertificateInterface) o;
            if (other.getHashCode() != hashCode()) {
                return false;
            }
            ObjectWrapper ow = other.getWrappedBytes();
            if (ow == null) {
                return false;
            }
            return Arrays.equals(getEncodedBytes(), (byte[]) ObjectWrapperHelper.unwrap(ow));
        } catch (RemoteException e) {
            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override // common.GoogleCertificateInterface
    public final ObjectWrapper getWrappedBytes() {
        return ObjectWrapperHelper.wrap(getEncodedBytes());
    }

    @Override // common.GoogleCertificateInterface
    public final int getHashCode() {
        return hashCode();
    }
}
