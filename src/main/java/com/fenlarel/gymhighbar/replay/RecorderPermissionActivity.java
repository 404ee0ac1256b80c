/*
 * Runs a short-lived activity that collects the permissions a recording needs before handing off
 * to RecorderService. On Android 9 and below it first asks for external-storage write access
 * (request 7202). It then asks for screen-capture consent (request 7201). A granted capture result
 * is forwarded to the service as ACTION_START, and any refusal is reported to Unity through
 * RecorderBridge.send.
 */
package com.fenlarel.gymhighbar.replay;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

public final class RecorderPermissionActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The storage check applies only up to P. That matches RecorderService, which writes by
        // file path below Q and through MediaStore from Q on.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 7202);
            // The activity stays open here, and the flow resumes in onRequestPermissionsResult.
            return;
        }

        requestCapture();
    }

    public final void requestCapture() {
        MediaProjectionManager projectionManager = (MediaProjectionManager)
                getSystemService(MEDIA_PROJECTION_SERVICE);
        // The 7201 code is matched in onActivityResult to pick up the user's answer.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 7201);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, which arrives when the dialog is cancelled, counts as a
        // refusal.
        if (requestCode == 7202 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestCapture();
        } else if (requestCode == 7202) {
            RecorderBridge.send("OnNativeRecordingFailed", "Storage permission was not granted.");
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7201 && resultCode == RESULT_OK && data != null) {
            Intent serviceIntent = new Intent(this, RecorderService.class);
            serviceIntent.setAction(RecorderService.ACTION_START);
            // The result code and consent Intent go under the keys RecorderService reads to build
            // its MediaProjection.
            serviceIntent.putExtra("resultCode", resultCode);
            serviceIntent.putExtra("resultData", data);
            // From O on the service must be started as a foreground service, and startRecording
            // calls startForeground right away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } else {
            RecorderBridge.send("OnNativeRecordingFailed", "Screen-recording permission was not granted.");
        }
        // The activity finishes on every path, whether or not the capture was granted.
        finish();
    }
}
