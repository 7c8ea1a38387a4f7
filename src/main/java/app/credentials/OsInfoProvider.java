/*
 * Gives the base scoring manager a fixed score of 0 and uses the Android release string as the
 * scoring version.
 */
package app.credentials;

import android.os.Build;

import app.activation.AbstractScoringManager;

public class OsInfoProvider extends AbstractScoringManager {

    public static void install() {
        instance = new OsInfoProvider();
    }

    @Override
    public int getScore() {
        return 0;
    }

    @Override
    public String getScoringVersion() {
        return Build.VERSION.RELEASE;
    }
}
