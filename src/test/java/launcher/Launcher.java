package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bank.BankServer;
import com.cyvevex.obneza.sdk.utils.notification.client.NotificationIntentService;
import keystore.AndroidKeyStoreProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app in Robolectric as its host and plays a script of user actions (-Dscript=file, one a
 * line), printing the screen after each: see README.md. Started only by name (-Dtest=Launcher).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Launcher {
    private static final String MAIN = "com.cyvevex.obneza.mobile.android.views.activities.ObnezaActivity";
    private static final String SCANNER = "com.cyvevex.obneza.mobile.android.views.activities.KillableQRCodeScannerSDKActivity";

    /** A line on the screen: what it shows and what tapping it does (null: nothing). */
    private record Item(String kind, String label, Runnable tap, EditText field) {}

    private Application app;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private Intent scanner;
    private ShadowActivity.PermissionsRequest permission, seenPermission;
    private int toasts;
    private final Set<Thread> hostThreads = new HashSet<>();

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        String locale = System.getProperty("locale", "");
        if (!locale.isEmpty()) {
            Locale.setDefault(Locale.forLanguageTag(locale)); // the device's language, which picks the bank's profile
        }
        BankServer server = new BankServer().start();
        try {
            hostThreads.addAll(Thread.getAllStackTraces().keySet());
            app = RuntimeEnvironment.getApplication();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c1f2e9a7b3d4c60");
            String uri = System.getProperty("uri");
            Intent launch = uri == null || uri.isEmpty()
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            launch.setClassName(app, MAIN);
            controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(MAIN), launch)
                    .setup().windowFocusChanged(true);
            activity = controller.get();
            host();
            System.out.println("> (start)");
            print();
            String script = System.getProperty("script");
            for (String line : script == null ? List.<String>of() : Files.readAllLines(Paths.get(script))) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    System.out.println("> " + line.trim());
                    act(line.trim());
                    host();
                    print();
                }
            }
        } finally {
            server.stop();
        }
    }

    private void act(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "type" -> {
                if (scanner != null || permission != null) {
                    say("the screen is covered (dialog or scanner)");
                    return;
                }
                String[] nt = arg.split(" ", 2);
                List<EditText> fields = new ArrayList<>();
                for (Item i : top()) {
                    if (i.field != null) fields.add(i.field);
                }
                int n = Integer.parseInt(nt[0]);
                if (n < 1 || n > fields.size()) {
                    say("no field " + n);
                    return;
                }
                EditText field = fields.get(n - 1);
                if (dialogs().isEmpty()) activity.onUserInteraction();
                field.requestFocus();
                field.setText(nt.length > 1 ? nt[1] : "");
            }
            case "tap" -> {
                if (scanner != null || permission != null || !dialogs().isEmpty()) {
                    say("the screen is covered (dialog or scanner)");
                    return;
                }
                activity.onUserInteraction();
                if (tap(items(activity.getWindow()), arg)) return;
                RoboMenu menu = new RoboMenu(activity);
                if (activity.onCreateOptionsMenu(menu) && activity.onPrepareOptionsMenu(menu)) {
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem item = menu.getItem(i);
                        if (arg.equals(String.valueOf(item.getTitle()))) {
                            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                            return;
                        }
                    }
                }
                for (Notification n : shadowOf(notifications()).getAllNotifications()) {
                    if (n.contentIntent != null && arg.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                        n.contentIntent.send();
                        return;
                    }
                }
                say("nothing to tap: " + arg);
            }
            case "dialog" -> {
                if (permission != null && (arg.equals("Allow") || arg.equals("Deny"))) {
                    answerPermission(arg.equals("Allow"));
                    return;
                }
                for (Dialog d : dialogs()) {
                    if (tap(items(d.getWindow()), arg)) return;
                }
                say("no dialog button: " + arg);
            }
            case "scan" -> {
                if (scanner == null) {
                    say("the scanner is not open");
                    return;
                }
                closeScanner(Activity.RESULT_OK, new Intent().putExtra("output_result", arg).putExtra("output_code_type", 1));
            }
            case "back" -> {
                List<Dialog> dialogs = dialogs();
                if (scanner != null) {
                    closeScanner(Activity.RESULT_CANCELED, null);
                } else if (permission != null) {
                    answerPermission(false);
                } else if (!dialogs.isEmpty()) {
                    dialogs.get(dialogs.size() - 1).onBackPressed();
                } else {
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            }
            case "push" -> {
                Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
                for (String pair : arg.split(";")) {
                    String[] kv = pair.split("=", 2);
                    push.putExtra(kv[0].trim(), kv.length > 1 ? kv[1] : "");
                }
                Robolectric.buildService(NotificationIntentService.class, push).create().startCommand(0, 1);
            }
            case "wait" -> settle();
            default -> say("unknown verb: " + words[0]);
        }
    }

    /** Taps the first item with that label (or a row holding it); false when none. */
    private boolean tap(List<Item> items, String label) {
        for (Item i : items) {
            if (i.tap != null && (i.label.equals(label) || List.of(i.label.split(" \\| ")).contains(label))) {
                i.tap.run();
                return true;
            }
        }
        return false;
    }

    /** What Android does between the app's calls: starts activities, asks for permissions. */
    private void host() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            String target = i.getComponent() != null ? i.getComponent().getClassName() : null;
            if (target == null && app.getPackageManager().resolveActivity(i, 0) != null) {
                target = app.getPackageManager().resolveActivity(i, 0).activityInfo.name;
            }
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
                continue; // Android's permission dialog: see below
            } else if (SCANNER.equals(target)) {
                scanner = i;
                controller.pause().stop();
            } else if (MAIN.equals(target)) {
                if (scanner != null) {
                    closeScanner(Activity.RESULT_CANCELED, null); // singleTask: the scanner above goes
                }
                controller.pause().newIntent(i).resume();
            } else {
                say("started outside the app: " + i);
            }
        }
        ShadowActivity.PermissionsRequest p = shadowOf(activity).getLastRequestedPermission();
        if (p != null && p != seenPermission) {
            seenPermission = permission = p;
            controller.pause();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void closeScanner(int result, Intent data) {
        controller.restart();
        shadowOf(activity).receiveResult(scanner, result, data);
        scanner = null;
        controller.resume().windowFocusChanged(true);
    }

    private void answerPermission(boolean allow) {
        int[] results = new int[permission.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(app).grantPermissions(permission.requestedPermissions);
        }
        activity.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions, results);
        permission = null;
        controller.resume().windowFocusChanged(true);
    }

    /**
     * Runs the main looper and lets the app's background work finish: until for one second the
     * looper has nothing due, no AsyncTask runs and no thread the app started runs or is blocked
     * (sleeping threads count as idle); at most -Dwait.max ms (30 s by default). The looper's clock
     * follows the time that passes.
     */
    private void settle() throws InterruptedException {
        long start = System.currentTimeMillis(), last = start, quiet = start;
        long max = Long.getLong("wait.max", 30000);
        List<String> busy;
        while (System.currentTimeMillis() - quiet < 1000) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            busy = new ArrayList<>();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                Thread.State state = t.getState();
                if (t != Thread.currentThread() && !hostThreads.contains(t)
                        && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                    busy.add(t.getName());
                }
            }
            if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor pool && pool.getActiveCount() > 0) {
                busy.add("AsyncTask");
            }
            if (!busy.isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = System.currentTimeMillis();
            }
            if (now - start > max) {
                say("still busy after " + max + " ms: " + busy);
                return;
            }
            Thread.sleep(20);
        }
    }

    private List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) showing.add(d);
        }
        return showing;
    }

    /** The items of the window on top: the last dialog shown, else the activity. */
    private List<Item> top() {
        List<Dialog> dialogs = dialogs();
        return items(dialogs.isEmpty() ? activity.getWindow() : dialogs.get(dialogs.size() - 1).getWindow());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    private List<Item> items(Window window) {
        List<Item> items = new ArrayList<>();
        walk(window.getDecorView(), items);
        return items;
    }

    /** The visible views in order: texts, fields, buttons, and rows (clickable groups, list rows). */
    private void walk(View v, List<Item> items) {
        if (v.getVisibility() != View.VISIBLE) return;
        Runnable click = v.isClickable() && v.isEnabled() ? v::performClick : null;
        String off = v.isEnabled() ? "" : " (disabled)";
        if (v instanceof AdapterView<?> list && list.getAdapter() != null) {
            Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                int position = i;
                List<Item> parts = new ArrayList<>();
                walk(row, parts);
                items.add(new Item("row", join(parts), () -> list.performItemClick(row, position, adapter.getItemId(position)), null));
            }
        } else if (v instanceof EditText field) {
            CharSequence shown = field.getTransformationMethod() instanceof PasswordTransformationMethod
                    ? "*".repeat(field.length()) : field.getText();
            items.add(new Item("field", (shown.length() > 0 || field.getHint() == null ? shown : "(hint: " + field.getHint() + ")") + off, null, field));
        } else if (v instanceof CompoundButton box) {
            items.add(new Item(box.isChecked() ? "[x]" : "[ ]", box.getText() + off, click, null));
        } else if (v instanceof TextView text) {
            if (text.getText().length() > 0) {
                items.add(new Item(click != null || text instanceof android.widget.Button ? "button" : "text", text.getText() + off, click, null));
            }
        } else if (v instanceof ImageView image) {
            if (click != null || image.getContentDescription() != null) {
                items.add(new Item(click != null ? "image button" : "image", (image.getContentDescription() == null ? "" : image.getContentDescription()) + off, click, null));
            }
        } else if (v instanceof ProgressBar) {
            items.add(new Item("progress", "", null, null));
        } else if (v instanceof ViewGroup group) {
            List<Item> parts = new ArrayList<>();
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), parts);
            }
            if (v.isClickable() && !parts.isEmpty()) {
                items.add(new Item("row", join(parts) + off, click, null));
            } else {
                items.addAll(parts);
            }
        }
    }

    private static String join(List<Item> parts) {
        StringBuilder s = new StringBuilder();
        for (Item p : parts) {
            s.append(s.length() == 0 ? "" : " | ").append(p.label);
        }
        return s.toString();
    }

    private void print() throws Exception {
        if (scanner != null) {
            System.out.println("screen: scanner (extra_code_type " + scanner.getIntExtra("extra_code_type", 0) + ")");
        } else {
            System.out.println("screen " + activity.getClass().getMethod("getStep").invoke(activity)
                    + (activity.isFinishing() ? " (finished)" : ""));
            show(items(activity.getWindow()));
        }
        for (Dialog d : dialogs()) {
            System.out.println("dialog:");
            show(items(d.getWindow()));
        }
        if (permission != null) {
            System.out.println("dialog: allow " + String.join(", ", permission.requestedPermissions) + "?\n  button: Allow\n  button: Deny");
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println();
    }

    private static void show(List<Item> items) {
        int fields = 0;
        for (Item i : items) {
            System.out.println("  " + (i.field != null ? "field " + ++fields : i.kind) + ": " + i.label);
        }
    }

    private static void say(String message) {
        System.out.println("! " + message);
    }
}
