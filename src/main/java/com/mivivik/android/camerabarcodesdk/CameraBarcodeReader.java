/*
 * Wraps a camera-based barcode decoding system service so an app can check and activate a license,
 * open the camera, decode barcodes from live frames, and set or read decoder parameters. Open
 * checks permissions and the license, then opens camera "0" through CameraHelper; the device and
 * frame size arrive later in CameraDeviceCallback.onOpened, so StartDecode works only after that
 * callback. While mTriggerState is true, ReaderListener copies each frame's first plane into the
 * shared frameData buffer and hands it to the service. Decode results, license outcomes and errors
 * come back as broadcasts, and the two receivers pass them to the cached listener. Every result,
 * including failures, goes through that listener's onSuccess/onFail rather than through return
 * values.
 */
package com.mivivik.android.camerabarcodesdk;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;

import com.bluebird.payment.barcode.CameraBarcodeServiceManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CameraBarcodeReader {

    private static final String TAG = "CameraBarcodeReader";

    private static final boolean DEBUG = false;


    /**
     * Broadcast actions from the service: the four decoding ones are received only between Open
     * and Close, and the two license ones from construction until the last listener is
     * unregistered.
     */
    private static final String ACTION_DECODING_DATA = "com.bluebird.andorid.camerabarcode.decoding.data";
    private static final String ACTION_DECODING_TIMEOUT = "com.bluebird.andorid.camerabarcode.decoding.timeout";
    private static final String ACTION_DECODING_CANCELED = "com.bluebird.android.camerabarcode.decoding.canceled";
    private static final String ACTION_DECODING_ERROR = "com.bluebird.android.camerabarcode.decoding.error";
    private static final String ACTION_LICENSE_ACTIVATED = "com.bluebird.android.camerabarcode.license.activated";
    private static final String ACTION_LICENSE_DEACTIVATED = "com.bluebird.android.camerabarcode.license.deactivated";

    private static final String EXTRA_SYMBOL = "EXTRA_SYMBOL";
    private static final String EXTRA_DATA = "EXTRA_DATA";

    private Context mContext;
    /**
     * Cached copy of the first entry in mListenerList, filled lazily by the null checks at the top
     * of most public methods; it is null until a listener has been registered.
     */
    private CameraBarcodeListener listener;
    private boolean mIsRegisterReceiver;
    private boolean mIsRegisterLicenseReceiver;
    /**
     * RegisterListener appends here, but callbacks reach only the element at index 0, through the
     * listener field.
     */
    private ArrayList<CameraBarcodeListener> mListenerList = new ArrayList<>();
    /**
     * Set only after Open fully succeeds and cleared by Close; the decode and parameter methods
     * refuse to run while it is false.
     */
    private boolean isOpened = false;

    /**
     * The system service handle; every license, decode and parameter call goes through it.
     */
    private CameraBarcodeServiceManager mManager;

    /**
     * Rebuilt by each StartDecode and used to cancel the capture session when a decode ends, stops
     * or the reader closes.
     */
    private PreviewCallback mCameraCallback;
    private DecodeCameraSessionCallback decodeSessionCallback;

    // True while a decode is requested; frames are only forwarded in this state
    private boolean mTriggerState = false;

    /**
     * Frame size taken from chooseVideoSize in onOpened; it sets both the ImageReader size and the
     * frameData length, and stays 0 until the camera has opened.
     */
    private int mBarCodeReaderImageWidth = 0;
    private int mBarCodeReaderImageHeight = 0;
    private Size[] previewSizeArray = null;

    //for camera specific operation
    private CameraHelper mCameraHelper;
    private CameraDevice mCameraDevice;
    private ImageReader mImageReader;

    // Permission list.
    private String[] permissions = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Return codes of getConnectivityStatus; only Wi-Fi and mobile networks count as connected.
     */
    private class NetworkStatus {
        private static final int TYPE_NOT_CONNECTED = -1;
        private static final int TYPE_WIFI = 1;
        private static final int TYPE_MOBILE = 2;
    }
    /**
     * Static, so every instance in the process shares one frame buffer; setImageReader replaces
     * it, and ReaderListener fills it before each send.
     */
    private static byte[] frameData;
    private static ByteBuffer planeData;
    //for manage camera and image Handler
    private final CameraHandler mCameraHandler = new CameraHandler();
    /**
     * Receives the asynchronous result of the openCamera request made in Open.
     */
    private final CameraDeviceCallback mStateCallback = new CameraDeviceCallback();
    /**
     * Created with the no-argument constructor during field initialisation, so these handlers, and
     * the callbacks they run, use the Looper of the thread that builds this reader; that thread
     * must have a Looper.
     */
    private final ImageHandler mImageHandler = new ImageHandler();
    private final ReaderListener mImageListener = new ReaderListener();
    private final PreviewHandler mPreviewHandler = new PreviewHandler();

    /**
     * Adds nothing to Handler; it exists only to give the camera-open callbacks a thread to run
     * on.
     */
    private class CameraHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    private class ImageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    private class PreviewHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Runs on mImageHandler's thread for each frame the ImageReader produces.
     */
    private class ReaderListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Frames are acquired and closed even when no decode is active, because the reader
            // holds at most two images and would stop receiving new ones once both were held.
            if (mTriggerState) {
                Image image = reader.acquireNextImage();
                // Only plane 0 is copied, exactly frameData.length bytes; at 1280x720 that is
                // 921600 bytes read from the start of the buffer.
                planeData = image.getPlanes()[0].getBuffer();
                planeData.get(frameData);
                image.close();
                // The send is posted to the current thread's Looper, so the listener returns
                // before the service gets the bytes; the posted task reads frameData when it runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mManager.sendFrameData(frameData);
                    }
                }, 1);
            } else {
                Image image = reader.acquireNextImage();
                image.close();
            }
        }
    }

    /**
     * Reports when the capture session requested by StartDecode has been configured.
     */
    private class DecodeCameraSessionCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured(CameraCaptureSession session) {

            // Hands the ready session to the PreviewCallback built in StartDecode.
            mCameraCallback.onConfiguredCaptureSession(session);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {

        }
    }

    /**
     * Completes Open: the device becomes usable here, after Open itself has already returned.
     */
    private class CameraDeviceCallback extends CameraDevice.StateCallback {

        @Override
        public void onOpened(CameraDevice camera) {

            // This is called when the camera is open
            mCameraDevice = camera;
            try {
                StreamConfigurationMap map = mCameraHelper.getConfiguration(mCameraDevice.getId());
                // The frame size is chosen from the sizes the camera supports for MediaRecorder
                // output.
                Size largest = mCameraHelper.chooseVideoSize(map.getOutputSizes(MediaRecorder.class));

                mBarCodeReaderImageWidth = largest.getWidth();
                mBarCodeReaderImageHeight = largest.getHeight();

                previewSizeArray = map.getOutputSizes(ImageFormat.YUV_420_888);
                // The service gets the chosen frame size so it can interpret the raw bytes that
                // ReaderListener sends.
                mManager.setPreviewSize(mBarCodeReaderImageWidth, mBarCodeReaderImageHeight);

            } catch (CameraAccessException e) {
                e.printStackTrace();
                Utils.log(Utils.LV_ERROR, TAG, "Error initializing camera");
            }

        }

        /**
         * Clearing mCameraDevice makes StartDecode fail with NOT_OPEN_STATE even though isOpened
         * is still true.
         */
        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.i(TAG, "StateCallback.onDisconnected");
            // We do not have more access to this camera
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.i(TAG, "StateCallback.onError" + error);
            camera.close();
            mCameraDevice = null;
        }
    }

    /*
      Constructor
      */
    public CameraBarcodeReader(Context context) {
        mContext = context;
        listener = getCallbackListener();
        mIsRegisterReceiver = false;
        mIsRegisterLicenseReceiver = false;
        // Field initialisers run before this body, so licenseReceiver and mListenerList already
        // exist here; listener stays null because no listener can have been registered yet.
        registerLicenseReceiver();

        mCameraHelper = new CameraHelper(mContext);

        // The service is looked up by name and cast; every later call assumes the lookup
        // succeeded.
        this.mManager = (CameraBarcodeServiceManager) mContext.getSystemService("cameraBarcodeService");
    }

    /**
     * Returns the license state directly instead of through the listener: false if the license
     * manager fails to initialise, otherwise the service's validity check.
     */
    public final boolean checkLicenseStatus() {
        Utils.log(2, TAG, "# checkLicenseStatus");
        int initRet;
        boolean licRet;
        initRet = mManager.initializeLicenseManager("");
        if (initRet != 0) {
            Utils.log(4, TAG, "Fail to initialize BarCodeReader");
            return false;
        } else {
            licRet = mManager.checkValidLicense();
            Utils.log(0, TAG, "licStatus = " + licRet);
            if (licRet) {
                return true;
            } else {
                return false;
            }
        }
    }
    /*
    * Method for add license line
    * */
    public final void ActivateCameraBarcodeLicense(String key) {
        Utils.log(2, TAG, "# ActivateCameraBarcode");

        if (listener == null) listener = getCallbackListener();

        int initRet;
        boolean licRet;
        int daysLeft;
        // A key that is not 39 characters long is rejected with -9, but a null key skips that
        // check and goes on to initializeLicenseManager.
        String keyString = key;

        // Require permissions
        if (!checkPermission(permissions)) {
            // Checks run in order: permissions (-8), connectivity (-10), key length (-9), license
            // manager initialisation (-1).
            listener.onFail(0, -8);
            return;
        }
        // Network Connection
        if (getConnectivityStatus(mContext) == NetworkStatus.TYPE_NOT_CONNECTED) {
            listener.onFail(0, -10);
            return;
        }
        // Wrong key string
        if (keyString != null && keyString.length() != 39) {
            listener.onFail(0, -9);
            return;
        }
        initRet = mManager.initializeLicenseManager(keyString);
        if (initRet != 0) {
            listener.onFail(0, -1);
        } else {
            licRet = mManager.checkValidLicense();
            Utils.log(0, TAG, "licStatus = " + licRet);
            if (licRet) {
                listener.onSuccess(0);
            } else {
                // An invalid license that still has demo days left fails at once with -5; for
                // example, 3 days left gives -5 and no request is sent.
                daysLeft = mManager.getLicenseDemoDays();
                Utils.log(0, TAG, "numDaysLeft = " + daysLeft);
                if (daysLeft != 0) {
                    listener.onFail(0, -5);
                } else {
                    // With no demo days left, a license request goes to the service and the
                    // outcome arrives later as ACTION_LICENSE_ACTIVATED, which licenseReceiver
                    // reports.
                    mManager.sendLicenseRequest();
                }
            }
        }
    }

    /*
    * Method for add license with the key stored in the system properties
    * */
    public final void ActivateCameraBarcodeLicense() {

        // Uses the key from the system property that getLicenseKey reads, then follows the same
        // path as the explicit-key variant.
        Utils.log(2, TAG, "# ActivateCameraBarcodeLicense - AutoActivate");


        if (listener == null) listener = getCallbackListener();

        String keyString;

        keyString = getLicenseKey();

        // An unset property comes back as the default "" from getLicenseKey and is reported as -6.
        if (keyString.equals("")) {
            //no license key on this device
            Utils.log(4, TAG, "Unsupported Device");
            listener.onFail(0, -6);
        } else {
            ActivateCameraBarcodeLicense(keyString);
        }
    }
    /*
    * Method for release license line
    * */
    public final void DeactivateCameraBarcodeLicense(String key) {
        Utils.log(2, TAG, "# DeactivateCameraBarcodeLicense");

        if (listener == null) listener = getCallbackListener();

        // Failure is reported at once with command -1; on success the request is sent and
        // licenseReceiver reports the outcome when ACTION_LICENSE_DEACTIVATED arrives.
        int retVal = mManager.returnLicenseManager(key);
        if (retVal != 0) {
            listener.onFail(-1, -1);
        } else {
            mManager.sendLicenseRequest();
        }
    }
    /**
     * Reads the key from the system property; an unset property is reported as -6 with command -1,
     * otherwise the explicit-key variant runs.
     */
    public final void DeactivateCameraBarcodeLicense() {
        Utils.log(2, TAG, "# DeactivateCameraBarcodeLicense - AutoDeactivate");


        String key;
        if (listener == null) listener = getCallbackListener();

        key = getLicenseKey();

        if (key.equals("")) {
            //no license key on this device
            Utils.log(4, TAG, "Unsupported Device");
            listener.onFail(-1, -6);
        } else {
            DeactivateCameraBarcodeLicense(key);
        }
    }
    /*
    * Method for open, initialize and close
    * */
    public final void Open() {
        Utils.log(Utils.LV_INFO, TAG, "# BBREADER OPEN");

        // Open runs in this order: permissions, license manager initialisation, license validity,
        // service open, camera request, service callback setup, then the decode receiver; the
        // first failure stops it.
        if (listener == null) listener = getCallbackListener();

        int initRet;
        boolean licRet;
        // Require permissions
        if (!checkPermission(permissions)) {
            listener.onFail(Constants.Command.OPEN, Constants.Error.PERMISSION_REQUIRED);
            return;
        }
        //check InitRet
        initRet = mManager.initializeLicenseManager("");
        // The failures here and at -5 below are reported with command code 1 rather than the
        // Constants names used elsewhere in Open.
        if (initRet != 0) {
            listener.onFail(1, -1);
            return;
        }

        licRet = mManager.checkValidLicense();
        Utils.log(0, TAG, "licStatus = " + licRet);
        if (licRet) {
            try {
                // An exception from the service open is caught and reported as COMMON instead of
                // being thrown to the caller.
                mManager.cameraBarcodeOpen();
            } catch (Exception e) {
                e.printStackTrace();
                listener.onFail(Constants.Command.OPEN, Constants.Error.COMMON);
                return;
            }
            //camera must be opened
            if (!openCamera()) {
                // Only a CameraAccessException counts as failure; otherwise the device is still
                // opening and arrives later in onOpened.
                Utils.log(Utils.LV_ERROR, TAG, "cannot access camera");
                listener.onFail(Constants.Command.OPEN, Constants.Error.CANNOT_ACCESS_CAMERA);
                return;
            }
            // set callback and initialize
            if (mManager.setCallback() == 0) {
                Utils.log(Utils.LV_DEBUG, TAG, "#success camera-barcode-open!");
                listener.onSuccess(Constants.Command.OPEN);
                // The decoding receiver is registered only after success, so decode broadcasts are
                // not received before Open has succeeded.
                registerReceiver();
                isOpened = true;
            } else {
                Utils.log(Utils.LV_ERROR, TAG, "#failed camera-barcode-open!");
                listener.onFail(Constants.Command.OPEN, Constants.Error.COMMON);
            }

        } else {
            listener.onFail(1, -5);
        }
    }
    /**
     * Does not check isOpened: it always closes the service and the camera, reports success and
     * unregisters the decode receiver.
     */
    public final void Close() {
        Utils.log(Utils.LV_INFO, TAG, "# BBREADER CLOSE");

        if (listener == null) listener = getCallbackListener();

        mManager.cameraBarcodeClose();
        closeCamera();

        listener.onSuccess(Constants.Command.CLOSE);

        unregisterReceiver();

        isOpened = false;
    }
    /*
    * Methods for barcode actions
    * */
    public final void StartDecode(TextureView view) {
        Utils.log(Utils.LV_VERBOSE, TAG, "# BBREADER START_DECODE");

        if (listener == null) listener = getCallbackListener();
        // mCameraDevice is set only in onOpened, so calling StartDecode straight after Open can
        // fail here while the camera is still opening.
        if (!isOpened || mCameraDevice == null) {
            Utils.log(Utils.LV_ERROR, TAG, "Not Opened. Cannot start StartDecode function.");
            listener.onFail(Constants.Command.START_DECODE, Constants.Error.NOT_OPEN_STATE);
            return;
        }

        // Set before the reader and session exist, so the first frames produced are forwarded to
        // the service.
        mTriggerState = true;
        // The reader is created once and reused until closeCamera nulls it, so it keeps the size
        // from the first decode after Open.
        if (mImageReader == null) setImageReader();

        Size size = new Size(mBarCodeReaderImageWidth, mBarCodeReaderImageHeight);
        decodeSessionCallback = new DecodeCameraSessionCallback();
        // The preview goes to the view's SurfaceTexture, and the ImageReader surface is passed as
        // an extra target so frames reach ReaderListener.
        mCameraCallback = new PreviewCallback(mCameraDevice, view.getSurfaceTexture(), size, mImageReader.getSurface(), mCameraHelper);
        if (mCameraCallback != null) {
            try {
                mCameraCallback.setPreviewSurface(view.getSurfaceTexture());
            } catch (CameraAccessException e) {
                e.printStackTrace();
                listener.onFail(Constants.Command.START_DECODE, Constants.Error.COMMON);
                return;
            }
        }

        // The service is told to start decoding before the capture session is requested.
        mManager.cameraBarcodeStartDecode();

        if (mCameraCallback != null) {
            try {
                // Session creation is asynchronous; onConfigured later passes the ready session
                // back to mCameraCallback.
                mCameraCallback.startPreviewSession(CameraDevice.TEMPLATE_VIDEO_SNAPSHOT,
                        0, decodeSessionCallback, mPreviewHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                // Undoes the trigger and the service start so no decode stays armed without a
                // session.
                mTriggerState = false;
                mManager.cameraBarcodeStopDecode();
                listener.onFail(Constants.Command.START_DECODE, Constants.Error.COMMON);
                return;
            }
        } else {
            Utils.log(Utils.LV_WARN, TAG, "mCameraCallback is null");
        }

        // Reports success once the session has been requested, not once it is configured or a
        // barcode is decoded; results come later through receiver.
        listener.onSuccess(Constants.Command.START_DECODE);
    }
    /**
     * Does not need mCameraDevice: it drops the trigger so ReaderListener stops forwarding frames,
     * stops the service decode and cancels the active capture.
     */
    public final void StopDecode() {
        Utils.log(Utils.LV_VERBOSE, TAG, "# BBREADER STOP_DECODE");

        if (listener == null) listener = getCallbackListener();
        if (!isOpened) {
            Utils.log(Utils.LV_ERROR, TAG, "Not Opened. Cannot start StopDecode function.");
            listener.onFail(Constants.Command.STOP_DECODE, Constants.Error.NOT_OPEN_STATE);
            return;
        }
        mTriggerState = false;
        mManager.cameraBarcodeStopDecode();
        if (mCameraCallback != null) {
            mCameraCallback.cancelActiveCaptureSession();
        }
        listener.onSuccess(Constants.Command.STOP_DECODE);
    }
    /*
    *   Method for get and set
    *   All results come to the listener callback.
    * */
    public final void SetParameter(int param, String value) {
        Utils.log(Utils.LV_VERBOSE, TAG, "# BBREADER SET_PARAM :: param = " + param + " / value = " + value);

        if (listener == null) listener = getCallbackListener();
        int symbol;
        if (!isOpened) {
            Utils.log(Utils.LV_ERROR, TAG, "Not Opened. Cannot start SetParameter function.");
            listener.onFail(Constants.Command.SET_PARAM, Constants.Error.NOT_OPEN_STATE);
            return;
        }
        // values below 500 are symbologies, the rest are modes
        if (param < 500) {
            // Parameter numbers below 500 are looked up as symbologies and the rest as modes, so
            // 499 goes to getSDLSymbol and 500 to getSDLMode; -1 from either lookup means unknown.
            symbol = mManager.getSDLSymbol(param);
        } else {
            symbol = mManager.getSDLMode(param);
        }

        if (symbol == -1) {
            listener.onFail(Constants.Command.SET_PARAM, Constants.Error.INVALID_INPUT);
        } else {
            // setParam reports success by returning 0; any other value becomes COMMON.
            if (mManager.setParam(symbol, value) == 0) {
                listener.onSuccess(Constants.Command.SET_PARAM);
            } else {
                listener.onFail(Constants.Command.SET_PARAM, Constants.Error.COMMON);
            }
        }
    }
    public final void GetParameter(int param) {
        Utils.log(Utils.LV_VERBOSE, TAG, "# BBREADER GET_PARAM :: param = " + param);

        if (listener == null) listener = getCallbackListener();
        int symbol, paramValue;
        if (!isOpened) {
            Utils.log(Utils.LV_ERROR, TAG, "Not Opened. Cannot start GetParameter function.");
            listener.onFail(Constants.Command.GET_PARAM, Constants.Error.NOT_OPEN_STATE);
            return;
        }
        // Uses the same lookup split at 500 as SetParameter.
        if (param < 500) {
            symbol = mManager.getSDLSymbol(param);
        } else {
            symbol = mManager.getSDLMode(param);
        }

        if (symbol == -1) {
            listener.onFail(Constants.Command.GET_PARAM, Constants.Error.INVALID_INPUT);
        } else {
            paramValue = mManager.getParam(symbol);
            // A stored value of -1 is reported as COMMON failure, because -1 is the failure value
            // of getParam.
            if (paramValue != -1) {
                listener.onSuccess(Constants.Command.GET_PARAM);
                // The value comes back keyed by the caller's own parameter number, not the mapped
                // one, and is turned into a string.
                listener.onGetParameter(param, String.valueOf(paramValue));
            } else {
                listener.onFail(Constants.Command.GET_PARAM, Constants.Error.COMMON);
            }
        }
    }

    /**
     * Null is ignored; duplicates are added again, so one listener can appear more than once.
     */
    public void RegisterListener(CameraBarcodeListener listener) {
        if (listener == null) return;
        mListenerList.add(listener);
    }

    public void UnregisterListener(CameraBarcodeListener listener) {
        if (listener == null) return;
        mListenerList.remove(listener);
        // When the cached listener is removed, the cache moves to the new first entry; if the list
        // is now empty the cache keeps the removed listener.
        if (this.listener == listener && !mListenerList.isEmpty()) this.listener = getCallbackListener();
        // registerLicenseReceiver is called only from the constructor, so license broadcasts are
        // no longer received once this runs.
        if (mIsRegisterLicenseReceiver && mListenerList.isEmpty()) {
            unregisterLicenseReceiver();
            mIsRegisterLicenseReceiver = false;
        }
    }
    public String getVersion() {
        return "VERSION 1.1.2";
    }
    /*
        helper functions
     */

    private int getConnectivityStatus(Context context) {
        // Uses the older NetworkInfo API and checks only the active network's type.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkStatus.TYPE_WIFI;
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkStatus.TYPE_MOBILE;
            }
        }
        // No active network, or an active network that is neither Wi-Fi nor mobile (for example
        // Ethernet), counts as not connected.
        return NetworkStatus.TYPE_NOT_CONNECTED;
    }
    private final boolean checkLicenseFile() {
        Utils.log(2, TAG, "# checkLicenseFile");
        File licFile = new File("/data/barcode/zdfudshcfyf.asdc");
        if (licFile.exists()) {
            Utils.log(0, TAG, "zdf asdc file exist");
            return true;
        } else {
            Utils.log(4, TAG, "zdf asdc file NOT exist");
            return false;
        }
    }
    // The property name changed with Android 8
    private String getLicenseKey() {
        final String PROPERTY_ANDROID_7 = "persist.bluebird.sdckey";
        final String PROPERTY_ANDROID_8 = "persist.vendor.bluebird.sdckey";

        // API level 25 and below read the first property name, later releases read the
        // vendor-prefixed one; the default "" is returned when the property is unset.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return SystemProperties.get(PROPERTY_ANDROID_7, "");
        } else {
            return SystemProperties.get(PROPERTY_ANDROID_8, "");
        }
    }
    private boolean openCamera() {
        boolean success = true;
        try {
            // Opens camera id "0" only; the result arrives on mStateCallback via mCameraHandler's
            // thread.
            mCameraHelper.openCamera("0", mStateCallback, mCameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            Utils.log(Utils.LV_ERROR, TAG, "Unable to access camera: 0");
            success = false;
        }

        // True means the open request was accepted, not that the device is ready.
        return success;
    }
    /*
    * Method for closeCamera,
    * */
    private void closeCamera() {
        // The capture session is cancelled and aborted before the device and reader it uses are
        // closed, and then nulled so StartDecode builds a new one.
        if (mCameraCallback != null) {
            mCameraCallback.cancelActiveCaptureSession();
            mCameraCallback.cancelAndAbortCaptureSession();
            mCameraCallback = null;
        }
        if (null != mCameraDevice) {
            mCameraDevice.close();
            mCameraDevice = null;
        }

        // Nulling the reader makes the next StartDecode create a new one with the current frame
        // size.
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
    }
    private void setImageReader() {
        // only the luminance plane is forwarded, one byte per pixel
        frameData = new byte[mBarCodeReaderImageWidth * mBarCodeReaderImageHeight * 1];
        // A two-image YUV_420_888 reader at the chosen size; its listener runs on mImageHandler.
        mImageReader = ImageReader.newInstance(mBarCodeReaderImageWidth, mBarCodeReaderImageHeight, ImageFormat.YUV_420_888, 2);
        mImageReader.setOnImageAvailableListener(mImageListener, mImageHandler);
    }
    /**
     * Returns null for an empty list, which is how listener can be null after construction.
     */
    private CameraBarcodeListener getCallbackListener() {
        return mListenerList.size() > 0 ? mListenerList.get(0) : null;
    }
    protected boolean checkLicenseStatusAfterResult() {
        return mManager.checkValidLicense();
    }

    /*
        broadcast receiver
        listener setting
     */

    private final BroadcastReceiver licenseReceiver = new BroadcastReceiver() {
        // Reports license results with command 0 for activation and -1 for deactivation, checking
        // validity again instead of trusting the broadcast itself.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Unlike the decode receiver, each callback here is guarded by a null check, so a
            // broadcast with no registered listener is only logged.
            if (listener == null) listener = getCallbackListener();

            if (action.equals(ACTION_LICENSE_ACTIVATED)) {
                Utils.log(4, TAG, "#License activated!");

                // An activation broadcast with the license still invalid is reported as -5, the
                // same code used for a pending demo license.
                boolean licRet = mManager.checkValidLicense();
                Utils.log(1, TAG, "licRet = " + licRet);
                if (!licRet) {
                    if (listener != null) listener.onFail(0, -5);
                    int numDaysLeft = mManager.getLicenseDemoDays();
                    Utils.log(0, TAG, "numDaysLeft2 = " + numDaysLeft);
                } else {
                    if (listener != null) listener.onSuccess(0);
                }
            } else if (action.equals(ACTION_LICENSE_DEACTIVATED)) {
                Utils.log(4, TAG, "#License deactivated!");
                boolean licRet = mManager.checkValidLicense();
                Utils.log(1, TAG, "licRet = " + licRet);
                // After a deactivation broadcast a still-valid license means the return failed
                // (-1), and an invalid one means it succeeded.
                if (licRet) {
                    if (listener != null) listener.onFail(-1, -1);
                    Utils.log(0, TAG, "License deactivate failed");
                } else {
                    if (listener != null) listener.onSuccess(-1);
                    Utils.log(0, TAG, "License deactivate Success");

                }
            }
        }
    };

    private void registerLicenseReceiver() {
        Utils.log(Utils.LV_INFO, TAG, "registerLicenseReceiver");
        // The flag makes repeat calls harmless; it is cleared by unregisterLicenseReceiver and by
        // UnregisterListener.
        if (mIsRegisterLicenseReceiver) return;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LICENSE_ACTIVATED);
        filter.addAction(ACTION_LICENSE_DEACTIVATED);
        // Registered on the caller's Context, so this object stays reachable from that Context
        // until the receiver is unregistered.
        mContext.registerReceiver(licenseReceiver, filter);

        mIsRegisterLicenseReceiver = true;
    }

    /**
     * Calling when not registered returns early; unregisterReceiver throws for a receiver that is
     * not registered.
     */
    private void unregisterLicenseReceiver() {
        Utils.log(Utils.LV_INFO, TAG, "unregisterLicenseReceiver");
        if (!mIsRegisterLicenseReceiver) return;

        mContext.unregisterReceiver(licenseReceiver);

        mIsRegisterLicenseReceiver = false;
    }

    /**
     * Handles the end of a decode: every branch drops the trigger and cancels the active capture
     * before reporting, so frames stop flowing once the service has a result.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Kept on the receiver instance and overwritten by each data broadcast.
        int symbol;
        byte[] dataBuffer;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ACTION_DECODING_DATA)) {
                Utils.log(Utils.LV_VERBOSE, TAG, "#Decode Success!");
                mTriggerState = false;
                dataBuffer = intent.getByteArrayExtra(EXTRA_DATA);
                symbol = intent.getIntExtra(EXTRA_SYMBOL, -1);
                if (mCameraCallback != null) mCameraCallback.cancelActiveCaptureSession();
                // The symbology from the broadcast (-1 when the extra is absent) is translated
                // into this library's numbering before it reaches the listener.
                symbol = mManager.getBBSymbol(symbol);
                Utils.log(Utils.LV_INFO, TAG, "~send decoding data~");
                // onSuccess comes first, then the payload in onDecodingData.
                listener.onSuccess(Constants.Command.DECODE);
                listener.onDecodingData(symbol, dataBuffer);

            } else if (action.equals(ACTION_DECODING_TIMEOUT)) {
                // Timeout, cancel and error broadcasts differ only in the error code reported.
                mTriggerState = false;
                if (mCameraCallback != null) mCameraCallback.cancelActiveCaptureSession();
                Utils.log(Utils.LV_INFO, TAG, "~send timeout error~");
                listener.onFail(Constants.Command.DECODE, Constants.Error.DECODE_TIMEOUT);
            } else if (action.equals(ACTION_DECODING_CANCELED)) {
                mTriggerState = false;
                if (mCameraCallback != null) mCameraCallback.cancelActiveCaptureSession();
                Utils.log(Utils.LV_INFO, TAG, "~send canceled error~");
                listener.onFail(Constants.Command.DECODE, Constants.Error.DECODE_CANCELED);
            } else if (action.equals(ACTION_DECODING_ERROR)) {
                mTriggerState = false;
                if(mCameraCallback != null) mCameraCallback.cancelActiveCaptureSession();
                Utils.log(Utils.LV_INFO, TAG, "~send common error~");
                listener.onFail(Constants.Command.DECODE, Constants.Error.COMMON);
            }
        }
    };
    private void registerReceiver() {
        Utils.log(Utils.LV_INFO, TAG, "registerReceiver");
        // The flag stops a second Open from registering the same receiver twice.
        if (mIsRegisterReceiver) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DECODING_DATA);
        filter.addAction(ACTION_DECODING_TIMEOUT);
        filter.addAction(ACTION_DECODING_CANCELED);
        filter.addAction(ACTION_DECODING_ERROR);
        mContext.registerReceiver(receiver, filter);

        mIsRegisterReceiver = true;
    }
    /**
     * Called by Close even if Open never succeeded; the flag turns that into a no-op.
     */
    private void unregisterReceiver() {
        Utils.log(Utils.LV_INFO, TAG, "unregisterReceiver");
        if (!mIsRegisterReceiver) {
            return;
        }

        mContext.unregisterReceiver(receiver);

        mIsRegisterReceiver = false;
    }

    /*
        common util functions
     */
    private boolean checkPermission(String[] permissions) {
        for (String curPermission : permissions) {
            // Returns false at the first permission not granted, so every entry in permissions
            // must be granted.
            if (mContext.checkCallingOrSelfPermission(curPermission) != PackageManager.PERMISSION_GRANTED) {
                Utils.log(Utils.LV_VERBOSE, TAG, "# REQUIRE_PERMISSIONS");
                return false;
            }
        }
        return true;
    }

}
