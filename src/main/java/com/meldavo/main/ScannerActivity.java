/*
 * Hosts a camera preview that decodes a QR code and returns its text to the caller. The result
 * handler and the camera are attached in onResume and the camera is released in onPause, so
 * scanning runs only while the screen is in front. The first decoded result ends the activity.
 */
package com.meldavo.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Full-screen QR code scanner. The decoded text is returned to the caller with RESULT_OK under
 * the extra "scanner_result_key".
 */
public class ScannerActivity extends Activity implements ZXingScannerView.ResultHandler {

    public static final String SCANNER_RESULT_KEY = "scanner_result_key";

    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is attached again on every resume, before the camera starts.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        setResult(RESULT_OK, new Intent().putExtra(SCANNER_RESULT_KEY, result.getText()));
        finish();
    }
}
