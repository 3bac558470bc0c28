/*
 * Thin wrapper over the camera2 CameraManager: reads a camera's stream configuration, picks the
 * frame size used for decoding and opens the camera.
 */
package com.mivivik.android.camerabarcodesdk;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.util.Size;

public class CameraHelper {

    private static final String TAG = "CameraHelper";

    private static final int MAX_VIDEO_WIDTH = 1080;

    private CameraManager mCameraManager;

    public CameraHelper(Context context) {
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public StreamConfigurationMap getConfiguration(String cameraId) throws CameraAccessException {
        CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
        return characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    /*
     * The largest size no wider than 1080 with a 4:3 or 16:9 ratio; the last choice if none fits.
     */
    public Size chooseVideoSize(Size[] choices) {
        Size chosen = null;
        for (Size size : choices) {
            int w = size.getWidth(), h = size.getHeight();
            boolean ratio = w * 3 == h * 4 || w * 9 == h * 16;
            if (ratio && w <= MAX_VIDEO_WIDTH && (chosen == null || w * h > chosen.getWidth() * chosen.getHeight())) {
                chosen = size;
            }
        }
        if (chosen == null) {
            Utils.log(Utils.LV_WARN, TAG, "Couldn't find any suitable video size");
            chosen = choices[choices.length - 1];
        }
        return chosen;
    }

    public void openCamera(String cameraId, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException {
        mCameraManager.openCamera(cameraId, callback, handler);
    }
}
