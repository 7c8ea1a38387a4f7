package com.cyvevex.obneza.sdk.utils.devicebinding;

import exceptions.EncryptionException;

/**
 * A value bound to this device: the same salt gives the same value on the same device.
 */
public interface DeviceBinding {
    String a(String salt) throws EncryptionException;
}
