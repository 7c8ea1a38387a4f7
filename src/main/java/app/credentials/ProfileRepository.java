/*
 * Serves CustomizationManager's profile files from the application assets: certificates as .pem
 * files under cert, profiles as .xml under xml, and alternate profiles as .xml under xmldpplus.
 * Each list method returns bare file names from one folder, and the matching open method adds that
 * folder back before opening. Every failure is rethrown as ManagerException with a message for the
 * user. install makes a new instance the shared CustomizationManager instance.
 */
package app.credentials;

import android.content.res.AssetManager;

import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;

import exceptions.ManagerException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileRepository extends CustomizationManager {

    private InputStream openFile(String name) throws IOException {
        AssetManager assetManager = DPMobileApplication.getAssetManager();
        return assetManager.open(name);

    }

    /**
     * Keeps names ending in ext, compared case-sensitively with endsWith, so "a.PEM" is skipped
     * when ext is ".pem". Names come back without the directory prefix, and an empty folder gives
     * an empty list.
     */
    private List listFiles(String directory, String ext) throws IOException {
        AssetManager assetManager = DPMobileApplication.getAssetManager();
        List files = new ArrayList();
        String[] fileNames = assetManager.list(directory);
        for(String fileName: fileNames) {
            if(fileName.endsWith(ext)) {
                files.add(fileName);
            }
        }
        return files;
    }

    public static void install() {
        CustomizationManager.instance = new ProfileRepository();
    }

    @Override
    protected InputStream openCustomizationStream(String fileName)
            throws ManagerException {
        try {
            // The list methods return names relative to cert, so the folder is prefixed here.
            return this.openFile("cert/" + fileName);

        } catch (Exception e) {
            throw new ManagerException("Unable to open the selected profile.", e);
        }
    }

    @Override
    protected List listCustomizationNames() throws ManagerException {
            try {
                return this.listFiles("cert", ".pem");

            } catch (Exception e) {
                throw new ManagerException("Unable to parse the certificate list.", e);
            }
    }

    @Override
    protected InputStream openAlternateTextStream(String fileName) throws ManagerException {
        try {
            return this.openFile("xmldpplus/" + fileName);
        } catch (Exception e) {
            throw new ManagerException("Unable to open the selected DP PLUS profile.", e);
        }
    }

    @Override
    protected List listAlternateTextKeys() throws ManagerException {
        try {
            return this.listFiles("xmldpplus", ".xml");
        } catch (Exception e) {
            throw new ManagerException("Unable to parse the DP PLUS profile list.", e);
        }
    }

    @Override
    public String getLanguageCode() {
        // Builds a language tag from the default locale. Language "en" with country "US" gives
        // "en-US"; an empty country leaves just "en".
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if(country.length() > 1) {
            language += "-" + country;
        }

        return language;
    }

    @Override
    protected InputStream openTextStream(String fileName)
            throws ManagerException {
                try {
                    return this.openFile("xml/" + fileName + "");
                } catch (Exception e) {
                    throw new ManagerException("Unable to open the selected profile.", e);
                }
    }

    @Override
    protected List listTextKeys() throws ManagerException {
             try {
                return this.listFiles("xml", ".xml");
            } catch (Exception e) {
                 throw new ManagerException("Unable to parse the profile list.", e);
            }
    }
}
