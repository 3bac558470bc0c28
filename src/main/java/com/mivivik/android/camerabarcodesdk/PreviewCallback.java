/*
 * Runs the capture session of one decode: the camera's frames go both to the preview texture and
 * to the ImageReader whose images CameraBarcodeReader forwards to the service.
 */
package com.mivivik.android.camerabarcodesdk;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import java.util.Arrays;

/**
 * Streams camera frames to two outputs at once for one decode: a preview Surface made from a
 * SurfaceTexture, and the ImageReader surface given to the constructor. The calls must come in
 * order: setPreviewSurface, then startPreviewSession, then onConfiguredCaptureSession with the
 * configured session. The request builder made in the second step is only built and repeated in
 * the third. Afterwards the two cancel methods either stop the repeating request and keep the
 * session, or abort and close it. Both do nothing while no session is held.
 */
public class PreviewCallback {

    private static final String TAG = "PreviewCallback";

    private CameraDevice mCameraDevice;
    private SurfaceTexture mPreviewTexture;
    private Size mPreviewSize;
    private Surface mPreviewSurface;
    private Surface mImageReaderSurface;
    private CameraHelper mCameraHelper;
    private CaptureRequest.Builder mRequestBuilder;
    private CameraCaptureSession mCaptureSession;
    private Handler mHandler;

    public PreviewCallback(CameraDevice cameraDevice, SurfaceTexture preview, Size size,
                           Surface imageReaderSurface, CameraHelper cameraHelper) {
        mCameraDevice = cameraDevice;
        mPreviewTexture = preview;
        mPreviewSize = size;
        mImageReaderSurface = imageReaderSurface;
        mCameraHelper = cameraHelper;
    }

    /**
     * Must run before startPreviewSession, because the constructor stores the texture but creates
     * no Surface, so mPreviewSurface is still null until this call. Sizing the texture's buffer to
     * mPreviewSize makes the preview frames match the ImageReader frames.
     */
    public void setPreviewSurface(SurfaceTexture preview) throws CameraAccessException {
        mPreviewTexture = preview;
        mPreviewTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        mPreviewSurface = new Surface(mPreviewTexture);
    }

    public void startPreviewSession(int template, int unused, CameraCaptureSession.StateCallback callback,
                                    Handler handler) throws CameraAccessException {
        mHandler = handler;
        mRequestBuilder = mCameraDevice.createCaptureRequest(template);
        // Both surfaces are targets of one request, so every repeated capture is delivered to the
        // preview and to the ImageReader alike.
        mRequestBuilder.addTarget(mPreviewSurface);
        mRequestBuilder.addTarget(mImageReaderSurface);
        // The session may only use surfaces named in this list, which is why the request's two
        // targets are repeated here.
        mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReaderSurface), callback, handler);
    }

    public void onConfiguredCaptureSession(CameraCaptureSession session) {
        mCaptureSession = session;
        try {
            // The builder from startPreviewSession is built only now. Frames start flowing from
            // this point, and a failure is only logged.
            mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), null, mHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Utils.log(Utils.LV_ERROR, TAG, "Unable to start the repeating request");
        }
    }

    /**
     * Pauses frame delivery but keeps the session open, so a later onConfiguredCaptureSession call
     * on it can restart the stream.
     */
    public void cancelActiveCaptureSession() {
        if (mCaptureSession == null) return;
        try {
            mCaptureSession.stopRepeating();
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Utils.log(Utils.LV_ERROR, TAG, "Unable to stop the repeating request");
        }
    }

    public void cancelAndAbortCaptureSession() {
        if (mCaptureSession == null) return;
        try {
            // Discards captures already queued. The session is closed and dropped even if this
            // throws, so a second call returns at the null check.
            mCaptureSession.abortCaptures();
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Utils.log(Utils.LV_ERROR, TAG, "Unable to abort captures");
        }
        mCaptureSession.close();
        mCaptureSession = null;
    }
}
