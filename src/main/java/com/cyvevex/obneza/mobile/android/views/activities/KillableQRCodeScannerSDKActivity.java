package com.cyvevex.obneza.mobile.android.views.activities;

import com.cyvevex.obneza.sdk.utils.qrcodescanner.QRCodeScannerSDKActivity;

/**
 * The scanner as ObnezaActivity starts it: once hidden (home key, screen off) it ends with result
 * 3, on which ObnezaActivity starts the app over instead of waiting for a scan.
 */
@SuppressWarnings("deprecation")
public class KillableQRCodeScannerSDKActivity extends QRCodeScannerSDKActivity {

    @Override
    protected void onStop() {
        super.onStop();
        if (!isFinishing() && !isChangingConfigurations()) {
            setResult(3);
            finish();
        }
    }
}
