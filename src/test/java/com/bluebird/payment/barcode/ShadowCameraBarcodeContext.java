/*
 * The device's part under Robolectric: on a device the system registers its camera-barcode service
 * as "cameraBarcodeService". This shadow of ContextImpl, listed in robolectric.properties, answers
 * getSystemService("cameraBarcodeService") with one stand-in CameraBarcodeServiceManager (stubs/),
 * made with the application context (a new one for each new application, that is for each test), and
 * leaves every other service to Robolectric.
 */
package com.bluebird.payment.barcode;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowCameraBarcodeContext extends ShadowContextImpl {

    private static CameraBarcodeServiceManager sService;
    private static Application sApplication;

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        if (!"cameraBarcodeService".equals(name)) return super.getSystemService(name);
        synchronized (ShadowCameraBarcodeContext.class) {
            if (sApplication != RuntimeEnvironment.getApplication()) {
                sApplication = RuntimeEnvironment.getApplication();
                sService = new CameraBarcodeServiceManager(sApplication);
            }
            return sService;
        }
    }
}
