/*
 * Derives a device identifier through IteratedKdf from the AbstractKeyManager device key and a
 * seed supplied by the subclass, then encodes it as a string and caches it. getDeviceIdentifier
 * computes it on first use, so both singletons must be initialized before it is called.
 */
package app.activation;

import crypto.IteratedKdf;
import exceptions.ManagerException;
import utils.StringUtils;

public abstract class AbstractDeviceIdentifierManager {

    protected static AbstractDeviceIdentifierManager instance;

    public static AbstractDeviceIdentifierManager getInstance() {
        if (instance != null) {
            return instance;
        }

        throw new IllegalStateException("AbstractDeviceIdentifierManager not initialized");
    }

    /**
     * A direct call always recomputes and overwrites the cached value. A failure in getDeviceKey
     * propagates as ManagerException and leaves the previous value in place.
     */
    public void generateIdentifier() throws ManagerException {
        this.deviceIdentifier = StringUtils.encode(IteratedKdf.derive(
                AbstractKeyManager.getInstance().getDeviceKey().getBytes(),
                this.getDeviceSeed().getBytes(),
                32,
                this.getKeyLength()));
    }

    protected abstract int getKeyLength();

    protected abstract String getDeviceSeed();

    public String getDeviceIdentifier() throws ManagerException {
        if (this.deviceIdentifier == null) {
            this.generateIdentifier();
        }

        return this.deviceIdentifier;
    }

    private String deviceIdentifier;
}
