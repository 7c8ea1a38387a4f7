/*
 * Hosts the app's single screen and renders each SecurityInfo screen model into views inside
 * contentLayout. A flow manager singleton drives it through the FlowListener callbacks
 * (showScreen, showDialog, showError, getParam, getStep), and the activity reports user choices
 * back to it as numbered step results. Lifecycle callbacks decide what happens on each return to
 * the foreground. onResume first asks for missing permissions, then either re-renders
 * currentScreen or starts InitTask, which routes a push payload to processIntent, a deep link to
 * AutoLaunchHandler, or otherwise opens the home step. Input gathered on a screen stays in
 * inputValues until the flow pulls it by id. Leaving the screen (stopping after a focused pause,
 * or the screen turning off) tears state down through resetWhenHidden, and the QR scanner runs as
 * a separate activity whose result re-enters the flow in onActivityResult.
 */
package com.cyvevex.obneza.mobile.android.views.activities;

import style.TextStyle;

import policy.AuthRules;
import policy.ErrorMapper;
import policy.SecurityInfo;

import ui.ErrorHandler;

import model.ActionItem;
import model.CardSection;
import model.ClipboardItem;
import model.ColumnPair;
import model.DateTimeItem;
import model.DialogMessage;
import model.EditableField;
import model.ErrorEvent;
import model.EulaContent;
import model.FormItem;
import model.LabelPair;
import model.OtpEntry;
import model.PercentWidthItem;
import model.ProgressItem;
import model.TwoColumnRow;

import app.ui.views.DateTimePickerRow;
import app.ui.views.ScaledBackgroundDrawable;
import app.ui.views.ViewFactory;

import app.sensors.LayoutHelper;
import app.sensors.ShakeDetector;
import app.sensors.ViewIdAssigner;

import app.resources.LayoutIds;
import com.cyvevex.obneza.mobile.android.R;

import listeners.FlowListener;

import app.support.ErrorReporter;
import app.obneza.AbstractStaticProperties;
import app.obneza.StringUtil;
import app.credentials.CountdownTimer;
import app.fingerprint.FingerprintAuth;
import app.permissions.ContextHelper;
import androidx.core.app.ActivityCompat;
import view.compat.ViewCompat;

import notifications.PushNotifications;

import errors.ObnezaException;
import utils.StringUtils;
import exceptions.ManagerException;

import notification.ActivationInfo;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AutoLaunchHandler;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.NotificationManager2;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import com.cyvevex.obneza.sdk.utils.qrcodescanner.QRCodeScannerSDKConstants;
import com.cyvevex.obneza.sdk.utils.qrcodescanner.QRCodeScannerSDKException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ObnezaActivity extends Activity implements FlowListener, ErrorHandler, ShakeDetector.OnShakeListener {

	/**
	 * Startup routing that startInitTask runs with launchIntent as its only parameter.
	 * doInBackground runs on a worker thread, so flow calls made here reach the UI only through
	 * methods such as showScreen that post to the main thread.
	 */
	private class InitTask extends AsyncTask<Intent, Void, Void> {

		@Override
		protected Void doInBackground(Intent... params) {

			// ObnezaException from the payload checks is dropped silently; any other exception is
			// shown through ErrorReporter, and routing simply stops.
			try {
				Intent intent = params[0];

				if (PushNotifications.hasPayload(intent)) {
					processIntent(intent);
				} else {
					// Display default home screen
					screenMode = 0;
					AbstractFlowManager.getInstance().attachView(ObnezaActivity.this);

					String intentData = null;
					// A null intent is treated like one without data and falls through to the home
					// step.
					if (intent != null) {
						intentData = intent.getDataString();
					}

					if (!StringUtils.isNullOrEmpty(intentData)) {
						// If data was provided in the given intent, launch autostart using this data
						AutoLaunchHandler.launch(intentData);
					} else {
						// If no data was provided, launch home screen 
						AbstractFlowManager.getInstance().handleStepResult(18);						
					}
				}
			} catch (ObnezaException ex) {
				// Ignored
			} catch (Exception ex) {
				ErrorReporter.showError(ex);
			}

			// Set after success and failure alike, so a failed run does not keep resetWhenHidden,
			// which polls this flag, waiting.
			initialized = true;

			return null;
		}

	}

	/**
	 * Shake detector, created in showScreen only for highlighted screens and stopped in
	 * clearScreenState; shakes arrive in onShake.
	 */
	private ShakeDetector screenController;

	/**
	 * Receiver for screen on and off broadcasts, registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private ScreenReceiver screenReceiver;

	/**
	 * Values the flow reads through getParam, keyed by item id: EditText views for editable
	 * fields, DateTimePickerRow rows for date items, and plain Strings for scanner results under
	 * keys 12 and 15. clearScreenState empties it before each render.
	 */
	private SparseArray inputValues = new SparseArray();

	/**
	 * Id of the screen being shown. Startup and notification routing set it to 0 for the home
	 * screen, renderScreen sets it to the current screen's id, and setScreenId sets it directly.
	 */
	private int screenMode;

	/**
	 * Non-null only while the current screen has a progress item; showScreen schedules
	 * progressUpdater only in that case.
	 */
	private ProgressBar progressBar;

	private ProgressDialog progressDialog;

	/**
	 * A single reusable runnable, so handler.removeCallbacks in clearScreenState can cancel the
	 * pending tick.
	 */
	private ProgressUpdater progressUpdater = new ProgressUpdater();

	public int progressIntervalMs = 50; // Update progress status every 50ms
										// (default)

	private Handler handler = new Handler();

	/**
	 * The last menu passed to onPrepareOptionsMenu, kept so clearScreenState can clear and close
	 * it.
	 */
	private Menu optionsMenu;

	/**
	 * The most recent option or error dialog; clearScreenState dismisses it if it is still
	 * showing.
	 */
	private AlertDialog alertDialog;

	/**
	 * The screen model last given to showScreen. refresh, updateTitle and onResume re-render from
	 * it, and resetActivity sets it to null.
	 */
	private SecurityInfo currentScreen;

	private LinearLayout contentLayout;

	/**
	 * Row created for the last DateTimeItem; it is also stored in inputValues under the item's id.
	 */
	private DateTimePickerRow datePicker;

	/**
	 * Intent still waiting to be routed. onCreate and onNewIntent set it, and startInitTask hands
	 * it to InitTask and then clears it.
	 */
	private Intent launchIntent;

	private InitTask initTask;

	private DisplayMetrics displayMetrics;

	/**
	 * True while the scanner activity is open. During that time onResume skips re-rendering and
	 * notification handling, because onActivityResult drives the flow.
	 */
	private boolean scannerStarted = false;

	/**
	 * True while an option, error or progress dialog is up. Meanwhile onShake ignores shakes and
	 * startInitTask keeps the current step value.
	 */
	private boolean dialogShowing = false;

	/**
	 * OtpEntry items that onPrepareOptionsMenu turns into options-menu entries; an empty list
	 * means no menu is shown.
	 */
	private ArrayList menuItems = new ArrayList();

	/**
	 * Views collected during a stacked render and handed to
	 * ScaledBackgroundDrawable.setOverlayViews; cleared at the start of each render.
	 */
	private ArrayList trackedViews = new ArrayList();

	/**
	 * Volatile because InitTask writes it on a worker thread while resetWhenHidden reads it on
	 * another. startInitTask sets it to false before starting the task.
	 */
	private volatile boolean initialized = true;

	/**
	 * Set when a scanner error is shown, so cancelling that error dialog sends step 0 instead of
	 * recoverFromError. Cleared at the start of every activity result and after that cancel.
	 */
	private boolean errorShown = false;

	/**
	 * Number of re-sent notification intents processIntent still expects. clearNotifications sets
	 * it, and processIntent counts it down.
	 */
	private int pendingCount = 0;

	/**
	 * Set when clearNotifications finds an empty tray; the next showScreen consumes it to open the
	 * account chooser once.
	 */
	private boolean noNotifications = false;

	/**
	 * Window focus as recorded in onPause; onStop resets the activity only when this is true.
	 */
	private boolean hadWindowFocus = false;

	/**
	 * Set by ScreenReceiver when the screen turns off. It is cleared by onBackPressed,
	 * onUserLeaveHint and, after a focused pause, onStop. While it is set, startInitTask keeps the
	 * current step value and onResume leaves the notification tray alone.
	 */
	private boolean backPressed = false;

	/**
	 * True when launchIntent carries a data URI and no push payload; renderScreen then skips
	 * opening the scanner.
	 */
	private boolean isDeepLink = false;

	private AlertDialog popupDialog;

	/**
	 * Orientation captured by the first onCreate and shared by later instances; Integer.MAX_VALUE
	 * marks it as not yet captured.
	 */
	public static int defaultOrientation = Integer.MAX_VALUE;

	public ObnezaActivity() {
		super();
	}

	/**
	 * Builds the views for currentScreen on the main thread. A scanner screen not reached by a
	 * deep link opens the scanner instead of a layout, and a screen whose first item is
	 * EulaContent is handed to showEula. Any other screen gets a title bar, an optional logo and a
	 * padded body filled by addFormItems and addActionButtons. Throws ManagerException when an
	 * image cannot be loaded.
	 */
	private void renderScreen() throws ManagerException {

		// Set the screen ID
		screenMode = currentScreen.getScreenId();

		// QRCode scanner screen
		// Show popup as scanner is invisible  
		if (currentScreen.isScannerRequired() && isDeepLink == false) {			
            if (("production".toLowerCase().contains("automation"))) {
            	AlertDialog.Builder scannerDialog = new AlertDialog.Builder(this);
        	    scannerDialog.setTitle("Mocked Scanner Popup");

        	    final EditText input = new EditText(this);
        	    ViewIdAssigner.setEditTextId(input, 999);
        	    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        	    input.setLines(1);
        	    input.setHeight(displayMetrics.heightPixels);
        	    input.setGravity(Gravity.TOP | Gravity.START);
				scannerDialog.setView(input);
        	    scannerDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	        @Override
					public void onClick(DialogInterface dialog, int which) {
        	            inputValues.put(12, input.getText().toString());
        	            inputValues.put(15, String.valueOf(0));
        	            AbstractFlowManager.getInstance().handleStepResult(17);
        	            popupDialog.dismiss();
        	            popupDialog = null;
        	        }
				});

				scannerDialog.setCancelable(false);

				scannerDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	        @Override
					public void onClick(DialogInterface dialog, int which) {        	            
        	            AbstractFlowManager.getInstance().handleStepResult(0);
        	            popupDialog.dismiss();
        	            popupDialog = null;
        	        }
        	    });
        	    
        	    if(popupDialog != null && popupDialog.isShowing()) return;
        	    popupDialog = scannerDialog.create();
        	    ViewIdAssigner.setPopupId(popupDialog.getListView(), "popup_mockedQRCode");
        	    popupDialog.show();
        	    return;
            
			}else{

				// Request code 0 ties the result to the scanner branch in onActivityResult. The
				// extra picks the accepted formats: code type 0 allows QR only, 1 allows Cronto
				// only, and any other value ORs both flags together.
				Intent scanner = new Intent(this, KillableQRCodeScannerSDKActivity.class);

				switch (currentScreen.getCodeType()) {
					case 0:
						scanner.putExtra(QRCodeScannerSDKConstants.EXTRA_CODE_TYPE, QRCodeScannerSDKConstants.QR_CODE);
						break;
					case 1:
						scanner.putExtra(QRCodeScannerSDKConstants.EXTRA_CODE_TYPE, QRCodeScannerSDKConstants.CRONTO_CODE);
						break;
					default:
						scanner.putExtra(QRCodeScannerSDKConstants.EXTRA_CODE_TYPE, QRCodeScannerSDKConstants.QR_CODE | QRCodeScannerSDKConstants.CRONTO_CODE);
						break;
				}
				
				startActivityForResult(scanner, 0);
			}
			
            // Keeps onResume, which runs again when the scanner closes, from re-rendering or
            // starting InitTask.
            scannerStarted = true;            
            return;
        }

		// Drops the previous screen's views; showScreen has already run clearScreenState, which
		// forgets the references to them.
		contentLayout.removeAllViews();

		boolean isStacked = currentScreen.isStacked();
		// Screen id 40 is passed to buildLayout as the static-screen flag.
		boolean isStaticScreen = (currentScreen.getScreenId() == 40);
        String title = currentScreen.getTitle();

		// Separate layout
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutIds.screen_c, contentLayout);

		// Embed app logo and title
		RelativeLayout wrapper = (RelativeLayout) this.findViewById(R.id.layout_logo);
		TextStyle headerStyle = currentScreen.getTitleStyle();

		TextView appNameView = (TextView) wrapper.findViewById(R.id.view_text_logo);

		appNameView.setTypeface(Typeface.DEFAULT_BOLD);
		appNameView.setText(title);
		// Moves accessibility focus to the title so screen readers announce the new screen.
		appNameView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);

        // Without a title style the title is auto-fitted: centered, in the screen's text color,
        // and shrunk to the free width.
        if (headerStyle == null) {

            @SuppressWarnings("unchecked")
            List formItems = currentScreen.getItems();

            // Width of the first image OTP entry, kept free next to the title
            int iconSize = 0;
            // Only the first OtpEntry that is an image counts. Non-image entries are skipped, and
            // the loop stops at the first image. Loading its icon can throw ManagerException.
            if (formItems != null) {
                Iterator iteratorFormItems = formItems.iterator();
                while (iteratorFormItems.hasNext()) {
                    FormItem item = (FormItem) iteratorFormItems.next();
                    if (item instanceof OtpEntry) {
                        OtpEntry entry = (OtpEntry) item;

                        if (!entry.isImage()) continue;
                        BitmapDrawable images = loadEntryIcon(entry);
                        Bitmap bit = images.getBitmap();
                        iconSize = bit.getWidth();
                        break;
                    }
                }
            }
            // The display width in pixels, minus the icon width, is the room the title must fit
            // into.
            Point p  = new Point();
            
            getWindowManager().getDefaultDisplay().getSize(p);
            int x = p.x;
            float initialSize = appNameView.getTextSize();
            // Shrink the title until it fits the available width
            do {
            	// The first pass applies the current size unchanged, and each later pass applies a
            	// size 1 px smaller, so the size left set is the first one whose measured width
            	// fits. With a 1080 px display and a 96 px icon, the title shrinks until it
            	// measures at most 984 px.
            	appNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, initialSize);
                initialSize = initialSize - 1;
            } while (appNameView.getPaint().measureText(currentScreen.getTitle()) > x - iconSize);

            appNameView.setTextColor(Color.rgb(currentScreen.getTextColor().getRed(), currentScreen.getTextColor().getGreen(), currentScreen.getTextColor()
                    .getBlue()));
            appNameView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            // A title style replaces the auto-fit entirely.
            ViewFactory.applyTextStyle(this, appNameView, headerStyle, null);
        }

		wrapper.setBackgroundColor(Color.rgb(currentScreen.getBackgroundColor().getRed(), currentScreen.getBackgroundColor().getGreen(), currentScreen
				.getBackgroundColor().getBlue()));

		String iconPath = currentScreen.getIconPath();

		// The logo is set up only when the screen names an icon.
		if (iconPath != null) {
			final ImageButton appLogoView = (ImageButton) this.findViewById(R.id.view_logo);
			// The value from getDpiBucket becomes both the width and the height of the square icon
			// bitmap.
			int dpi = LayoutHelper.getDpiBucket(displayMetrics);

			BitmapDrawable icon = loadScaledDrawable(iconPath, dpi);

			appLogoView.setImageDrawable(icon);
			appLogoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The button is disabled for 500 ms after a tap, so quick repeated taps cannot
					// open several account choosers.
					appLogoView.setEnabled(false);
					showAccountChooser();
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							appLogoView.setEnabled(true);
						}
					}, 500);

				}
			});
		}

		int orientation = getResources().getConfiguration().orientation;

		String subTitle = currentScreen.getSubtitle();

		// Eula screen (EULA content is inside it)
		if (currentScreen.getItems() != null && !currentScreen.getItems().isEmpty() && currentScreen.getItems().get(0) instanceof EulaContent) {
			// EULA screens skip the generic form and action views entirely.
			final EulaContent _eula = (EulaContent) currentScreen.getItems().get(0);

			this.showEula(currentScreen, _eula);
			return;
		}

		// Build the layout
		LinearLayout paddedLayout = LayoutHelper.buildLayout(contentLayout, subTitle, currentScreen.getBackgroundInfo(), currentScreen.getFooterText(),
				isStacked, isStaticScreen);

		// Tags the body with the screen id through ViewIdAssigner.
		ViewIdAssigner.setIntKeyId(paddedLayout, currentScreen.getScreenId());

		// Cleared before the builders below append to it on stacked screens.
		trackedViews.clear();

		// Build the form items views
		addFormItems(currentScreen.getItems(), isStacked, paddedLayout, currentScreen.getLabelStyle(), currentScreen.getValueStyle());

		// Build the action views (Cancel, OK, etc.)
		addActionButtons(currentScreen.getActions(), isStacked, paddedLayout, currentScreen.getLabelStyle());

		// Hands the stacked views to the background drawable once all of them exist.
		ScaledBackgroundDrawable.setOverlayViews(trackedViews);
	}

	/**
	 * Returns true when it has shown a permission dialog, in which case onResume stops there, and
	 * false when nothing needs asking. It considers only read-phone-state (up to Android 9),
	 * camera, both location permissions and, from Android 13, post-notifications, and each only if
	 * the manifest requests it. Throws RuntimeException when the manifest declares no permissions.
	 */
	private boolean requestMissingPermissions() throws PackageManager.NameNotFoundException {
		PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);

		if (packageInfo.requestedPermissions == null) {
			throw new RuntimeException("No permissions found in manifest");
		}

		ArrayList<String> rawPermissions = new ArrayList<String>();

		for (String permission : packageInfo.requestedPermissions) {
			// READ_PHONE_STATE is only requested on older devices
			if (permission.equals(Manifest.permission.READ_PHONE_STATE)
					&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
				rawPermissions.add(permission);
			}

			if (permission.equals(Manifest.permission.CAMERA)) {
				rawPermissions.add(permission);
			}
			
			if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)
					|| permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				rawPermissions.add(permission);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permission.equals(Manifest.permission.POST_NOTIFICATIONS)) {
				rawPermissions.add(permission);
			}

		}
		ArrayList<String> permissions = new ArrayList<String>();

		ArrayList<String> showRationale = new ArrayList<String>();
		// Collect the permissions that are not granted yet
		for (String permission : rawPermissions) {
			// Permissions the system would explain with a rationale are held back and appended
			// after the others, so the first entry, which drives the dialog, is preferably one
			// without a rationale. For example, CAMERA without a rationale and
			// ACCESS_FINE_LOCATION with one give the order [CAMERA, ACCESS_FINE_LOCATION].
			if (ContextHelper.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
					showRationale.add(permission);
				} else {
					permissions.add(permission);
				}
			}
		}

		// Permissions with a rationale to show are asked last
		permissions.addAll(showRationale);

		// Location permissions are not asked again once the user denied them
		SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
		// Flag written by onRequestPermissionsResult when location was denied with no rationale
		// available; it removes both location permissions from this and every later request.
		boolean reset = sharedPrefs.getBoolean("ACCESS_LOCATION_PERMISSION_DENIED", false);

		if (reset) {
			permissions.remove(Manifest.permission.ACCESS_FINE_LOCATION);
			permissions.remove(Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		if (permissions.isEmpty()) {
			return false;
		} else {
			// Make sure the user never denied the permissions
			for (String permission : permissions) {
				// Each remaining permission is checked against its own stored flag. Location
				// permissions have no check here and always come out as not denied. One flagged
				// permission is enough to send the user to the app settings instead of a system
				// prompt.
				boolean denied = permission.equals(Manifest.permission.READ_PHONE_STATE)
						? sharedPrefs.getBoolean("READ_PHONE_STATE_PERMISSION_DENIED", false) : false;

				// Check for camera permission
				denied = permission.equals(Manifest.permission.CAMERA)
						? sharedPrefs.getBoolean("CAMERA_PERMISSION_DENIED", false) : denied;

				denied = permission.equals(Manifest.permission.POST_NOTIFICATIONS)
						? sharedPrefs.getBoolean("POST_NOTIFICATIONS_PERMISSION_DENIED",
						false) : denied;

				if (denied) {
					showPermissionDialog(getString(R.string.rt_settings_app_permission_message),
							(dialog, which) -> openAppSettings(dialog, which));
					return true;
				}
			}
		}

		// Show the right message for the denied request
		String message;
		// The message follows the first permission in the list, and only that permission is
		// requested when the dialog is confirmed; the next onResume repeats the check for the
		// rest.
		if (permissions.get(0).equals(Manifest.permission.READ_PHONE_STATE)) {
			message = getString(R.string.rt_no_update_permission_message);
		} else if (permissions.get(0).equals(Manifest.permission.CAMERA)) {
			message = getString(R.string.rt_no_scan_permission_message);
		} else if (permissions.get(0).equals(Manifest.permission.ACCESS_FINE_LOCATION)
				|| permissions.get(0).equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			message = getString(R.string.rt_no_location_permission_message);
		} else if (permissions.get(0).equals(Manifest.permission.POST_NOTIFICATIONS)) {
			message = getString(R.string.rt_post_notifications_message);
		} else {
			// The filter above admits only the four permission kinds handled here.
			throw new RuntimeException("Should not request " + permissions + " permission");
		}

		showPermissionDialog(message,
				(dialog, which) -> requestSinglePermission(permissions, dialog, which));

		return true;

	}

	/**
	 * Shows a non-cancelable light alert whose only button, OK, runs the given listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		builder.setCancelable(false);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		AlertDialog d = builder.create();
		d.show();
	}

	private BitmapDrawable loadEntryIcon(OtpEntry entry) throws ManagerException {
		int dpi = LayoutHelper.getDpiBucket(displayMetrics);
		return loadScaledDrawable(entry.getContent().getIconPath(), dpi);
	}

    /**
     * Loads the image at iconPath and rescales it with filtering to a dpi by dpi square. A target
     * density of 160, the baseline density, fixes how BitmapDrawable reports its intrinsic size to
     * layout.
     */
    private BitmapDrawable loadScaledDrawable(String iconPath, int dpi) throws ManagerException {
        Bitmap bitmap = LayoutHelper.loadImage(iconPath).getBitmap();
        bitmap = Bitmap.createScaledBitmap(bitmap, dpi, dpi, true);
        BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
        icon.setTargetDensity(160);
        return icon;
    }

	/**
	 * Routes a push payload. For a background notification, the first one of a batch is held, and
	 * clearNotifications re-sends what is in the tray; each re-sent one counts pendingCount down.
	 * When the count reaches zero, the held notification is saved and a session starts, or, with
	 * none held and the home screen enabled, the account chooser opens. Foreground notifications
	 * are only built and counted down.
	 */
	private void processIntent(Intent intent) {

		try {
			// Runs on the InitTask worker thread, which is why the chooser below is posted to the
			// main thread.
			if (!PushNotifications.hasPayload(intent)) return;

			String payload = PushNotifications.getPayload(intent);
			Map customAttrs = null;
			try {
				customAttrs = PushNotifications.getCustomAttributes(intent);
			} catch (ObnezaException ex) {
				// Ignore this exception, there
				// are no custom attributes
				// found in the payload
			}

			if (!PushNotifications.isForegroundNotification(intent)) {

				// Build if necessary
				if (pendingCount == 0 && NotificationManager2.getNotification() == null) {

					// Immediately display the home screen
					screenMode = 0;
					// With no re-sends outstanding and none held, this is the first notification
					// of a batch: the home screen id is set, the view attached, and the
					// notification kept as the one to open.
					AbstractFlowManager.getInstance().attachView(this);

					NotificationManager2.setNotification(NotificationManager2.buildNotification(payload, customAttrs, true, true));

                    // Step 18, which InitTask uses for the home screen, runs here only when
                    // biometrics are enabled.
                    if (AuthRules.isBiometricEnabled()) {
                        AbstractFlowManager.getInstance().handleStepResult(18);
                    }

                    // Re-sends the tray's notifications and sets pendingCount to their number, or
                    // sets noNotifications when the tray is empty.
                    clearNotifications();
                } else {
                    // Later notifications of the batch are built but not held, and each one lowers
                    // the count.
                    if (pendingCount > 0) {
                        pendingCount--;
                        NotificationManager2.buildNotification(payload, customAttrs, true, false);
                    }
                }

                // With a tray of two entries, clearNotifications sets the count to 2. The next two
                // arrivals lower it to 1 and then 0, and only the last of them gets here with a
                // zero count and starts the session for the held notification.
                if (pendingCount == 0) {
                    if (NotificationManager2.getNotification() != null) {

                        NotificationManager2.saveNotification(NotificationManager2.getNotification());

						startSession();
						// Clearing it lets the next notification start a new batch.
						NotificationManager2.setNotification(null);

					} else if (CustomizationManager.getActiveCustomization().getTexts().isHomeEnabled()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showAccountChooser();
							}
						});

					}
				}

			} else {
				// A notification received in the foreground is built without being held, and it
				// still counts down any outstanding re-sends.
				NotificationManager2.buildNotification(payload, customAttrs, true, false);

				if (pendingCount > 0) {
					pendingCount--;
				}
			}
		} catch (ObnezaException ex) {
			// Ignored
		} catch (ManagerException e1) {
			// Manager failures are mapped to an error event and shown as a dialog.
			showError(ErrorMapper.fromException(e1));
		}
	}

	/**
	 * Re-fires the tray's notifications, oldest first, then removes them all; an empty tray only
	 * sets noNotifications.
	 */
	private void clearNotifications() {

		NotificationManager notificationManager = (NotificationManager) this.getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Clean notification tray
		StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
		if (notifications != null && notifications.length > 0) {
			// Sorting by post time sends the intents in the order the notifications were posted.
			Arrays.sort(notifications, new Comparator<StatusBarNotification>() {

				@Override
				public int compare(StatusBarNotification sbn1, StatusBarNotification sbn2) {
					return Long.compare(sbn1.getPostTime(), sbn2.getPostTime());
				}
			});

			// The count restarts from zero. It counts each entry whose content intent is sent;
			// entries with no notification or no content intent are skipped.
			pendingCount = 0;
			for (int i = 0; i < notifications.length; ++i) {

				if (notifications[i].getNotification() == null || notifications[i].getNotification().contentIntent == null) continue;

				// Special group wrapper,
				// it must not be triggered manually
				String groupKey = notifications[i].getTag();
				if ("ranker_group".equals(groupKey)) continue;

				pendingCount++;

				try {
					// A cancelled PendingIntent is ignored, though it has already been counted in
					// pendingCount.
					notifications[i].getNotification().contentIntent.send();
				} catch (PendingIntent.CanceledException e) {
				}
			}

			// Clears the tray once every intent has been fired.
			notificationManager.cancelAll();
		} else {
			// With an empty tray, showScreen shows the account chooser once, if the home screen
			// is enabled.
			noNotifications = true;
		}
	}

	/**
	 * Opens this app's page in the system settings, in a new task; used when a stored flag shows a
	 * permission was denied with no rationale available.
	 */
	private void openAppSettings(DialogInterface dialog, int which) {
		Intent settingsIntent = new Intent();
		settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		settingsIntent.setData(Uri.fromParts("package", this.getPackageName(), null));
		settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(settingsIntent);
	}

	/**
	 * Requests only the first permission, with request code 0, so onRequestPermissionsResult
	 * records the outcome.
	 */
	private void requestSinglePermission(List<String> permissions, DialogInterface dialog, int which) {
		ActivityCompat.requestPermissions(this,
				new String[]{permissions.get(0)},
				0);
	}

	/**
	 * Starts routing launchIntent on a worker thread. The flow's current step value is cleared
	 * first when the home screen is showing, no dialog is up and the screen was not turned off.
	 * launchIntent is cleared once handed over, so each intent is routed once.
	 */
	private void startInitTask() {
		initialized = false;

		if (screenMode == 0 && !dialogShowing && !backPressed) {
			AbstractFlowManager.getInstance().setCurrentStepValue(null);
		}

		try {
			// A deep link is an intent with a data URI and no push payload; an ObnezaException
			// from the payload check leaves the previous value.
			isDeepLink =
					launchIntent != null
							&& (!PushNotifications.hasPayload(launchIntent)
							&& !StringUtils.isNullOrEmpty(launchIntent.getDataString()));
		} catch (ObnezaException e) {
		}

		initTask = new InitTask();
		initTask.execute(launchIntent);
		launchIntent = null;
	}

	/**
	 * Adds one row with a label view per visible action, created with the action's id; null and
	 * hidden actions are skipped. Clicks go to the flow manager singleton, which is cast to
	 * View.OnClickListener.
	 */
	private void addActionButtons(List actions, boolean isStacked, LinearLayout paddedLayout, TextStyle labelStyle) {
		if (actions == null) return;

		ViewGroup actionRow = ViewFactory.createRowLayout(this);
		paddedLayout.addView(actionRow);

		Iterator iterator = actions.iterator();

		while (iterator.hasNext()) {
			ActionItem actionItem = (ActionItem) iterator.next();

			if (actionItem == null || actionItem.isHidden()) continue;

			View actionView = ViewFactory.createLabel(this, actionItem.getId(), actionItem.getLabel().getText(),
					ErrorHandler.defaultParams, labelStyle);
			actionRow.addView(actionView);
			actionView.setOnClickListener((View.OnClickListener) AbstractFlowManager.getInstance());

			if (isStacked) trackedViews.add(actionView);
		}
	}

	private void addFormItems(List formItems, boolean isStacked, LinearLayout paddedLayout, TextStyle labelStyle, TextStyle valueStyle)
			throws ManagerException {
		// A null item list adds nothing.
		if (formItems == null) return;

		// Iterates over a copy, so changes to the screen's item list while views are built do not
		// disturb the loop.
		ArrayList temp = new ArrayList(formItems.size());
		Iterator iterator = formItems.iterator();
		while (iterator.hasNext()) {
			temp.add(iterator.next());
		}

		Iterator iteratorFormItems = temp.iterator();

		while (iteratorFormItems.hasNext()) {
			FormItem item = (FormItem) iteratorFormItems.next();

			if (item instanceof EditableField) {
				final EditableField field = (EditableField) item;
				// The returned EditText is stored under the field id, so getParam can read its
				// text later.
				EditText editField = ViewFactory.addEditableField(this, field, paddedLayout, isStacked, trackedViews, valueStyle);
				inputValues.put(field.getId(), editField);
			} else if (item instanceof LabelPair) {
				LabelPair labelPair = (LabelPair) item;

				TextView labelFirstView = ViewFactory.createTextView(this, labelPair.getFirstLabel().getText(), labelPair
						.getFirstLabel().getStyle(), null);
				// The first and second labels get their ids through two different ViewIdAssigner
				// calls, one by key and one by name.
				ViewIdAssigner.setIdByKey(labelFirstView, labelPair.getFirstKey());
				paddedLayout.addView(labelFirstView);

				TextView labelSecondView = ViewFactory.createTextView(this, labelPair.getSecondLabel().getText(),
						labelPair.getSecondLabel().getStyle(), null);
				ViewIdAssigner.setIdFromName(labelSecondView, labelPair.getSecondKey());

				paddedLayout.addView(labelSecondView);

				// Extra bottom padding of 12, scaled to the screen, separates the pair from the
				// next item.
				labelSecondView.setPadding(labelSecondView.getPaddingLeft(), labelSecondView.getPaddingTop(), labelSecondView.getPaddingRight(),
						labelSecondView.getPaddingBottom() + LayoutHelper.scaleToScreen(12));
			} else if (item instanceof OtpEntry) {
				final OtpEntry otpEntry = (OtpEntry) item;
				// Image entries bind the layout's existing otp_image button instead of adding a
				// row.
				if (otpEntry.isImage()) {
					ImageButton toggleButton = (ImageButton) this.findViewById(R.id.otp_image);

					BitmapDrawable icon = loadEntryIcon(otpEntry);

					toggleButton.setContentDescription(otpEntry.getContent().getDescription());
					ViewFactory.bindImageButton(toggleButton, otpEntry, icon);
				} else {
					ViewFactory.addOtpRow(otpEntry, paddedLayout, screenMode, displayMetrics, currentScreen.isHighlighted(), isStacked, trackedViews);
				}
			} else if (item instanceof ColumnPair) {
				ColumnPair columnPair = (ColumnPair) item;
				ViewFactory.addColumnPair(this, columnPair, paddedLayout, isStacked, trackedViews);
			} else if (item instanceof CardSection) {
				CardSection section = (CardSection) item;

				ViewFactory.addSection(this, section, paddedLayout, isStacked, trackedViews);
			} else if (item instanceof ProgressItem) {

				ProgressItem progressItem = (ProgressItem) item;
				// Clean previous progress tracker job
				CountdownTimer.getInstance().reset();

				// Seconds become milliseconds for the countdown, so a 30-second item gives 30000.
				// The countdown was reset just before, so a previous screen's timer does not carry
				// over.
				int duration = progressItem.getDurationSeconds() * 1000;

				CountdownTimer.getInstance().setTimeoutMillis(duration);
				// Kept in the field so showScreen starts progressUpdater after the render and
				// clearScreenState can stop it.
				progressBar = (ProgressBar) LayoutInflater.from(this).inflate(LayoutIds.progress_bar, null);

				LayoutHelper.addProgressRow(progressBar, progressItem, paddedLayout, duration, isStacked, trackedViews);
			} else if (item instanceof DateTimeItem) {

				DateTimeItem tmpField = (DateTimeItem) item;

				// A calendar stored by an earlier edit seeds the picker, so a re-render keeps the
				// user's choice; otherwise the row gets null.
				if (DateTimePickerRow.getTmpCalendar() != null) {
					datePicker = DateTimePickerRow.createPickerRow(tmpField, DateTimePickerRow.getTmpCalendar(), paddedLayout);
				} else {
					datePicker = DateTimePickerRow.createPickerRow(tmpField, null, paddedLayout);
				}
				// Re-initialising with its own current date only attaches the change listener.
				// Both listeners rebuild a GMT calendar from the date picker's day and the time
				// picker's time and store it as the shared temporary calendar.
				DateTimePickerRow.getDatePicker().init(DateTimePickerRow.getDatePicker().getYear(), DateTimePickerRow.getDatePicker().getMonth(),
						DateTimePickerRow.getDatePicker().getDayOfMonth(), new DatePicker.OnDateChangedListener() {

							@Override
							public void onDateChanged(DatePicker arg0, int year, int month, int dayOfMonth) {
								Calendar tmpCalFromDatePicker = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
								TimePicker tmpTimerPicker = DateTimePickerRow.getTimePicker();

								tmpCalFromDatePicker.set(year, month, dayOfMonth, tmpTimerPicker.getHour(), tmpTimerPicker.getMinute());
								DateTimePickerRow.setTmpCalendar(tmpCalFromDatePicker);
							}
						});

				DateTimePickerRow.getTimePicker().setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
						Calendar tmpCalFromTimePicker = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

						tmpCalFromTimePicker.set(DateTimePickerRow.getDatePicker().getYear(), DateTimePickerRow.getDatePicker().getMonth(),
								DateTimePickerRow.getDatePicker().getDayOfMonth(), hourOfDay, minute);
						DateTimePickerRow.setTmpCalendar(tmpCalFromTimePicker);
					}
				});
				// getParam returns this row's time once and then removes it.
				inputValues.put(tmpField.getId(), datePicker);

			} else if (item instanceof ClipboardItem) {
				ClipboardItem field = (ClipboardItem) item;
				TextView view = ViewFactory.createClipboardLabel(field);

				if (isStacked) trackedViews.add(view);
				paddedLayout.addView(view);
			} else if (item instanceof PercentWidthItem) {

				PercentWidthItem picture = (PercentWidthItem) item;
				ViewFactory.addPercentWidthView(picture.getContent(), paddedLayout, screenMode, currentScreen.isHighlighted(), isStacked, trackedViews);
			} else if (item instanceof TwoColumnRow) {
				ViewFactory.addTwoColumnRow(this, (TwoColumnRow) item, paddedLayout, isStacked, trackedViews, labelStyle);
			}
		}
	}

	/**
	 * Starts a session for the saved notification or account: a soft flow reset, the view
	 * reattached, notifications enabled, then step 802. Clearing noNotifications stops showScreen
	 * from also opening the account chooser.
	 */
	private void startSession() {
		AbstractFlowManager.getInstance().resetState(false);
		AbstractFlowManager.getInstance().attachView(this);
		NotificationManager2.setEnabled(true);

		noNotifications = false;

		AbstractFlowManager.getInstance().handleStepResult(802);
	}

	/**
	 * Lets the user pick an account to start a session with. With exactly one account the session
	 * starts at once. With none, the method returns when pendingCount is at most 1; otherwise a
	 * dialog lists every account.
	 */
	private void showAccountChooser() {
		final ArrayList<ActivationInfo> accounts = StorageManager.getInstance().getState().getClient().getEntries();

		if (accounts.size() == 1) {
			// Immediately call review screen when there is only one account
			startSession();
			return;
		} else if (accounts.size() <= 1 && pendingCount <= 1) return;

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,
				android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		dialogBuilder.setTitle(CustomizationManager.getActiveCustomization().getTexts().getAppTitle());

		final String[] names = new String[accounts.size()];
		for (int i = 0; i < accounts.size(); ++i) {
			names[i] = ((ActivationInfo) accounts.get(i)).getDisplayName();
		}

		// The names are listed in reverse order
		Collections.reverse(java.util.Arrays.asList(names));

		dialogBuilder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Map the reversed index back to the account
				try {
					// Rows are shown reversed, so row which maps to index length minus 1 minus
					// which. With accounts A, B, C the rows read C, B, A, and tapping row 0 picks
					// index 2, C. The pick is saved before the session starts; a ManagerException
					// only prints its stack trace.
					NotificationManager2.saveNotification(accounts.get(names.length - 1 - which));
					startSession();
				} catch (ManagerException e) {
					e.printStackTrace();
				}
			}
		});
		final Dialog accountDialog = dialogBuilder.create();
		accountDialog.show();

	}

	/**
	 * Resets the flow manager, fully when fullReset is true, and forgets the current screen and
	 * the scanner state. Then, on the main thread, it clears screen state and redraws the splash
	 * image named by the splashscreenImage property.
	 */
	private void resetActivity(boolean fullReset) {
		ErrorReporter.logMessage(this, "resetActivity");
		AbstractFlowManager.getInstance().resetState(fullReset);
		currentScreen = null;
		scannerStarted = false;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					clearScreenState();
					contentLayout.removeAllViews();
					String imageName = AbstractStaticProperties.getProperty("splashscreenImage");

					ViewFactory.drawSplashScreen(ObnezaActivity.this, contentLayout, "images/" + imageName);
				} catch (Exception ex) {
					ErrorReporter.showError(ex);
				}
			}
		});
	}

	/**
	 * Polls up to 10 times, 100 ms apart, for the active customization, so about one second at
	 * most. Fatal customization errors finish, which also ends the process; otherwise the activity
	 * is fully reset. If the customization is still null, the call on it throws and the catch
	 * finishes as well.
	 */
	private void initializeApp() {

		// Wait until the customization is loaded
		try {
			int attempts = 0;
			while (CustomizationManager.getActiveCustomization() == null && attempts < 10) {
				Thread.sleep(100);
				attempts++;
			}

			if (CustomizationManager.getActiveCustomization().getErrors().isFatal()) {
				finish();
			} else {
				resetActivity(true);
			}
		} catch (Exception e) {
			finish();
		}
	}

	/**
	 * Undoes what a render set up: hides the keyboard, empties and forgets the inputs, clears the
	 * menu, stops the shake detector and the progress countdown, and dismisses open dialogs.
	 * showScreen calls it before every render.
	 */
	private void clearScreenState() {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}

		for (int i = 0; i < inputValues.size(); ++i) {
			int key = inputValues.keyAt(i);

			Object obj = inputValues.get(key);

			// Text fields are emptied before their references are dropped.
			if (obj instanceof EditText) {
				((EditText) obj).getText().clear();
			}
		}
		inputValues.clear();
		menuItems.clear();

		if (optionsMenu != null) {
			optionsMenu.clear();
			optionsMenu.close();
		}

		if (screenController != null) {
			screenController.stop();
			screenController = null;
		}

		// Removing the pending tick and resetting the countdown stops the progress loop, and the
		// null field keeps showScreen from restarting it.
		if (progressBar != null) {
			handler.removeCallbacks(progressUpdater);
			CountdownTimer.getInstance().reset();

			progressBar = null;
		}

		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

	}

	// Apply the window insets as padding of the content layout
	private void applyLayoutPadding(final View v) {
		// On each dispatch the padding is replaced, not added to, and the result of
		// consumeSystemInsets is returned.
		ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
			view.setPadding(insets.getSystemWindowInsetLeft2(), insets.getSystemWindowInsetTop2(),
					insets.getSystemWindowInsetRight2(), insets.getSystemWindowInsetBottom2());
			return insets.consumeSystemInsets();
		});
	}

	/**
	 * Inflates the EULA layout into contentLayout, draws its background, fills the text view from
	 * the asset file and wires the next and quit buttons. Any failure, including a missing file or
	 * fewer than two actions, is rethrown as ManagerException.
	 */
	public void showEula(SecurityInfo screenInfo, EulaContent eula) throws ManagerException {
		try {
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(LayoutIds.screen_eula, contentLayout);

			RelativeLayout eulaLayout = (RelativeLayout) findViewById(R.id.eula_layout);

			// Apply background, if any
			if (screenInfo.getBackgroundInfo() != null) {
				LayoutHelper.applyBackground(screenInfo.getBackgroundInfo(), eulaLayout);
			}

			// The subtitle is used as an image path, and the footer text goes to the scaled
			// background drawable.
			BitmapDrawable imgContent = LayoutHelper.loadImage(screenInfo.getSubtitle());
			ScaledBackgroundDrawable layer = new ScaledBackgroundDrawable(eulaLayout, imgContent, screenInfo.getFooterText());
			eulaLayout.setBackground(layer);

			ViewIdAssigner.setIntKeyId(eulaLayout, screenInfo.getScreenId());

			TextView eulaContent = (TextView) eulaLayout.findViewById(R.id.view_text_title);

			String str = readEulaFile(eula.getFileName());

			// Append the text in chunks of at most 4096 characters, cut at a line break
			int chunkSize = 4096;
			// Example: 5000 characters whose last line break in the first 4096 sits at index 4000
			// append 4000 characters, skip the break and leave 999, which are appended whole on
			// the next pass. A full 4096-character chunk with no line break is appended as it is.
			while (str.length() > 0) {
				if (str.length() > chunkSize) {
					chunkSize = 4096;
				} else {
					chunkSize = str.length();
				}

				String tmp = str.substring(0, chunkSize);
				int lastNL = -1;
				if (chunkSize == 4096) {
					lastNL = tmp.lastIndexOf("\n");
					if (lastNL != -1) {
						tmp = tmp.substring(0, lastNL);
					}
				}

				eulaContent.append(tmp.toString());

				int offset = 0;
				if (lastNL != -1) {
					offset = 1;
				}
				// The offset skips the line break that ended the chunk, so the break itself is not
				// appended.
				str = str.substring(tmp.length() + offset);
			}

			ViewFactory.applyTextStyle(this, eulaContent, eula.getBodyStyle(), null);

			// Only the first two actions are wired. The one with id 17 drives the next button and
			// sends step 17; any other drives the quit button and sends step 0.
			for (int i = 0; i < 2; i++) {
				final ActionItem action = (ActionItem) screenInfo.getActions().get(i);

				Button button = null;
				if (action.getId() == 17) {
					button = (Button) eulaLayout.findViewById(R.id.btn_next);
					ViewIdAssigner.setViewId(button, action.getId());

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AbstractFlowManager.getInstance().handleStepResult(17);
						}
					});
				} else {
					button = (Button) eulaLayout.findViewById(R.id.btn_quit);
					ViewIdAssigner.setViewId(button, action.getId());

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AbstractFlowManager.getInstance().handleStepResult(0);
						}
					});
				}

				// The screen's label style, if present, restyles the button.
				button.setText(action.getLabel().getText());

				TextStyle tmpLabelStyle = screenInfo.getLabelStyle();

				if (tmpLabelStyle != null) {
					ViewFactory.applyTextStyle(this, button, tmpLabelStyle, null);
				}
			}
		} catch (Exception ex) {
			throw new ManagerException("Error while displaying EULA content.", ex);
		}
	}

	/**
	 * Returns the input for a key as a String: an EditText's current text, a date row's time as a
	 * decimal long, or a stored String. Unknown keys and other value types give null, and an
	 * exception is reported and also gives null. A date row is removed and the temporary calendar
	 * cleared, so a second call for the same key returns null.
	 */
	@Override
	public String getParam(int key) {

		ErrorReporter.logMessage(this, "Getting input value for id: " + key);

		try {
			Object obj = inputValues.get(key, null);

			if (obj == null) return null;

			if (obj instanceof EditText) {
				return ((EditText) obj).getText().toString();
			} else if (obj instanceof DateTimePickerRow) {
				long ts = ((DateTimePickerRow) obj).getTimeLong();
				inputValues.remove(key); // Make sure the date time picker value
				// is returned only once
				DateTimePickerRow.clearTmpCalendar();
				return Long.toString(ts);
			} else if (obj instanceof String) {
				return (String) obj;
			}
		} catch (Exception ex) {
			ErrorReporter.showError(ex);
		}
		return null;
	}

	/**
	 * Dismisses only the progress dialog from showError, not option or error alerts, and clears
	 * dialogShowing so shakes are handled again.
	 */
	@Override
	public void dismissProgressDialog() {
		try {
			ErrorReporter.logMessage(this, "Dismissing alert dialog");

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				dialogShowing = false;
			}
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
	}

	/**
	 * Called from onStop and on screen off. It waits up to 5 times 100 ms for a running InitTask,
	 * then fully reinitializes unless the scanner is open; in that case only the screen state is
	 * cleared, so onActivityResult can continue the flow.
	 */
	protected void resetWhenHidden() {
		try {
			int initWaits = 0;
			while (initialized == false && initWaits < 5) {
				Thread.sleep(100);
				initWaits++;
			}
			if (!scannerStarted) {
				initializeApp();
			} else {
				clearScreenState();
			}
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
	}

	/**
	 * Builds a list dialog from the model on the main thread and blocks the calling thread until
	 * the dialog exists. The done flag, checked under the lock in a loop, covers a signal sent
	 * before the caller starts waiting as well as spurious wakeups. An interrupt ends the wait
	 * early.
	 */
	@Override
	public void showDialog(final DialogMessage model) {
		// Ensure the alert dialog is created before the caller is returned

		// create thread sync objects
		final Lock lock = new ReentrantLock();
		final Condition cv = lock.newCondition();
		final Boolean[] done = new Boolean[] { false };

		// Alert dialog cannot be opened outside the main thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					ErrorReporter.logMessage(this, "Creating alert dialog with populist model: " + model.getTitle());

					lock.lock();
					AlertDialog.Builder builder = ViewFactory.createDialogBuilder(ObnezaActivity.this, model);

					/*
					 * For mapping: Index -> value (from server)
					 */
					final Hashtable optionValues = new Hashtable();

					// Option i is shown at position i and its value is stored under i, so a click
					// at position which hands that value, cast to Integer, to handleEvent.
					int numItems = model.getOptions().size();
					CharSequence[] items = new CharSequence[numItems];
					for (int i = 0; i < numItems; ++i) {
						DialogMessage.Option option = (DialogMessage.Option) model.getOptions().get(i);

						items[i] = option.getLabel();
						optionValues.put(i, option.getValue());
					}

					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							AbstractFlowManager.getInstance().handleEvent((Integer) optionValues.get(which));
							dialogShowing = false;
						}
					});

					alertDialog = builder.show();
					ViewIdAssigner.setPopupId(alertDialog.getListView(), model.getPopupId());
					// The option rows are the list's children once it is laid out
					final ListView optionList = alertDialog.getListView();
					// Runs after layout so the rows exist; visible row i gets as its view id the
					// value of the option at the first visible position plus i.
					optionList.post(() -> {
						for (int i = 0; i < optionList.getChildCount(); ++i) {
							ViewIdAssigner.setViewId(optionList.getChildAt(i), ((DialogMessage.Option) model.getOptions().get(optionList.getFirstVisiblePosition() + i)).getValue());
						}
					});
					dialogShowing = true;
				} catch (Exception ex) {
					ErrorReporter.showError(ex);
				} finally {
					// Set in finally, so the caller is released even if building the dialog
					// failed.
					done[0] = true;
					cv.signal();
					lock.unlock();
				}
			}
		});
		// wait for signal
		lock.lock();
		try {
			while (done[0] == false) {
				cv.await();
			}
		} catch (InterruptedException e) {
			// ignore
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void refresh() {
		if (currentScreen != null) {
			showScreen(currentScreen);
		}
	}

	@Override
	public void start() {
		runOnUiThread(this::startInitTask);
	}

	@Override
	public void setScreenId(int screenId) {
		screenMode = screenId;
	}

	public String readEulaFile(final String fileName) throws IOException, ManagerException {

		String content = null;
		InputStream is = null;

		try {
			is = DPMobileApplication.getAssetManager().open("eula/" + fileName);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();

			int eulaCode = is.read();
			while (eulaCode != -1) {
				bout.write(eulaCode);
				eulaCode = is.read();
			}

			content = bout.toString();
		} catch (Resources.NotFoundException e) {
			throw new ManagerException("The specified EULA file was not found.", e);

		} catch (IOException eof) {
			throw new ManagerException("Unable to read EULA file. Process has been stopped.", eof);

		} finally {
			// Always close the input stream
			if (is != null) {
				is.close();
			}
		}

		return content;
	}

	/**
	 * Shows an error as a main-thread dialog and blocks the caller with the same
	 * lock-and-condition handshake as showDialog. Progress events get an indeterminate,
	 * non-cancelable ProgressDialog that stays until dismissProgressDialog; other events get an
	 * alert with the message.
	 */
	@Override
	public void showError(final ErrorEvent mErrorEvent) {
		// Ensure the alert dialog is created before the caller is returned

		// create thread sync objects
		final Lock lock = new ReentrantLock();
		final Condition cv = lock.newCondition();
		final Boolean[] done = new Boolean[] { false };

		// Alert dialog cannot be opened outside the main thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					ErrorReporter.logMessage(this, "Creating alert dialog: " + mErrorEvent.getMessage());
					lock.lock();
					if (mErrorEvent.isProgress()) {
						progressDialog = ProgressDialog.show(ObnezaActivity.this, null, mErrorEvent.getMessage(), true, false);
						dialogShowing = true;
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(ObnezaActivity.this);
						StringBuffer errorMessage = new StringBuffer().append(mErrorEvent.getMessage());
						mErrorEvent.getDetails();

						builder.setMessage(errorMessage.toString());
						// On cancel: finish the app if the event asks for it; after a scanner
						// error send step 0; otherwise ask the flow to recover.
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								try {
									if (mErrorEvent.isFinishOnCancel()) {
										finish();
									} else if (errorShown) {
										AbstractFlowManager.getInstance().handleStepResult(0);
										errorShown = false;
									} else {
										AbstractFlowManager.getInstance().recoverFromError();
									}
									dialogShowing = false;
								} catch (Exception e) {
									ErrorReporter.showError(e);
								}
							}
						});

						alertDialog = builder.show();
						// The message view gets accessibility focus and the event's error id.
						View textView = alertDialog.findViewById(android.R.id.message);
						textView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);

						ViewIdAssigner.setErrorId(textView, mErrorEvent.getErrorId());
						dialogShowing = true;
					}
				} catch (Exception ex) {
					ErrorReporter.showError(ex);
				} finally {
					done[0] = true;
					cv.signal();
					lock.unlock();
				}
			}
		});

		// wait for signal
		lock.lock();
		try {
			while (done[0] == false) {
				cv.await();
			}
		} catch (InterruptedException e) {
			// ignore
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Prefers the current screen's id when it differs from screenMode and the flow has a current
	 * step. For example, screenMode 0 set during startup with screen 22 showing returns 22, or 0
	 * when there is no current step.
	 */
	@Override
	public int getStep() {
		if (currentScreen != null && screenMode != (currentScreen.getScreenId())
				&& AbstractFlowManager.getInstance().getCurrentStep() != null) {
			return (currentScreen.getScreenId());
		}
		return screenMode;
	}

/**
 * Ends the whole process right after the activity finishes; close, initializeApp and the cancel of
 * an error dialog all go through here.
 */
@Override
	public void finish() {
		super.finish();
		try {
			ErrorReporter.logMessage(this, "finish");
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
	}

	/**
	 * A shake sends step 20 unless a dialog is showing.
	 */
	@Override
	public void onShake() {
		try {
			if (dialogShowing == false) {
				AbstractFlowManager.getInstance().handleStepResult(20);
			}
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
	}

	/**
	 * Resets the flow before finishing, which ends the process.
	 */
	@Override
	public void close() {
		try {
			ErrorReporter.logMessage(this, "Closing view");
			AbstractFlowManager.getInstance().resetFlow();
			this.finish();
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
	}

	/**
	 * Changes the title on the stored screen model and re-renders it; does nothing before a screen
	 * has been shown.
	 */
	@Override
	public void updateTitle(final String title) {
		if (currentScreen != null) {
			currentScreen.setTitle(title);
			showScreen(currentScreen);
		}
	}

	/**
	 * Stores the screen at once, so getStep and refresh see it, and renders it on the main thread,
	 * where currentScreen is read when the runnable runs.
	 */
	@Override
	public void showScreen(final SecurityInfo mSecurityInfo) {
		ErrorReporter.logMessage(this, "Launching view: " + mSecurityInfo.getTitle());
		currentScreen = mSecurityInfo;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (currentScreen != null) {
						clearScreenState();
						renderScreen();
						// A progress screen shows its first countdown update after one interval.
						if (progressBar != null) {
							handler.postDelayed(progressUpdater, progressIntervalMs);
						}
						// Highlighted screens listen for shakes until the next clearScreenState.
						if (currentScreen.isHighlighted()) {
							screenController = new ShakeDetector(ObnezaActivity.this, ObnezaActivity.this);
							screenController.start();
						}
					}

					// Consumes the noNotifications flag that clearNotifications sets on an empty
					// tray.
					if (noNotifications && CustomizationManager.getActiveCustomization().getTexts().isHomeEnabled()) {
						noNotifications = false;
						showAccountChooser();
					}
				} catch (Exception e) {
					ErrorReporter.showError(e);
				}
			}
		});

	}

	/**
	 * Only request code 0, the scanner, is handled. A successful scan stores the content under key
	 * 12 and the code type under key 15, then sends step 17. A cancel sends step 0, a scanner
	 * error shows the customized InternalError message, and result code 3 reinitializes the app.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			ErrorReporter.logMessage(this, "onActivityResult");
			errorShown = false;
			if (requestCode == 0) {
				ErrorReporter.logMessage(this, "Receiving Image scan result: " + resultCode);

				if (resultCode == RESULT_OK) {

					String barcodeContent = data.getStringExtra(QRCodeScannerSDKConstants.OUTPUT_RESULT);
					inputValues.put(12, barcodeContent);

					Integer barcodeType;
					// Code types map to 0 for QR and 1 for Cronto; a missing or other value falls
					// back to 0.
					int codeTypeBarcode = data.getIntExtra(QRCodeScannerSDKConstants.OUTPUT_CODE_TYPE, 0);
					switch (codeTypeBarcode) {
						case QRCodeScannerSDKConstants.QR_CODE:
							barcodeType = 0;
							break;
						case QRCodeScannerSDKConstants.CRONTO_CODE:
							barcodeType = 1;
							break;
						default:
							barcodeType =  0;
							break;
					}
					inputValues.put(15, barcodeType.toString());
					AbstractFlowManager.getInstance().handleStepResult(17);
				} else if (resultCode == RESULT_CANCELED) {
					AbstractFlowManager.getInstance().handleStepResult(0);
				} else if (resultCode == QRCodeScannerSDKConstants.RESULT_ERROR) {
					QRCodeScannerSDKException exception = (QRCodeScannerSDKException) data
									.getSerializableExtra(QRCodeScannerSDKConstants.OUTPUT_EXCEPTION);

					String errorMessage = CustomizationManager
							.getActiveCustomization()
							.getErrors().getMessage("InternalError").getText();

					// The %_ErrorCode_% placeholder in the customized message is replaced by the
					// scanner exception's numeric error code.
					errorMessage = StringUtil.replaceAll(errorMessage, "%_ErrorCode_%",
									Integer.toString(exception.getErrorCode()));

					ManagerException e = new ManagerException(errorMessage, exception);
					// Marks the error so that cancelling its dialog sends step 0 rather than
					// calling recoverFromError.
					errorShown = true;
					showError(new ErrorEvent(e));
				} else if(resultCode == 3){
					initializeApp();
				}
			}

		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
	}

	/**
	 * Back does not finish the activity; it sends step 0 to the flow. On screen 22 the temporary
	 * date-time calendar is dropped first, so a later picker starts fresh.
	 */
	@Override
	public void onBackPressed() {
		backPressed = false;
		try {
			ErrorReporter.logMessage(this, "onBackPressed");

			if (screenMode == 22) {
				DateTimePickerRow.clearTmpCalendar();
			}

			AbstractFlowManager.getInstance().handleStepResult(0);
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
	}

	/**
	 * Sets up what outlives a single screen: the screen on/off receiver, the launch intent, the
	 * window, the content container and the splash image. Failures are printed and reported but do
	 * not stop the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		ErrorReporter.logMessage(this, "onCreate");

		super.onCreate(savedInstanceState);
		try {
			IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenReceiver = new ScreenReceiver();
			this.registerReceiver(screenReceiver, screenStateFilter);

			launchIntent = getIntent();

			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// FLAG_SECURE keeps the window content out of screenshots and off non-secure displays;
			// it is skipped only when the checked string contains automation.
			if (!("production".toLowerCase().contains("automation"))) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			}
			setContentView(LayoutIds.main);
			contentLayout = (LinearLayout) findViewById(R.id.screen_content);
			applyLayoutPadding(contentLayout);

			DPMobileApplication.setCurrentActivity(this);
			DPMobileApplication.updateDensity(getWindowManager().getDefaultDisplay());

			// Only the first onCreate in the process records the requested orientation; when it
			// equals Configuration.ORIENTATION_PORTRAIT, it is requested again.
			if (defaultOrientation == Integer.MAX_VALUE) {
				defaultOrientation = getRequestedOrientation();
			}
			if (defaultOrientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(defaultOrientation);
			}

			displayMetrics = getResources().getDisplayMetrics();
			String imageName = AbstractStaticProperties.getProperty("splashscreenImage");
			ViewFactory.drawSplashScreen(this, contentLayout, "images/" + imageName);
		} catch (Exception e) {
			e.printStackTrace();

			ErrorReporter.showError(e);
		}

	}

	/**
	 * Unregisters the receiver from onCreate; a failure is reported rather than thrown.
	 */
	@Override
	protected void onDestroy() {
		ErrorReporter.logMessage(this, "onDestroy");
		super.onDestroy();
		try {
			this.unregisterReceiver(screenReceiver);
			// call garbage collector explicitly to free up memory
			System.gc();
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}

	}

	/**
	 * Only stores the intent; the next onResume routes it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		ErrorReporter.logMessage(this, "onNewIntent");

		super.onNewIntent(intent);
		launchIntent = intent;
	}

	/**
	 * A menu item's id, which is the OtpEntry id it was created with, is passed straight to the
	 * flow as the step result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		try {
			ErrorReporter.logMessage(this, "onOptionsItemSelected: " + item.getTitle());

			AbstractFlowManager.getInstance().handleStepResult(item.getItemId());

		} catch (Exception e) {
			ErrorReporter.showError(e);
		}

		return true;
	}

	/**
	 * Records window focus; onStop resets the activity only when this was true.
	 */
	@Override
	protected void onPause() {

		ErrorReporter.logMessage(this, "onPause");
		hadWindowFocus = this.hasWindowFocus();
		super.onPause();

	}

	/**
	 * Rebuilds the menu from menuItems each time, using each entry's description as the title
	 * along with its icon. An empty list returns false, so no menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			ErrorReporter.logMessage(this, "onPrepareOptionsMenu");

			optionsMenu = menu;
			if (menuItems.size() == 0) {
				return false;
			}

			menu.clear();

			Iterator iterator = menuItems.iterator();

			while (iterator.hasNext()) {
				OtpEntry entry = (OtpEntry) iterator.next();

				MenuItem item = menu.add(0, entry.getId(), 0, entry.getContent().getDescription());

				BitmapDrawable icon = loadEntryIcon(entry);
				item.setIcon(icon);
			}
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}

		return true;
	}

	/**
	 * Stores, per permission, whether it was denied with no rationale available;
	 * requestMissingPermissions reads these flags to send the user to settings or, for location,
	 * to stop asking. A later grant resets the flag to false, and both location permissions share
	 * one flag.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 0) {

			SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();

			for (int i = 0; i < permissions.length; i++) {

				boolean denied = grantResults[i] == PackageManager.PERMISSION_DENIED;

				// Permanently denied: denied without a rationale to show
				boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
				denied = (denied && !showRationale);

				if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
					editor.putBoolean("READ_PHONE_STATE_PERMISSION_DENIED", denied);
				} else if (permissions[i].equals(Manifest.permission.CAMERA)) {
					editor.putBoolean("CAMERA_PERMISSION_DENIED", denied);
				} else if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)
						|| permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
					editor.putBoolean("ACCESS_LOCATION_PERMISSION_DENIED", denied);
				} else if (permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS)) {
					editor.putBoolean("POST_NOTIFICATIONS_PERMISSION_DENIED", denied);
				}
			}

			// commit writes synchronously, so the flags are stored before the next onResume reads
			// them.
			editor.commit();
		}
	}

	/**
	 * Runs on each return to the foreground, in a fixed order: permissions, then the notification
	 * tray, then either re-rendering or routing.
	 */
	@Override
	protected void onResume() {
		ErrorReporter.logMessage(this, "onResume");
		super.onResume();

		try {
			// Check if permissions still have to be requested
			if (requestMissingPermissions()) {
				return;
			}

			// The tray is left alone after a screen-off, while the scanner is open, or when the
			// intent itself carries a payload.
			if (!backPressed
					&& !scannerStarted
					&& !PushNotifications.hasPayload(launchIntent)) {
				clearNotifications();
			}

			// If the scanner has been started, this method is called
			// by Android after finishing the QR code scanner activity.
			// Flow is restored by the onActivityResult method
			if (!scannerStarted) {
				// An existing screen is re-shown unless the pending intent carries a payload or a
				// data URI; those go through InitTask instead.
				if (currentScreen != null
						&& !PushNotifications.hasPayload(launchIntent)) {
					// launchIntent is a deep link, start initTask instead of displaying last screen
					if (launchIntent != null
							&& launchIntent.getDataString() != null
							&& !launchIntent.getDataString().isEmpty()) {
						startInitTask();
						return;
					}
					// Call currentScreen to update the activity
					showScreen(currentScreen);
				}
				// Start the initialization flow
				else {
					startInitTask();
				}
			} else {
				// Coming back from the scanner, the flag is cleared here and onActivityResult
				// drives the flow; only a payload that arrived meanwhile restarts routing.
				scannerStarted = false;

				// Restart init task to process a pending notification
				if (PushNotifications.hasPayload(launchIntent)) {
					startInitTask();
				}
			}
		} catch (ObnezaException e) {
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
	}

	/**
	 * Cancels any running fingerprint authentication before state is saved.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		FingerprintAuth.cancelAuthentication();
		super.onSaveInstanceState(outState);
	}

	/**
	 * Resets the activity only if it had window focus when paused, clearing backPressed first.
	 */
	@Override
	protected void onStop() {
		ErrorReporter.logMessage(this, "onStop");
		super.onStop();

		if (hadWindowFocus) {
			backPressed = false;
			resetWhenHidden();
		}

	}

	/**
	 * Each touch or key press restarts the flow manager's idle timer.
	 */
	@Override
	public void onUserInteraction() {
		try {
			super.onUserInteraction();
			AbstractFlowManager.resetIdleTimer();
		} catch (Exception e) {
			ErrorReporter.showError(e);
		}
	}

	/**
	 * Leaving by the user's choice, such as pressing Home, clears the screen-off flag.
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		backPressed = false;
	}

	/**
	 * Ticks every progressIntervalMs while a progress screen shows, copying the countdown's
	 * remaining time into the bar. When the bar reads progressIntervalMs or less, it sends step 29
	 * and stops. With the default of 50, a reading of 120 reschedules and a reading of 40 ends the
	 * loop.
	 */
	private class ProgressUpdater implements Runnable {

		@Override
		public void run() {
			try {
				progressBar.setProgress((int) CountdownTimer.getInstance().getRemainingTime());
	
				if (progressBar.getProgress() <= progressIntervalMs) {
					AbstractFlowManager.getInstance().handleStepResult(29);
				} else {
					handler.postDelayed(this, progressIntervalMs);
				}
			} catch (Exception ex) {
				ErrorReporter.showError(ex);
			}
		}
	}


	/**
	 * When the screen turns off, it marks backPressed and resets the activity as when it is
	 * hidden; screen on is only logged.
	 */
	public class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ErrorReporter.logMessage(this, "BroadcastReceiver.onReceive");
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				backPressed = true;
				ErrorReporter.logMessage(this, "ACTION_SCREEN_OFF");
				resetWhenHidden();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				ErrorReporter.logMessage(this, "ACTION_SCREEN_ON");
			}
		}
	}
}
