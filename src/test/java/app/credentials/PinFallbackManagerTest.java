package app.credentials;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.activation.AbstractPinFallbackManager;
import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinFallbackManagerTest {

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** Asks for the PIN on its own thread, as the flows do, and answers in the dialog. */
    private Map.Entry answer(String pin, String button) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DPMobileApplication.setCurrentActivity(activity);
        PinFallbackManager.install();
        FutureTask<Map.Entry> call = new FutureTask<>(() ->
                AbstractPinFallbackManager.getInstance().generateFallbackPin("Enter your PIN", "Cancel", "OK", 8));
        Thread thread = new Thread(call);
        thread.setDaemon(true);
        thread.start();
        DialogFragment dialog;
        int tries = 0;
        do {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("fallbackFragment");
        } while ((dialog == null || dialog.getView() == null) && ++tries < 1000);
        List<View> views = new ArrayList<>();
        collect(dialog.getView(), views);
        for (View view : views) {
            if (view instanceof EditText) {
                ((EditText) view).setText(pin);
            } else if (view instanceof Button && ((Button) view).getText().toString().equals(button)) {
                view.performClick();
            }
        }
        Map.Entry result = call.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void dialogReturnsTheTypedPinOrTheCancel() throws Exception {
        assertEquals(new SimpleEntry<>(0, "1234"), answer("1234", "OK"));
        assertEquals(new SimpleEntry<>(2, null), answer("1234", "Cancel"));
    }
}
