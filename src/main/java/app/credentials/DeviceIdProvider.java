/*
 * Builds device-bound key strings for the base key manager. buildFromSeed, buildFromPassword and
 * buildFromDevice pass the result of CryptoHelper.runCrypto on fixed arguments, together with the
 * current activity, to EncryptionUtils. They differ in whether the device id and the serial go
 * into the request. Each of them turns an EncryptionException return code into a ManagerException.
 * buildDefault joins the Android id with a second device id when phone-state permission is
 * granted, and buildFromHost delegates to buildFromDevice.
 */
package app.credentials;

import android.content.pm.PackageManager;

import app.activation.AbstractKeyManager;
import app.activation.ActivationUtils;
import app.obneza.CryptoHelper;
import exceptions.EncryptionException;
import app.encryption.EncryptionRequest;
import app.encryption.EncryptionUtils;
import app.permissions.ContextHelper;
import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import exceptions.ManagerException;

import java.lang.SecurityException;
import java.lang.StringBuffer;

public class DeviceIdProvider extends AbstractKeyManager {

    public static void install() {
        instance = new DeviceIdProvider();
    }

    @Override
    protected String buildFromSeed(String version) throws ManagerException {
        try {
            EncryptionRequest request = new EncryptionRequest(
                    CryptoHelper.runCrypto("BF3E6C7121ADF171581A5C4355A5EFC4",
                    "859DAC346C747AA9891A90FA8E6B15CBE12A117DCB63D579CA509B3C7A820C03385CDB9180513E549F49C5275D8066BEC421643713D998A89B38D507061EF03B"),
                    DPMobileApplication.getCurrentActivity());
            // Only the exact string "device_serial" selects serial only. Null or any other value,
            // including a different case such as "DEVICE_SERIAL", selects device id only.
            if (version == null || !version.equals("device_serial")) {
                request.setIncludeDeviceId(true);
                request.setIncludeSerial(false);
            } else {
                request.setIncludeDeviceId(false);
                request.setIncludeSerial(true);
            }
            return EncryptionUtils.generate(request);
        } catch (EncryptionException e) {
            throw new ManagerException(ActivationUtils.createErrorFromReturnCode(e.getReturnCode()));
        }
    }

    @Override
    protected String buildFromPassword(String version) throws ManagerException {
        try {
            EncryptionRequest request = new EncryptionRequest(
                    CryptoHelper.runCrypto("BF3E6C7121ADF171581A5C4355A5EFC4",
                    "859DAC346C747AA9891A90FA8E6B15CBE12A117DCB63D579CA509B3C7A820C03385CDB9180513E549F49C5275D8066BEC421643713D998A89B38D507061EF03B"),
                    DPMobileApplication.getCurrentActivity());
            // Unlike buildFromSeed, the device id is always included here, and "device_serial"
            // only adds the serial to it.
            request.setIncludeDeviceId(true);
            if (version == null || !version.equals("device_serial")) {
                request.setIncludeSerial(false);
            } else {
                request.setIncludeSerial(true);
            }
            return EncryptionUtils.generate(request);
        } catch (EncryptionException e) {
            throw new ManagerException(ActivationUtils.createErrorFromReturnCode(e.getReturnCode()));
        }
    }

    @Override
    protected String buildDefault() {
        // Without READ_PHONE_STATE the key is just the Android id, so it differs from the key
        // built once that permission has been granted.
        if (ContextHelper.checkSelfPermission(DPMobileApplication.getCurrentActivity(), "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            return DPMobileApplication.getAndroidId();
        }
        StringBuffer deviceKey = new StringBuffer();
        deviceKey.append(DPMobileApplication.getAndroidId());
        try {
            // When reading the second id throws SecurityException, the literal "unknown" is
            // appended in its place.
            deviceKey.append(DPMobileApplication.getDeviceId2());
        } catch (SecurityException e) {
            deviceKey.append("unknown");
        }
        return deviceKey.toString();
    }

    @Override
    protected String buildFromDevice() throws ManagerException {
        // Returns null instead of throwing when the permission is missing, so callers of this
        // method and of buildFromHost must handle null.
        if (ContextHelper.checkSelfPermission(DPMobileApplication.getCurrentActivity(), "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            return EncryptionUtils.generateForDevice(
                    CryptoHelper.runCrypto("BF3E6C7121ADF171581A5C4355A5EFC4",
                    "859DAC346C747AA9891A90FA8E6B15CBE12A117DCB63D579CA509B3C7A820C03385CDB9180513E549F49C5275D8066BEC421643713D998A89B38D507061EF03B"),
                    DPMobileApplication.getCurrentActivity());
        } catch (EncryptionException e) {
            throw new ManagerException(ActivationUtils.createErrorFromReturnCode(e.getReturnCode()));
        }
    }

    @Override
    protected String buildFromHost() throws ManagerException {
        return buildFromDevice();
    }
}
