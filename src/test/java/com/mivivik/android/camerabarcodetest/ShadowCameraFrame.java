/*
 * The camera's part under Robolectric: images of a YUV ImageReader get no planes there. This shadow
 * gives each image one luminance plane (one byte per pixel, row stride = width) holding the frame
 * the camera "sees", set by the test.
 */
package com.mivivik.android.camerabarcodetest;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowCameraFrame extends ShadowImageReader.ShadowSurfaceImage {

    static byte[] frame;

    @RealObject
    private Image image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) throws Exception {
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Object planes = Array.newInstance(planeClass, 1);
        Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass,
                ClassParameter.from(image.getClass(), image),
                ClassParameter.from(int.class, image.getWidth()),
                ClassParameter.from(int.class, 1),
                ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(frame))));
        return planes;
    }
}
