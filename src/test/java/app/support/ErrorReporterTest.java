package app.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import exceptions.ManagerException;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorReporterTest {

    @Test
    public void aFailureBeforeAnyActivityIsShownWithItsCausesOnceOneIsSet() {
        DPMobileApplication.setCurrentActivity(null);
        ErrorReporter.showError(new ManagerException("Unable to read static properties file",
                new IOException("conf/static.properties")));

        DPMobileApplication.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Unable to read static properties file\n\nAn unexpected error occurred: "
                        + "java.io.IOException - conf/static.properties",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
