/*
 * Android Application subclass that, on creation, stores the asset manager and installs a fixed
 * chain of support, credential and transport components. Static fields then expose the current
 * activity, the assets and the screen density to other code. The device identifier getters read
 * through the current activity, so setCurrentActivity must first be called with a live activity.
 * Any exception during start-up stops the remaining installs, and the exception is printed and
 * passed to ErrorReporter.
 */
package com.cyvevex.obneza.mobile.android.core;

import app.support.ErrorReporter;
import app.support.StaticPropertiesLoader;

import app.credentials.CredentialManager;
import app.credentials.LegacyMigrationManager;
import app.credentials.PinFallbackManager;
import app.credentials.SecureStorageManager;
import app.credentials.DeviceCheckProvider;
import app.credentials.DeviceIdProvider;
import app.credentials.HttpTransport;
import app.credentials.PlatformSettings;
import app.credentials.ProfileRepository;
import app.credentials.RetryingPoller;
import app.credentials.OsInfoProvider;
import app.credentials.ActionController;

import app.obneza.AbstractStaticProperties;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.res.AssetManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.cyvevex.dp4mobile.common.managers.ContextDataManager;

/**
 * Application holding static references to the asset manager, the current activity and the
 * screen density; initializes the managers when it is created.
 */
public class DPMobileApplication extends Application {

	private static Activity currentActivity;
	/**
	 * Stays -1 until updateDensity runs, so callers can tell an unset density from a real one.
	 */
	private static int densityDpi = -1;

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	private static AssetManager assetManager;

	public static AssetManager getAssetManager() {
		return assetManager;
	}

	public static int getDensityDpi() {
		return densityDpi;
	}

	/**
	 * Each call overwrites the stored density with the value from the given display's metrics.
	 */
	public static void updateDensity(Display display) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		densityDpi = displayMetrics.densityDpi;
	}

	/**
	 * Returns the Android identifier of the device, read through the current activity.
	 */
	public static String getAndroidId() {
		// Throws NullPointerException when no current activity has been set.
		final ContentResolver contentResolver = getCurrentActivity()
				.getContentResolver();
		final String androidID = android.provider.Settings.Secure.getString(
				contentResolver, android.provider.Settings.Secure.ANDROID_ID);
		return androidID;
	}

	/**
	 * Returns the telephony device identifier, read through the current activity.
	 */
	public static String getDeviceId2() {
		// Like getAndroidId, this dereferences the current activity and fails the same way when it
		// is null.
		final TelephonyManager telephonyManager = (TelephonyManager) DPMobileApplication
				.getCurrentActivity().getSystemService(
						DPMobileApplication.TELEPHONY_SERVICE);
		final String deviceId = telephonyManager.getDeviceId();
		return deviceId;
	}

	public static void setCurrentActivity(Activity currentActivity) {
		DPMobileApplication.currentActivity = currentActivity;
		// A pending error is shown only once a non-null activity is present; passing null just
		// clears the reference.
		if (currentActivity != null) {
			ErrorReporter.showPendingError();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			assetManager = getAssets();
			StaticPropertiesLoader.install();
			// Properties are loaded right after the loader is installed and before every later
			// install.
			AbstractStaticProperties.getInstance().loadProperties();
			DeviceIdProvider.install();
			ContextDataManager.initialize();
			SecureStorageManager.install(this);
			LegacyMigrationManager.install(this);
            HttpTransport.install();
            ActionController.install();
            PlatformSettings.install();
            DeviceCheckProvider.install(this);
		    OsInfoProvider.install();
		    ProfileRepository.install();
		    CredentialManager.install(this);
			PinFallbackManager.install();
			RetryingPoller.install(this);
		} catch (Exception e) {
			// Reaching here means every install after the failing one was skipped.
			e.printStackTrace();
			ErrorReporter.showError(e.fillInStackTrace());
		}
	}
}
