/*
 * Registers a new instance as the shared AbstractDeviceIdentifierManager instance and supplies its
 * key length of 12. It also supplies a device seed, which CryptoHelper.runCrypto recomputes from
 * two constant strings on every getDeviceSeed call.
 */
package app.credentials;

import app.activation.AbstractDeviceIdentifierManager;
import app.obneza.CryptoHelper;

public class PlatformSettings extends AbstractDeviceIdentifierManager {

    public static void install() {
        instance = new PlatformSettings();
    }

    @Override
    protected int getKeyLength() {
        return 12;
    }

    @Override
    protected String getDeviceSeed() {
        return CryptoHelper.runCrypto(
                "58630CF0762FE433C15B2628463F0994",
                "C03AFAE5A638C291071C0926D44F55424F6E58CF2D3D41480C7A6A1109B584BAAEB7B3BE71877F2C8CE8A6AFB48D66FF7B13E81E8F35C045A529443E173F4067");
    }
}
