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

    /** Asks for the PIN on its own thread, as the flows do. */
    private static FutureTask<Map.Entry> ask() {
        FutureTask<Map.Entry> call = new FutureTask<>(() ->
                AbstractPinFallbackManager.getInstance().generateFallbackPin("Enter your PIN", "Cancel", "OK", 8));
        Thread thread = new Thread(call);
        thread.setDaemon(true);
        thread.start();
        return call;
    }

    /** Answers in the dialog shown after the given one. */
    private static DialogFragment tap(Activity activity, DialogFragment former, String pin, String button) throws Exception {
        DialogFragment dialog;
        int tries = 0;
        do {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("fallbackFragment");
        } while ((dialog == null || dialog == former || dialog.getView() == null) && ++tries < 1000);
        List<View> views = new ArrayList<>();
        collect(dialog.getView(), views);
        for (View view : views) {
            if (view instanceof EditText) {
                ((EditText) view).setText(pin);
            } else if (view instanceof Button && ((Button) view).getText().toString().equals(button)) {
                view.performClick();
            }
        }
        return dialog;
    }

    private static Activity install() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DPMobileApplication.setCurrentActivity(activity);
        PinFallbackManager.install();
        return activity;
    }

    private Map.Entry answer(String pin, String button) throws Exception {
        Activity activity = install();
        FutureTask<Map.Entry> call = ask();
        tap(activity, null, pin, button);
        Map.Entry result = call.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void dialogReturnsTheTypedPinOrTheCancel() throws Exception {
        assertEquals(new SimpleEntry<>(0, "1234"), answer("1234", "OK"));
        assertEquals(new SimpleEntry<>(2, null), answer("1234", "Cancel"));
    }

    /** The answered dialog, closing after the next request has started, does not answer it. */
    @Test
    public void theNextRequestWaitsForItsOwnDialog() throws Exception {
        Activity activity = install();
        FutureTask<Map.Entry> first = ask();
        DialogFragment answered = tap(activity, null, "1234", "OK");
        assertEquals(new SimpleEntry<>(0, "1234"), first.get(5, TimeUnit.SECONDS));
        FutureTask<Map.Entry> next = ask();
        Thread.sleep(200);
        tap(activity, answered, "5678", "OK");
        assertEquals(new SimpleEntry<>(0, "5678"), next.get(5, TimeUnit.SECONDS));
    }
}
