package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.SurfaceView;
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

import app.activation.AbstractKeyManager;
import app.session.ActivationState;
import bank.BankServer;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.cyvevex.obneza.sdk.utils.notification.client.NotificationIntentService;
import keystore.AndroidKeyStoreProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSurfaceView;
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
    private ActivityController<? extends Activity> scannerController;
    private ShadowActivity.PermissionsRequest permission, seenPermission;
    private int toasts;
    private final Set<Thread> hostThreads = new HashSet<>();
    private BankServer server;
    private String built = "";

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        String locale = System.getProperty("locale", "");
        if (!locale.isEmpty()) {
            Locale.setDefault(Locale.forLanguageTag(locale)); // the device's language, which picks the bank's profile
        }
        server = new BankServer().start();
        try {
            hostThreads.addAll(Thread.getAllStackTraces().keySet());
            app = RuntimeEnvironment.getApplication();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c1f2e9a7b3d4c60");
            // The device: a camera on the old API only (no camera2 camera), a fingerprint sensor with
            // one enrolled finger, whose permissions (normal ones) come with the install; GPS is on.
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
            sensor.setIsHardwareDetected(true);
            sensor.setDefaultFingerprints(1);
            shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT, Manifest.permission.USE_BIOMETRIC);
            // A network with internet, on which the app registers for push.
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
            shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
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
        line = line.replace("$bank", built); // the last message the bank built
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "type" -> {
                if (scanner != null || permission != null || ShadowBiometricPrompt.getCurrentPrompt() != null) {
                    say("the screen is covered (dialog, scanner or fingerprint prompt)");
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
                if (scanner != null || permission != null || !dialogs().isEmpty() || ShadowBiometricPrompt.getCurrentPrompt() != null) {
                    say("the screen is covered (dialog, scanner or fingerprint prompt)");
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
                for (android.service.notification.StatusBarNotification posted : notifications().getActiveNotifications()) {
                    Notification n = posted.getNotification();
                    if (n.contentIntent != null && arg.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                        n.contentIntent.send();
                        // Android takes a tapped auto-cancel notification off the tray.
                        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) notifications().cancel(posted.getTag(), posted.getId());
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
                BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
                if (prompt != null && arg.equals(String.valueOf(prompt.getNegativeButtonText()))) {
                    // The system's prompt hands its button to the app's listener.
                    Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
                    android.content.DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
                    ((java.util.concurrent.Executor) ReflectionHelpers.getField(button, "executor"))
                            .execute(() -> listener.onClick(null, android.content.DialogInterface.BUTTON_NEGATIVE));
                    return;
                }
                for (Dialog d : dialogs()) {
                    if (tap(items(d.getWindow()), arg)) return;
                }
                say("no dialog button: " + arg);
            }
            case "scan" -> {
                Camera camera = scanner == null ? null : openCamera();
                if (camera == null) {
                    say("no camera preview is open");
                    return;
                }
                shadowOf(camera).invokePreviewCallback(frame(camera.getParameters().getPreviewSize(), arg.equals("-") ? null : arg));
            }
            case "finger" -> {
                if (ShadowBiometricPrompt.getCurrentPrompt() == null) {
                    say("no fingerprint prompt is open");
                } else if (arg.equals("wrong")) {
                    ShadowBiometricPrompt.failCurrentSessionOnce();
                } else {
                    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                }
            }
            case "location" -> {
                String[] v = arg.split(" ");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(v[0]));
                fix.setLongitude(Double.parseDouble(v[1]));
                fix.setAccuracy(Float.parseFloat(v[2]));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                LocationManager locations = app.getSystemService(LocationManager.class);
                if (shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
                    say("no app listens for a location");
                }
                shadowOf(locations).simulateLocation(fix);
            }
            case "open" -> app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            case "back" -> {
                List<Dialog> dialogs = dialogs();
                if (scanner != null) {
                    scannerController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    scannerController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
                    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "");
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
            case "wait" -> {
                if (!arg.isEmpty()) Thread.sleep(1000L * Integer.parseInt(arg)); // the user waits N seconds
                settle();
            }
            case "restart" -> {
                // The app's screen closes and the launcher icon starts it again; what it stored stays.
                controller.pause().stop().destroy();
                Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MAIN);
                controller = Robolectric.buildActivity(activity.getClass(), launch).setup().windowFocusChanged(true);
                activity = controller.get();
            }
            case "bank" -> bank(arg.split(" "));
            default -> say("unknown verb: " + words[0]);
        }
    }

    /**
     * The bank's side, for the serial the stand-in issued: {@code pushes} prints the push
     * registrations it keeps; {@code transaction ID NAME FIELD...} adds
     * a pending transaction; {@code message TEXT} builds a secure-channel message signing TEXT,
     * {@code push ID} one announcing the pending transaction ID (its detail kept) and
     * {@code channel HEX [TYPE [SERIAL]]} one with that body (type 3, or 2 a deactivation; naming
     * another serial), each for the channel token, checked against the
     * bank's copy of it bound to this device's key; {@code licence} and {@code instance} build its
     * activation messages; {@code tampered} changes the last one's MAC. Later lines take the message built as $bank.
     */
    private void bank(String[] args) throws Exception {
        if (args[0].equals("pushes")) {
            System.out.println("bank push registrations: " + server.getPushes());
            return;
        }
        if (args[0].equals("transaction")) {
            server.addTransaction(server.getSerial(), java.util.Arrays.copyOfRange(args, 1, args.length));
            return;
        }
        if (args[0].equals("tampered")) { // the last message built, its MAC's last digit changed on the way
            built = built.substring(0, built.length() - 1) + (built.endsWith("0") ? "1" : "0");
        } else if (args[0].equals("licence") || args[0].equals("instance")) {
            built = args[0].equals("licence") ? server.licenceMessage() : server.instanceMessage();
        } else {
            ActivationState account = (ActivationState) StorageManager.getInstance().getState().getAccounts().get(0);
            server.bindDevice(AbstractKeyManager.getInstance().getKeyForPolicy(account));
            built = args[0].equals("push") ? server.pushMessage(args[1]) : args[0].equals("message") ? server.signMessage(args[1])
                    : args.length > 2 ? server.channelMessage(args[1], Integer.parseInt(args[2]), args.length > 3 ? args[3] : server.getSerial())
                    : server.channelMessage(args.length > 1 ? args[1] : "");
        }
        System.out.println("bank built: " + built);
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
        for (Intent i; (i = nextStarted()) != null; ) {
            String target = i.getComponent() != null ? i.getComponent().getClassName() : null;
            if (target == null && app.getPackageManager().resolveActivity(i, 0) != null) {
                target = app.getPackageManager().resolveActivity(i, 0).activityInfo.name;
            }
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
                continue; // Android's permission dialog: see below
            } else if (SCANNER.equals(target)) {
                scanner = i;
                controller.pause();
                scannerController = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(SCANNER), i)
                        .setup().windowFocusChanged(true);
                controller.stop();
                // The camera preview's surface comes up once the scanner's views are shown.
                if (!scannerController.get().isFinishing()) surfaces(scannerController.get().getWindow().getDecorView());
            } else if (MAIN.equals(target)) {
                if (scanner != null) {
                    scannerController.get().finish(); // singleTask: the scanner above goes
                    closeScanner();
                }
                if (activity.isFinishing()) { // quit: a new screen of the app starts with the intent
                    controller = Robolectric.buildActivity(activity.getClass(), i).setup().windowFocusChanged(true);
                    activity = controller.get();
                } else {
                    controller.pause().newIntent(i).resume();
                }
            } else {
                say("started outside the app: " + i.getAction() + " " + i.toUri(0));
            }
        }
        ShadowActivity.PermissionsRequest p = shadowOf(activity).getLastRequestedPermission();
        if (p != null && p != seenPermission) {
            seenPermission = permission = p;
            controller.pause();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Android ranks the app's process: in front while a screen of it shows, cached once quit.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = activity.isFinishing() ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    /** The next activity the app starts, once a scanner that has finished has handed back its result. */
    private Intent nextStarted() {
        if (scanner != null && scannerController.get().isFinishing()) {
            closeScanner();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /** The scanner has finished: its result goes to ObnezaActivity, which comes back on top. */
    private void closeScanner() {
        ShadowActivity finished = shadowOf(scannerController.pause().get());
        controller.restart();
        shadowOf(activity).receiveResult(scanner, finished.getResultCode(), finished.getResultIntent());
        scanner = null;
        controller.resume().windowFocusChanged(true);
        scannerController.stop().destroy();
        scannerController = null;
    }

    /** Creates the surfaces of the camera previews (SurfaceViews) under this view. */
    private static void surfaces(View v) {
        if (v instanceof SurfaceView preview) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
            for (android.view.SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
                c.surfaceCreated(holder);
            }
        } else if (v instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) surfaces(group.getChildAt(i));
        }
    }

    /** The camera whose preview the scanner's view shows, while it runs; else null. */
    private Camera openCamera() {
        for (View v : scannerViews()) {
            for (java.lang.reflect.Field f : v.getClass().getDeclaredFields()) {
                if (f.getType() == Camera.class) {
                    Camera camera = ReflectionHelpers.getField(v, f.getName());
                    return camera != null && shadowOf(camera).isPreviewing() ? camera : null;
                }
            }
        }
        return null;
    }

    /** The views the scanner shows in its container: the camera preview, the overlay. */
    private List<View> scannerViews() {
        List<View> views = new ArrayList<>();
        ViewGroup content = scannerController.get().findViewById(android.R.id.content);
        for (int i = 0; content.getChildAt(0) instanceof ViewGroup container && i < container.getChildCount(); i++) {
            views.add(container.getChildAt(i));
        }
        return views;
    }

    /**
     * A preview frame in NV21 (luma plane, then neutral chroma): white, with a QR code of the text
     * (made by zxing's writer) filling the middle half when a text is given.
     */
    private static byte[] frame(Camera.Size size, String text) throws Exception {
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 255);
        if (text != null) {
            int side = Math.min(size.width, size.height) / 2, left = (size.width - side) / 2, top = (size.height - side) / 2;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) nv21[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return nv21;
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
     * (sleeping threads, and all while a fingerprint prompt waits for a touch, count as idle); at
     * most -Dwait.max ms (30 s by default). The looper's clock follows the time that passes.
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
            boolean prompted = ShadowBiometricPrompt.getCurrentPrompt() != null; // the app waits for a touch
            if ((!busy.isEmpty() && !prompted) || !shadowOf(Looper.getMainLooper()).isIdle()) {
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
            System.out.println("screen: scanner " + scannerController.get().getClass().getSimpleName()
                    + " (extra_code_type " + scanner.getIntExtra("extra_code_type", 0) + ")");
            for (View v : scannerViews()) {
                System.out.println("  view: " + v.getClass().getSimpleName());
            }
            Camera camera = scannerController.get().isFinishing() ? null : openCamera();
            System.out.println("  camera: " + (camera == null ? "off" : "preview " + camera.getParameters().getPreviewSize().width
                    + "x" + camera.getParameters().getPreviewSize().height));
        } else {
            System.out.println("screen " + activity.getClass().getMethod("getStep").invoke(activity)
                    + (activity.isFinishing() ? " (finished)" : ""));
            show(items(activity.getWindow()));
        }
        for (Dialog d : dialogs()) {
            System.out.println("dialog:");
            show(items(d.getWindow()));
        }
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt != null) {
            System.out.println("fingerprint prompt:\n  text: " + prompt.getTitle() + (prompt.getSubtitle() == null ? "" : "\n  text: " + prompt.getSubtitle())
                    + (prompt.getDescription() == null ? "" : "\n  text: " + prompt.getDescription()) + "\n  button: " + prompt.getNegativeButtonText());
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
