/*
 * Drives CameraBarcodeReader through MainActivity's buttons and checks the texts the activity
 * shows. Each test starts from a fresh launch, which the @Before method opens by reflection. After
 * that, startDecode must run before cameraSees: the first wires a 640x480 preview, and the second
 * pushes one luminance frame through the reader's ImageReader. Frames are drawn with ZXing's
 * writer and decoded by the camera-barcode service the context hands out, so each result comes
 * back as a BarcodeFormat ordinal plus the text. The frame a test sets lives in the static
 * ShadowCameraFrame.frame and is reused for every image until the next cameraSees.
 */
package com.mivivik.android.camerabarcodetest;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.EditText;

import com.bluebird.payment.barcode.CameraBarcodeServiceManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.mivivik.android.camerabarcodesdk.CameraBarcodeListener;
import com.mivivik.android.camerabarcodesdk.CameraBarcodeReader;
import com.mivivik.android.camerabarcodesdk.CameraHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static com.mivivik.android.camerabarcodetest.StartApp.settle;
import static com.mivivik.android.camerabarcodetest.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/*
 * The reader's requests behind the licence check. The licence stand-in always refuses, so each
 * test starts from the state Open() reaches after its check, by taking the same steps Open() takes
 * after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraFrame.class, ShadowCaptureSession.class})
public class CameraBarcodeReaderTest {

    // This is the size the reader picks from StartApp's camera sizes. 1920x1080 is wider than
    // 1080, while 640x480 and 320x240 are both 4:3, and 640x480 has the larger area. code() and
    // blank() build frames of exactly this size, so they fill the service's width times height
    // check.
    private static final int WIDTH = 640, HEIGHT = 480;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CameraBarcodeReader reader;

    // The steps are in order because each depends on the last. cameraBarcodeOpen makes setCallback
    // return 0. Idling after openCamera lets the camera's open callbacks run, so mCameraDevice is
    // set. onSuccess(1) reports the Open that the licence would otherwise block. registerReceiver
    // lets the service's broadcasts reach the reader.
    @Before
    public void openBehindTheLicenceCheck() throws Exception {
        controller = StartApp.launch();
        activity = controller.get();
        reader = activity.mReader;
        // This is the same manager the context returns to the reader, since the context keeps one
        // per application. The calls below therefore change the reader's own service.
        CameraBarcodeServiceManager manager = ReflectionHelpers.getField(reader, "mManager");
        manager.cameraBarcodeOpen();
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(reader, "openCamera"));
        shadowOf(getMainLooper()).idle();
        assertEquals(0, manager.setCallback());
        CameraBarcodeListener listener = ReflectionHelpers.callInstanceMethod(reader, "getCallbackListener");
        ReflectionHelpers.setField(reader, "listener", listener);
        listener.onSuccess(1);
        ReflectionHelpers.callInstanceMethod(reader, "registerReceiver");
        ReflectionHelpers.setField(reader, "isOpened", true);
        settle();
    }

    // Clicks the decode button, then gives the preview view a texture and calls its listener by
    // hand, as the view would when a texture becomes available. Both steps are needed before
    // frames can be decoded.
    private void startDecode() throws Exception {
        activity.findViewById(R.id.btn2).performClick();
        TextureView preview = activity.findViewById(R.id.cameraTextureView);
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, WIDTH, HEIGHT);
        settle();
    }

    /* The camera delivers one frame to the reader's ImageReader. */
    private void cameraSees(byte[] frame) {
        // The frame must be set before the image exists, because ShadowCameraFrame wraps this
        // array when the image's planes are created.
        ShadowCameraFrame.frame = frame;
        Surface surface = ((ImageReader) ReflectionHelpers.getField(reader, "mImageReader")).getSurface();
        // Posting one drawn buffer to the ImageReader's surface makes one image available. The
        // idleFor and idle that follow let the reader's image callback, and whatever it posts, run
        // on the main looper.
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        shadowOf(getMainLooper()).idle();
    }

    // Worked example: the barcode is encoded into a 560x400 matrix and placed 40 pixels in from
    // the top and left. It therefore fits inside 640x480, and matrix cell (0,0) lands at index
    // 40*640+40 = 25640. Dark cells are written as 0 on a 0xff background.
    private static byte[] code(BarcodeFormat format, String text) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, WIDTH - 80, HEIGHT - 80);
        byte[] frame = blank();
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) frame[(y + 40) * WIDTH + x + 40] = 0;
            }
        }
        return frame;
    }

    // An all-white frame holds no barcode, so the decoder finds nothing and decoding stays active.
    private static byte[] blank() {
        byte[] frame = new byte[WIDTH * HEIGHT];
        Arrays.fill(frame, (byte) 0xff);
        return frame;
    }

    // edit1 takes the parameter number and edit2 the value, and btn3 submits them. An empty
    // parameter is caught by the activity with a toast, before anything reaches the reader.
    private void setParameter(String param, String value) throws Exception {
        ((EditText) activity.findViewById(R.id.edit1)).setText(param);
        ((EditText) activity.findViewById(R.id.edit2)).setText(value);
        activity.findViewById(R.id.btn3).performClick();
        settle();
    }

    @Test
    public void openUsesCameraZeroAndTheChosenSize() {
        CameraDevice camera = ReflectionHelpers.getField(reader, "mCameraDevice");
        assertEquals("0", camera.getId());
        Object manager = ReflectionHelpers.getField(reader, "mManager");
        assertEquals(WIDTH, (int) ReflectionHelpers.getField(manager, "mWidth"));
        assertEquals(HEIGHT, (int) ReflectionHelpers.getField(manager, "mHeight"));
        assertEquals("Status : STATUS_OPEN", text(activity, R.id.statusTxt));
        assertEquals("Close", text(activity, R.id.btn1));
    }

    // fromWhere 2 is the code the Close request reports. The reader also drops its CameraDevice.
    @Test
    public void closeClosesTheCamera() throws Exception {
        activity.findViewById(R.id.btn1).performClick();
        settle();
        assertEquals("Success : 2", text(activity, R.id.successTxt));
        assertEquals("Status : STATUS_CLOSE", text(activity, R.id.statusTxt));
        assertEquals("Open", text(activity, R.id.btn1));
        assertNull(ReflectionHelpers.getField(reader, "mCameraDevice"));
    }

    // The two targets are the preview surface and the ImageReader surface. In the results, 11 and
    // 4 are the ordinals of QR_CODE and CODE_128 in ZXing's BarcodeFormat. A successful decode
    // ends decoding, which is why a second startDecode is needed before the next frame.
    @Test
    public void decodesQrAndCode128Frames() throws Exception {
        startDecode();
        Object session = ReflectionHelpers.getField(reader, "mCameraCallback");
        CaptureRequest.Builder request = ReflectionHelpers.getField(session, "mRequestBuilder");
        assertEquals(2, request.build().getTargets().size());
        assertNotNull(ReflectionHelpers.getField(session, "mCaptureSession"));

        cameraSees(code(BarcodeFormat.QR_CODE, "hello camera"));
        assertEquals("[Symbology] 11\n[Data] hello camera", text(activity, R.id.resultTxt));
        assertEquals("Status : STATUS_OPEN", text(activity, R.id.statusTxt));

        startDecode();
        cameraSees(code(BarcodeFormat.CODE_128, "CODE128-42"));
        assertEquals("[Symbology] 4\n[Data] CODE128-42", text(activity, R.id.resultTxt));
    }

    // closeCamera and then openCamera without idling the looper leave the open callback pending.
    // StartDecode (fromWhere 3) therefore finds no open camera and fails with reason -4.
    @Test
    public void decodeRightAfterOpenFailsUntilTheCameraIsOpen() throws Exception {
        ReflectionHelpers.callInstanceMethod(reader, "closeCamera");
        ReflectionHelpers.callInstanceMethod(reader, "openCamera");
        TextureView preview = new TextureView(activity);
        preview.setSurfaceTexture(new SurfaceTexture(false));
        reader.StartDecode(preview);
        settle();
        assertEquals("Failed : 3 / Reason : -4", text(activity, R.id.successTxt));
    }

    // The service's decode timeout defaults to 10 seconds, counted on the main looper. Advancing
    // the looper by 10 seconds fires it, and the failure is reported as fromWhere 4 with reason
    // -2.
    @Test
    public void blankFrameGivesNoResultUntilTheTimeout() throws Exception {
        startDecode();
        cameraSees(blank());
        assertNotNull(activity.findViewById(R.id.cameraTextureView));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Decode Timeout", text(activity, R.id.resultTxt));
        assertEquals("Failed : 4 / Reason : -2", text(activity, R.id.successTxt));
    }

    // A click on the preview stops decoding, so the reader returns to STATUS_OPEN. A frame posted
    // afterwards is ignored and does not change the result.
    @Test
    public void tappingThePreviewStopsTheDecode() throws Exception {
        startDecode();
        activity.findViewById(R.id.cameraTextureView).performClick();
        settle();
        assertEquals("Decode Canceled", text(activity, R.id.resultTxt));
        assertEquals("Status : STATUS_OPEN", text(activity, R.id.statusTxt));
        // frames after the stop are no longer decoded
        cameraSees(code(BarcodeFormat.QR_CODE, "too late"));
        assertEquals("Decode Canceled", text(activity, R.id.resultTxt));
    }

    // 499 is refused with reason -9 because it is neither a symbology ordinal nor the timeout mode
    // 500. Setting 11 to 0 turns QR_CODE off, so the final QR frame decodes to nothing and the
    // preview stays on screen.
    @Test
    public void setParameterChecksItsInputAndDisablesASymbology() throws Exception {
        setParameter("", "");
        assertEquals("Please input parameter", ShadowToast.getTextOfLatestToast());
        setParameter("499", "1");
        assertEquals("Failed : 6 / Reason : -9", text(activity, R.id.successTxt));
        setParameter("11", "0");
        assertEquals("SET_PARAMETER Success", text(activity, R.id.resultTxt));

        ((EditText) activity.findViewById(R.id.edit3)).setText("11");
        activity.findViewById(R.id.btn4).performClick();
        settle();
        assertEquals("Get parameter result\nparameter : 11 / value : 0", text(activity, R.id.resultTxt));

        startDecode();
        cameraSees(code(BarcodeFormat.QR_CODE, "disabled"));
        assertNotNull(activity.findViewById(R.id.cameraTextureView));
    }

    // After Close, setting a parameter fails with reason -4, the same reason a decode gets without
    // an open camera.
    @Test
    public void parametersNeedAnOpenReader() throws Exception {
        activity.findViewById(R.id.btn1).performClick();
        settle();
        setParameter("11", "1");
        assertEquals("Failed : 6 / Reason : -4", text(activity, R.id.successTxt));
    }

    // Resume runs Open again through the licence check. The licence is refused, so the reopen
    // fails as fromWhere 1 with reason -5.
    @Test
    public void pauseClosesAnOpenReaderAndResumeOpensAgain() throws Exception {
        controller.pause();
        settle();
        assertNull(ReflectionHelpers.getField(reader, "mCameraDevice"));
        controller.resume();
        settle();
        assertEquals("Open Failed", text(activity, R.id.resultTxt));
        assertEquals("Failed : 1 / Reason : -5", text(activity, R.id.successTxt));
    }

    // btn1 is checked before settle, right after the pause. This shows the main screen and its
    // click listener are back at once, not only after the reader's threads finish.
    @Test
    public void pauseWhileDecodingLeavesAWorkingMainScreen() throws Exception {
        startDecode();
        controller.pause();
        assertTrue(activity.findViewById(R.id.btn1).hasOnClickListeners());
        settle();
    }

    // First list: 1920x1080 is too wide. 720x480 is neither 4:3 nor 16:9. 1024x768 (area 786432)
    // beats 640x360 (area 230400). Second list: 1000x1000 fails the ratio, so 640x360 is taken.
    // Third list: 1440x1080 is too wide and 720x720 fails the ratio, so no size fits and the last
    // choice, 720x720, is returned.
    @Test
    public void chooseVideoSizeTakesTheLargest4By3Or16By9NoWiderThan1080() {
        CameraHelper helper = new CameraHelper(RuntimeEnvironment.getApplication());
        assertEquals(new Size(1024, 768), helper.chooseVideoSize(new Size[]{new Size(1920, 1080),
                new Size(1024, 768), new Size(720, 480), new Size(640, 360)}));
        assertEquals(new Size(640, 360), helper.chooseVideoSize(new Size[]{new Size(1000, 1000), new Size(640, 360)}));
        assertEquals(new Size(720, 720), helper.chooseVideoSize(new Size[]{new Size(1440, 1080), new Size(720, 720)}));
    }
}
