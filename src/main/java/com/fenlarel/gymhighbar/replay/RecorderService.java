/*
 * Records the screen to an MP4 as a foreground service. ACTION_START sets up a MediaRecorder and
 * picks the output: a pending MediaStore entry from Q on, or a public Movies file before that. It
 * then builds a MediaProjection from the forwarded consent and mirrors the screen into a virtual
 * display drawn on the recorder's surface. ACTION_STOP or the projection's own stop leads to
 * finishRecording, which saves and publishes the file. Any setup or stop failure goes to abort,
 * which discards the output. The `finishing` flag lets only one of these end a session, and
 * results are reported through RecorderBridge.send.
 */
package com.fenlarel.gymhighbar.replay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class RecorderService extends Service {
    static final String ACTION_START = "com.fenlarel.gymhighbar.replay.START";
    static final String ACTION_STOP = "com.fenlarel.gymhighbar.replay.STOP";

    public MediaProjection projection;
    public MediaRecorder recorder;
    public VirtualDisplay display;
    /**
     * Set only from Q on. Non-null means a MediaStore row exists, which finishRecording publishes
     * or abort deletes.
     */
    public Uri outputUri;
    /**
     * Used only below Q; it is the path handed to the media scanner after saving, or deleted by
     * abort.
     */
    public File legacyOutput;
    public ParcelFileDescriptor outputDescriptor;
    /**
     * Set by both finishRecording and abort and never reset here, so later calls to
     * finishRecording on the same instance return early.
     */
    public boolean finishing;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no action to run. START_NOT_STICKY keeps the system from
        // restarting the service on its own.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(intent.getAction())) {
            finishRecording();
            return START_NOT_STICKY;
        }
        // A start while a recording runs is ignored, so that one keeps its recorder and output.
        if (ACTION_START.equals(intent.getAction()) && recorder == null) {
            startRecording(intent);
        }
        return START_NOT_STICKY;
    }

    public final void startRecording(Intent intent) {
        try {
            // The channel must exist before the O+ builder refers to its id.
            createNotificationChannel();
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, "gym_high_bar_recording");
            } else {
                builder = new Notification.Builder(this);
            }
            Notification notification = builder
                    .setSmallIcon(android.R.drawable.presence_video_online)
                    .setContentTitle("Recording replay")
                    .setContentText("Gym High Bar is recording a replay")
                    .build();
            // From Q on, the foreground type declares media projection. The service must be in the
            // foreground before getMediaProjection is called below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                        7201,
                        notification,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(7201, notification);
            }

            WindowManager windowManager = (WindowManager)
                    getSystemService(WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            // Each dimension is rounded down to an even number, for example 1081x2401 becomes
            // 1080x2400, because H.264 encoders commonly reject odd sizes.
            int width = metrics.widthPixels - (metrics.widthPixels % 2);
            int height = metrics.heightPixels - (metrics.heightPixels % 2);
            String fileName = "GymHighBar_Replay_" + new SimpleDateFormat(
                    "yyyy-MM-dd_HH-mm-ss",
                    Locale.US).format(new Date()) + ".mp4";

            recorder = new MediaRecorder();
            // MediaRecorder requires this order: source, then output format, then encoder and
            // video settings, then output file, then prepare.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(width, height);
            recorder.setVideoFrameRate(30);
            // The bitrate is five times the pixel count with a 4 Mbps floor. For example,
            // 1080x2400 gives 12,960,000, while 800x480 gives 1,920,000 and is raised to
            // 4,000,000.
            recorder.setVideoEncodingBitRate(Math.max(4_000_000, width * height * 5));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                values.put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_MOVIES + "/Gym High Bar");
                // IS_PENDING 1 keeps the entry hidden from other apps until finishRecording clears
                // it.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                outputUri = getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        values);
                outputDescriptor = getContentResolver().openFileDescriptor(outputUri, "w");
                recorder.setOutputFile(outputDescriptor.getFileDescriptor());
            } else {
                File folder = new File(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MOVIES),
                        "Gym High Bar");
                folder.mkdirs();
                legacyOutput = new File(folder, fileName);
                recorder.setOutputFile(legacyOutput.getAbsolutePath());
            }

            // prepare must come before getSurface, which the virtual display below draws into.
            recorder.prepare();
            MediaProjectionManager projectionManager = (MediaProjectionManager)
                    getSystemService(MEDIA_PROJECTION_SERVICE);
            projection = projectionManager.getMediaProjection(
                    intent.getIntExtra("resultCode", 0),
                    intent.getParcelableExtra("resultData"));
            // If the projection ends from outside the app, onStop saves the file just as
            // ACTION_STOP would. Handler() binds the callback to the current thread's looper.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    finishRecording();
                }
            }, new Handler());
            display = projection.createVirtualDisplay(
                    "GymHighBarReplay",
                    width,
                    height,
                    metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    recorder.getSurface(),
                    null,
                    null);
            // The recorder starts only after the display is attached to its surface, so capture
            // begins with live frames.
            recorder.start();
            RecorderBridge.send("OnNativeRecordingStarted", "");
        } catch (Exception ex) {
            abort(ex.getMessage());
        }
    }

    /**
     * May be reached from ACTION_STOP and from the projection callback. release() itself calls
     * projection.stop(), which can fire onStop again; the null recorder and the finishing flag
     * make that second call return. A stop with no recording, which may have created this service,
     * stops it.
     */
    public final synchronized void finishRecording() {
        if (recorder == null || finishing) {
            stopSelf();
            return;
        }
        finishing = true;
        try {
            // MediaRecorder.stop throws when no valid data was written, for example when stop
            // follows start almost at once.
            recorder.stop();
        } catch (RuntimeException ex) {
            abort("The recording was too short to save.");
            return;
        }
        // Releasing first closes the descriptor, so the file is complete before it is published or
        // scanned.
        release();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && outputUri != null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(outputUri, values, null, null);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && legacyOutput != null) {
            MediaScannerConnection.scanFile(
                    this,
                    new String[] { legacyOutput.getAbsolutePath() },
                    new String[] { "video/mp4" },
                    null);
        }
        // The payload is the content URI from Q on, and fixed text below Q.
        RecorderBridge.send(
                "OnNativeRecordingSaved",
                outputUri != null ? outputUri.toString() : "Saved to Movies/Gym High Bar");
        stopSelf();
    }

    /**
     * Can run before the recorder or projection exists, because release null-checks each field. It
     * sets finishing so that a later stop does nothing.
     */
    public final void abort(String message) {
        finishing = true;
        release();
        if (outputUri != null) {
            getContentResolver().delete(outputUri, null, null);
        }
        if (legacyOutput != null) {
            legacyOutput.delete();
        }
        RecorderBridge.send(
                "OnNativeRecordingFailed",
                message != null ? message : "The recording could not be saved.");
        stopSelf();
    }

    /**
     * Teardown runs in this order: the display stops feeding the surface, then the recorder, the
     * projection and the descriptor. Each field is nulled, so a repeated call skips it.
     */
    public final void release() {
        if (display != null) {
            display.release();
            display = null;
        }
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        if (outputDescriptor != null) {
            try {
                outputDescriptor.close();
                outputDescriptor = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Creating a channel whose id already exists updates it instead of adding a duplicate, so
     * calling this on every start is harmless.
     */
    public final void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    "gym_high_bar_recording",
                    "Replay recording",
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
    }
}
