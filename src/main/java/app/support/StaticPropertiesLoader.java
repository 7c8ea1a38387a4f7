/*
 * Registers a new instance as the shared AbstractStaticProperties instance and opens
 * conf/static.properties from the application assets for it. Any failure, including a missing
 * file, is rethrown as ManagerException with a fixed message; on success the caller receives the
 * open stream.
 */
package app.support;

import android.content.res.AssetManager;

import app.obneza.AbstractStaticProperties;
import exceptions.ManagerException;

import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;

import java.io.InputStream;

public class StaticPropertiesLoader extends AbstractStaticProperties {

    public static void install() {
        instance = new StaticPropertiesLoader();
    }

    @Override
    protected InputStream openStream() throws ManagerException {
        try {
            AssetManager assetManager = DPMobileApplication.getAssetManager();
            return assetManager.open("conf/static.properties");

        } catch (Exception e) {
            throw new ManagerException("Unable to read static properties file", e);
        }
    }
}
