/*
 * STAND-IN, not the device's code: a plain replacement for the device's camera-barcode system
 * service ("cameraBarcodeService"), with only the members CameraBarcodeReader calls. Frames are
 * decoded for real by ZXing. It also stands in for the licence server, and that side always
 * refuses: no key, date or setting makes a licence valid.
 */
package com.bluebird.payment.barcode;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraBarcodeServiceManager {

    private static final String ACTION_DECODING_DATA = "com.bluebird.andorid.camerabarcode.decoding.data";
    private static final String ACTION_DECODING_TIMEOUT = "com.bluebird.andorid.camerabarcode.decoding.timeout";
    private static final String ACTION_DECODING_CANCELED = "com.bluebird.android.camerabarcode.decoding.canceled";
    private static final String ACTION_LICENSE_ACTIVATED = "com.bluebird.android.camerabarcode.license.activated";
    private static final String ACTION_LICENSE_DEACTIVATED = "com.bluebird.android.camerabarcode.license.deactivated";

    private static final String EXTRA_SYMBOL = "EXTRA_SYMBOL";
    private static final String EXTRA_DATA = "EXTRA_DATA";

    // The SDK's symbology parameters (below 500) and the service's symbol ids are both the ordinals
    // of ZXing's BarcodeFormat; the one mode is the decode timeout in seconds.
    private static final int MODE_TIMEOUT = 500;
    private static final int DEFAULT_TIMEOUT_SECONDS = 10;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Integer> mParams = new HashMap<>();
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            if (!mDecoding) return;
            mDecoding = false;
            mContext.sendBroadcast(new Intent(ACTION_DECODING_TIMEOUT));
        }
    };

    private boolean mOpened;
    private boolean mDecoding;
    private boolean mReturnRequested;
    private int mWidth;
    private int mHeight;

    public CameraBarcodeServiceManager(Context context) {
        mContext = context;
        for (BarcodeFormat format : BarcodeFormat.values()) {
            mParams.put(format.ordinal(), 1);
        }
        mParams.put(MODE_TIMEOUT, DEFAULT_TIMEOUT_SECONDS);
    }

    /* Licence: the server behind it never grants one. */

    public int initializeLicenseManager(String key) {
        mReturnRequested = false;
        return 0;
    }

    public boolean checkValidLicense() {
        return false;
    }

    public int getLicenseDemoDays() {
        return 0;
    }

    public int returnLicenseManager(String key) {
        mReturnRequested = true;
        return 0;
    }

    public void sendLicenseRequest() {
        mContext.sendBroadcast(new Intent(mReturnRequested ? ACTION_LICENSE_DEACTIVATED : ACTION_LICENSE_ACTIVATED));
    }

    /* Reader */

    public void cameraBarcodeOpen() {
        mOpened = true;
    }

    public void cameraBarcodeClose() {
        mOpened = false;
        mDecoding = false;
        mHandler.removeCallbacks(mTimeout);
    }

    public int setCallback() {
        return mOpened ? 0 : -1;
    }

    public void setPreviewSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void cameraBarcodeStartDecode() {
        mDecoding = true;
        mHandler.removeCallbacks(mTimeout);
        mHandler.postDelayed(mTimeout, mParams.get(MODE_TIMEOUT) * 1000L);
    }

    public void cameraBarcodeStopDecode() {
        if (!mDecoding) return;
        mDecoding = false;
        mHandler.removeCallbacks(mTimeout);
        mContext.sendBroadcast(new Intent(ACTION_DECODING_CANCELED));
    }

    /* Decoding: one luminance byte per pixel, mWidth x mHeight. */

    public void sendFrameData(byte[] luminance) {
        if (!mDecoding || luminance == null || luminance.length < mWidth * mHeight) return;
        List<BarcodeFormat> formats = new ArrayList<>();
        for (BarcodeFormat format : BarcodeFormat.values()) {
            if (mParams.get(format.ordinal()) == 1) formats.add(format);
        }
        if (formats.isEmpty()) return;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, mWidth, mHeight, 0, 0, mWidth, mHeight, false))));
        } catch (ReaderException e) {
            return;
        }
        mDecoding = false;
        mHandler.removeCallbacks(mTimeout);
        Intent intent = new Intent(ACTION_DECODING_DATA);
        intent.putExtra(EXTRA_SYMBOL, result.getBarcodeFormat().ordinal());
        intent.putExtra(EXTRA_DATA, result.getText().getBytes(StandardCharsets.UTF_8));
        mContext.sendBroadcast(intent);
    }

    /* Parameters */

    public int getSDLSymbol(int param) {
        return param >= 0 && param < BarcodeFormat.values().length ? param : -1;
    }

    public int getSDLMode(int param) {
        return param == MODE_TIMEOUT ? MODE_TIMEOUT : -1;
    }

    public int getBBSymbol(int symbol) {
        return getSDLSymbol(symbol);
    }

    public int setParam(int symbol, String value) {
        int number;
        try {
            number = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
        boolean valid = symbol == MODE_TIMEOUT ? number > 0 : (number == 0 || number == 1);
        if (!valid || !mParams.containsKey(symbol)) return -1;
        mParams.put(symbol, number);
        return 0;
    }

    public int getParam(int symbol) {
        Integer value = mParams.get(symbol);
        return value == null ? -1 : value;
    }
}
