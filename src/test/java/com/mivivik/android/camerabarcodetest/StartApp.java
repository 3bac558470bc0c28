/*
 * Starts the app under Robolectric, its host here, and prints the first screen's texts:
 *   mvn -B test -Dtest=StartApp
 * It does the host's and the device's part only: adds camera "0" to the shadow CameraManager,
 * grants the permissions and launches MainActivity (the stand-in camera-barcode service from
 * stubs/ is registered by the shadow listed in robolectric.properties). It is the start, not a test: it asserts nothing. The tests reuse its set-up.
 */
package com.mivivik.android.camerabarcodetest;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    static final Size[] CAMERA_SIZES = {new Size(1920, 1080), new Size(640, 480), new Size(320, 240)};

    /* The host's and the device's part: camera "0" and granted permissions. */
    static void setUpDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : CAMERA_SIZES) {
            map.addOutputSize(ImageFormat.PRIVATE, size).addOutputSize(ImageFormat.YUV_420_888, size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET);
    }

    /* Sets up the device, launches MainActivity as Android would and lets it settle. */
    static ActivityController<MainActivity> launch() throws Exception {
        setUpDevice();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /* Waits for the app's reader threads, then runs what they posted to the main looper. */
    static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$ExecuteAPI")) thread.join(5000);
        }
        shadowOf(getMainLooper()).idle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        System.out.println("Title   : " + activity.getSupportActionBar().getTitle());
        System.out.println("Status  : " + text(activity, R.id.statusTxt));
        System.out.println("Result  : " + text(activity, R.id.resultTitle) + " / " + text(activity, R.id.resultTxt));
        System.out.println("Success : " + text(activity, R.id.successTxt));
        System.out.println("Buttons : " + text(activity, R.id.btn1) + " | " + text(activity, R.id.btn2) + " | "
                + text(activity, R.id.btn3) + " | " + text(activity, R.id.btn4));
    }
}
