/*
 * The camera's part under Robolectric: its capture sessions lack abortCaptures (their abort
 * drainer is never made). The shadow camera has no capture in flight, so there is nothing to abort.
 */
package com.mivivik.android.camerabarcodetest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {

    @Implementation
    protected void abortCaptures() {
    }
}
