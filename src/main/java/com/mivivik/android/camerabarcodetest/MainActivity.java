/*
 * Drives a camera barcode reader from a test screen: buttons and menu items set shared request
 * fields and start a short-lived ExecuteAPI thread, which calls the matching CameraBarcodeReader
 * method. Results come back through the CameraBarcodeListener callbacks, which update
 * mCurrentStatus and post text to mHandler, so the result, status and success/fail views are set
 * on the main thread. mCurrentStatus moves between STATUS_CLOSE, STATUS_OPEN and STATUS_DECODE and
 * decides what each button does. mSavedStatus keeps that state across onPause so that onResume can
 * reopen the reader. Decoding swaps in a preview layout, and the main layout is restored and
 * rebound by initialize() after a decode result, a decode failure or a pause while decoding.
 */
package com.mivivik.android.camerabarcodetest;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivik.android.camerabarcodesdk.CameraBarcodeListener;
import com.mivivik.android.camerabarcodesdk.CameraBarcodeReader;
import com.mivivik.android.camerabarcodesdk.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the reader's listener in onResume and unregisters in onPause, so callbacks
 * are tied to the period while the activity is resumed.
 */
public class MainActivity extends AppCompatActivity implements CameraBarcodeListener {

    private static final String TAG = "MainActivity";

    /**
     * Reader state as this screen tracks it; it changes only in the listener callbacks,
     * initialize() and onPause, not at the moment a request is sent.
     */
    private static final String STATUS_CLOSE = "STATUS_CLOSE";
    private static final String STATUS_OPEN = "STATUS_OPEN";
    private static final String STATUS_DECODE = "STATUS_DECODE";

    private Context mContext;

    /**
     * mCurrentStatus is the state now; mSavedStatus is the state captured in onPause, which
     * resetCurrentView compares against on resume to decide whether to reopen.
     */
    private String mCurrentStatus;
    private String mSavedStatus;

    private ProgressDialog mProgressDialog;

    private TextView mStatusText;
    private TextView mSuccessFailText;
    private EditText mResultText;
    private EditText mSetParam;
    private EditText mSetParamValue;
    private EditText mGetParam;

    private Button mOpenButton;
    private Button mDecodeButton;
    private Button mSetParamButton;
    private Button mGetParamButton;

    private InputMethodManager inputMethodManager;

    /**
     * Created in onCreate; every ExecuteAPI thread and several menu actions use it, and onResume
     * registers this activity on it.
     */
    public CameraBarcodeReader mReader;

    private TextureView mPreviewTexture;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSIONS = 5555;
    private String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Runs one reader call off the main thread, chosen by mApiIndex at the moment the thread is
     * created, so callers set mApiIndex before creating it (and mParam, mValue or mKey just
     * before start()). Index map: 0 license status, 1 Open, 2 Close, 3 StartDecode, 4 StopDecode, 5
     * SetParameter, 6 GetParameter, 7 and 9 activate or deactivate with mKey, 8 and 10 the same
     * without a key. Apart from index 0, results come back only through the listener callbacks.
     */
    private class ExecuteAPI extends Thread {
        private final int mIndex = mApiIndex;

        public void run() {
            switch (mIndex) {
                case 0:
                    // The license check returns its answer directly, so it is posted to mHandler
                    // here instead of arriving through a callback.
                    if (mReader.checkLicenseStatus()) {
                        mHandler.obtainMessage(MSG_RESULT, "License ACTIVATED").sendToTarget();
                    } else {
                        mHandler.obtainMessage(MSG_RESULT, "License DEACTIVATED").sendToTarget();
                    }
                    break;
                case 1:
                    mReader.Open();
                    break;
                case 2:
                    mReader.Close();
                    break;
                case 3:
                    // Needs mPreviewTexture, which exists only after showPreviewScreen has
                    // inflated the preview layout.
                    mReader.StartDecode(mPreviewTexture);
                    break;
                case 4:
                    mReader.StopDecode();
                    break;
                case 5:
                    mReader.SetParameter(mParam, mValue);
                    break;
                case 6:
                    mReader.GetParameter(mParam);
                    break;
                case 7:
                    mReader.ActivateCameraBarcodeLicense(mKey);
                    break;
                case 8:
                    mReader.ActivateCameraBarcodeLicense();
                    break;
                case 9:
                    mReader.DeactivateCameraBarcodeLicense(mKey);
                    break;
                case 10:
                    mReader.DeactivateCameraBarcodeLicense();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Menu item IDs; the first four are added in onCreateOptionsMenu, and all of them are matched
     * in onOptionsItemSelected.
     */
    final int CHECK_LICENSE_STATUS = 0, MANUAL_ACTIVATE = 1, AUTO_ACTIVATE = 2;
    final int GET_SDK_VERSION = 3;
    final int MANUAL_DEACTIVATE = 100, AUTO_DEACTIVATE = 101;
    final int ACTIVATE_WITH_SERIAL = 102;
    /**
     * lastIdx + 1, which is 4, is the menu position that onPrepareOptionsMenu may hide.
     */
    int lastIdx = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;
        // initialize() runs after setContentView so its findViewById lookups resolve. It also sets
        // both status fields to STATUS_CLOSE before onResume reads them.
        initialize();
        // Runtime permission requests exist from API 23 (M); on older releases the manifest grants
        // these at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkPermission();

        // The reader is created right after the permission request is sent, without waiting for
        // the user's answer.
        mReader = new CameraBarcodeReader(mContext);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume both statuses are STATUS_CLOSE, so this only shows the status; after
        // a pause from an open or decoding state it reopens the reader.
        resetCurrentView();
        if (mReader != null) mReader.RegisterListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved before mCurrentStatus is changed below, so resetCurrentView can tell what to
        // restore.
        mSavedStatus = mCurrentStatus;
        if (!mCurrentStatus.equals(STATUS_CLOSE)) {
            // While decoding, the decode is stopped and the main layout is restored and rebound
            // before the reader is closed; initialize() resets mSavedStatus, so it is set back.
            if (mCurrentStatus.equals(STATUS_DECODE)) {
                mApiIndex = 4;
                new ExecuteAPI().start();
                setContentView(R.layout.activity_main);
                initialize();
                mSavedStatus = STATUS_DECODE;
            }
            // Status is set to closed here instead of in onSuccess(2), since the listener is
            // unregistered just below.
            mCurrentStatus = STATUS_CLOSE;
            mApiIndex = 2;
            new ExecuteAPI().start();
        }
        if (mReader != null) mReader.UnregisterListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Item IDs double as the case labels in onOptionsItemSelected; R.menu.main's item has a
        // higher orderInCategory, so it comes after these in menu order.
        menu.add(0, CHECK_LICENSE_STATUS, 0, "Check License Status");
        menu.add(0, MANUAL_ACTIVATE, 0, "Activate(Manual)");
        menu.add(0, AUTO_ACTIVATE, 0, "Activate(Auto)");
        menu.add(0, GET_SDK_VERSION, 0, "SDK Version Info");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If this system property is not exactly "1", the item at position lastIdx + 1 is hidden;
        // positions count the four items added in onCreateOptionsMenu first, then R.menu.main's.
        String hasCameraBarcode = SystemProperties.get("ro.vendor.bluebird.barcode", "");
        if (!hasCameraBarcode.equals("1")) {
            menu.getItem(lastIdx + 1).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CHECK_LICENSE_STATUS:
                mApiIndex = 0;
                new ExecuteAPI().start();
                break;
            case MANUAL_ACTIVATE:
                licenseDialog(true);
                break;
            case AUTO_ACTIVATE:
                // The progress dialog is shown before the thread starts, so its 10-second timer
                // also covers a callback that never comes.
                showProgressDialog(true);
                mApiIndex = 8;
                new ExecuteAPI().start();
                break;
            case GET_SDK_VERSION:
                // getVersion is called on the main thread, unlike the other reader calls.
                Toast.makeText(mContext, mReader.getVersion(), Toast.LENGTH_SHORT).show();
                break;
            case MANUAL_DEACTIVATE:
                licenseDialog(false);
                break;
            case AUTO_DEACTIVATE:
                showProgressDialog(true);
                mApiIndex = 10;
                new ExecuteAPI().start();
                break;
            case ACTIVATE_WITH_SERIAL:
                // This activation calls the reader directly on the main thread instead of through
                // ExecuteAPI, and only when the device serial equals the fixed string;
                // Build.getSerial needs READ_PHONE_STATE, which checkPermission requests.
                if (Build.getSerial().equals("VF550XXXXXXXX")) {
                    showProgressDialog(true);
                    mReader.ActivateCameraBarcodeLicense("YOUR-LICENSE-KEY");
                }
                else {
                    Toast.makeText(mContext, "Check the serial number of device", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.barcode:
                callBarcodeApp();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts another app's launcher activity by its explicit component, in a new task.
     */
    private void callBarcodeApp() {
        ComponentName cn = new ComponentName("kr.co.bluebird.android.BarcodeTest",
                "kr.co.bluebird.android.BarcodeTest.MainActivity");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(cn);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * isActivate picks index 7 (activate with key) or 9 (deactivate with key); both use the text
     * typed into the dialog's R.id.input field. The dialog is not cancelable, so only OK or Cancel
     * closes it.
     */
    private void licenseDialog(final boolean isActivate) {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setView(R.layout.license_dialog);
        alertDlg.setTitle("License Key").setMessage("Enter the license key for using the camera barcode feature")
                .setCancelable(false);
        alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The dialog passed in is the shown AlertDialog, so findViewById reaches the
                // inflated license_dialog view.
                String licenseKey = ((EditText) ((Dialog) dialog).findViewById(R.id.input)).getText().toString();
                if (licenseKey != null) {
                    showProgressDialog(true);
                    // mKey must be set before start(), as the thread reads it when it runs.
                    mKey = licenseKey;
                    if (isActivate)
                        mApiIndex = 7;
                    else
                        mApiIndex = 9;
                    new ExecuteAPI().start();
                }
            }
        });
        alertDlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alertDlg.create().show();
    }

    /**
     * Binds the views of whichever layout is current, so it must run again after every
     * setContentView(R.layout.activity_main). It also resets both statuses to STATUS_CLOSE, which
     * callers override afterwards when the reader is still open.
     */
    private void initialize() {
        mCurrentStatus = STATUS_CLOSE;
        mSavedStatus = STATUS_CLOSE;

        TextView title = findViewById(R.id.resultTitle);
        title.setText("Result");
        mResultText = findViewById(R.id.resultTxt);

        mSetParam = findViewById(R.id.edit1);
        mSetParamValue = findViewById(R.id.edit2);
        mGetParam = findViewById(R.id.edit3);

        mStatusText = findViewById(R.id.statusTxt);
        mSuccessFailText = findViewById(R.id.successTxt);

        mOpenButton = findViewById(R.id.btn1);
        // refreshButton needs mOpenButton, so it is called right after the lookup.
        refreshButton();
        mOpenButton.setOnClickListener(buttonClicked);

        mDecodeButton = findViewById(R.id.btn2);
        mDecodeButton.setOnClickListener(buttonClicked);

        mSetParamButton = findViewById(R.id.btn3);
        mSetParamButton.setOnClickListener(buttonClicked);

        mGetParamButton = findViewById(R.id.btn4);
        mGetParamButton.setOnClickListener(buttonClicked);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * Shared listener for the four buttons. Decode and the two parameter buttons act only in
     * STATUS_OPEN. Otherwise they post a failure in the same format as onFail (code 3, 6 or 7 with
     * reason -4) and do not call the reader.
     */
    private View.OnClickListener buttonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn1:
                    // Open when closed, otherwise Close, which also covers STATUS_DECODE. Only
                    // opening shows the progress dialog.
                    if (mCurrentStatus.equals(STATUS_CLOSE)) {
                        showProgressDialog(true);
                        mHandler.obtainMessage(MSG_RESULT, "CAMERA_BARCODE_OPEN").sendToTarget();
                        mApiIndex = 1;
                    } else {
                        mHandler.obtainMessage(MSG_RESULT, "CAMERA_BARCODE_CLOSE").sendToTarget();
                        mApiIndex = 2;
                    }

                    new ExecuteAPI().start();
                    break;
                case R.id.btn2:
                    // StartDecode is not started here. showPreviewScreen swaps in the texture
                    // view, and its onSurfaceTextureAvailable starts ExecuteAPI, which reads the
                    // mApiIndex of 3 set below.
                    if (mCurrentStatus == STATUS_OPEN) {
                        showPreviewScreen();
                        mHandler.obtainMessage(MSG_RESULT, "START_DECODE").sendToTarget();
                        mApiIndex = 3;
                    } else {
                        mHandler.obtainMessage(MSG_SUCCESS_FAIL, "Failed : 3 / Reason : -4").sendToTarget();
                        mHandler.obtainMessage(MSG_RESULT, "StartDecode Failed").sendToTarget();
                        mHandler.obtainMessage(MSG_STATUS, "Status : " + mCurrentStatus).sendToTarget();
                    }
                    break;
                case R.id.btn3:
                    // The parameter ID is parsed as a decimal int, so text "12" gives mParam 12,
                    // while the value is passed on as a string.
                    if (mCurrentStatus == STATUS_OPEN) {
                        String param = mSetParam.getText().toString();
                        String value = mSetParamValue.getText().toString();
                        if (param.equals("") || value.equals("")) {
                            Toast.makeText(mContext, "Please input parameter", Toast.LENGTH_SHORT).show();
                        } else {
                            mParam = Integer.parseInt(param);
                            mValue = value;
                            mApiIndex = 5;
                            new ExecuteAPI().start();
                        }
                    } else {
                        mHandler.obtainMessage(MSG_SUCCESS_FAIL, "Failed : 6 / Reason : -4").sendToTarget();
                        mHandler.obtainMessage(MSG_RESULT, "SetParameter Failed").sendToTarget();
                        mHandler.obtainMessage(MSG_STATUS, "Status : " + mCurrentStatus).sendToTarget();
                    }
                    // The keyboard is hidden whether or not the call was sent.
                    inputMethodManager.hideSoftInputFromWindow(mSetParam.getWindowToken(), 0);
                    break;
                case R.id.btn4:
                    if (mCurrentStatus == STATUS_OPEN) {
                        String param = mGetParam.getText().toString();
                        if (param.equals("")) {
                            Toast.makeText(mContext, "Please input paramter", Toast.LENGTH_SHORT).show();
                        } else {
                            mParam = Integer.parseInt(param);
                            mApiIndex = 6;
                            new ExecuteAPI().start();
                        }
                    } else {
                        mHandler.obtainMessage(MSG_SUCCESS_FAIL, "Failed : 7 / Reason : -4").sendToTarget();
                        mHandler.obtainMessage(MSG_RESULT, "GetParameter Failed").sendToTarget();
                        mHandler.obtainMessage(MSG_STATUS, "Status : " + mCurrentStatus).sendToTarget();
                    }
                    inputMethodManager.hideSoftInputFromWindow(mGetParam.getWindowToken(), 0);
                    break;
            }
        }
    };

    @Override
    public void onSuccess(int fromWhere) {
        Log.d(TAG, "[onSuccess] " + fromWhere);
        if (fromWhere == Constants.Command.LICENSE) {
            mHandler.obtainMessage(MSG_RESULT, "Activate License Success").sendToTarget();
            showProgressDialog(false);
        } else if (fromWhere == -1) {
            mHandler.obtainMessage(MSG_RESULT, "Deactivate License Success").sendToTarget();
            showProgressDialog(false);
        } else if (fromWhere == Constants.Command.OPEN) {
            mCurrentStatus = STATUS_OPEN;
            showProgressDialog(false);
        } else if (fromWhere == Constants.Command.CLOSE) {
            mCurrentStatus = STATUS_CLOSE;
        } else if (fromWhere == Constants.Command.START_DECODE) {
            mCurrentStatus = STATUS_DECODE;
        } else if (fromWhere == Constants.Command.DECODE) {
            mCurrentStatus = STATUS_OPEN;
        } else if (fromWhere == Constants.Command.STOP_DECODE) {
            mCurrentStatus = STATUS_OPEN;
        } else if (fromWhere == Constants.Command.SET_PARAM) {
            mHandler.obtainMessage(MSG_RESULT, "SET_PARAMETER Success").sendToTarget();
        }

        // Every success, including codes not matched above, reports its code and refreshes the
        // Open/Close label.
        mHandler.obtainMessage(MSG_SUCCESS_FAIL, "Success : " + fromWhere).sendToTarget();
        mHandler.obtainMessage(MSG_STATUS, "Status : " + mCurrentStatus).sendToTarget();
        refreshButton();
    }

    @Override
    public void onFail(int fromWhere, int reason) {
        Log.w(TAG, "[onFail] " + fromWhere + " :: " + reason);
        String statusMsg = "failed";
        if (fromWhere == Constants.Command.LICENSE) {
            statusMsg = "Activate License Failed";
            showProgressDialog(false);
        } else if (fromWhere == -1) {
            statusMsg = "Deactivate License Failed";
            showProgressDialog(false);
        } else if (fromWhere == Constants.Command.OPEN) {
            statusMsg = "Open Failed";
            showProgressDialog(false);
        } else if (fromWhere == Constants.Command.CLOSE) {
            statusMsg = "Close Failed";
        } else if (fromWhere == Constants.Command.START_DECODE) {
            statusMsg = "StartDecode Failed";
        } else if (fromWhere == Constants.Command.DECODE) {
            if (reason == Constants.Error.DECODE_TIMEOUT) {
                statusMsg = "Decode Timeout";
            } else if (reason == Constants.Error.DECODE_CANCELED) {
                statusMsg = "Decode Canceled";
            } else {
                statusMsg = "Decode Failed";
            }
            // A failed decode returns from the preview layout to the main one. initialize()
            // rebinds the views and resets status to closed, so both fields are set back to open
            // after it.
            setContentView(R.layout.activity_main);
            initialize();
            mCurrentStatus = STATUS_OPEN;
            mSavedStatus = STATUS_OPEN;
        } else if (fromWhere == Constants.Command.STOP_DECODE) {
            statusMsg = "StopDecode Failed";
        } else if (fromWhere == Constants.Command.SET_PARAM) {
            statusMsg = "SetParameter Failed";
        } else if (fromWhere == Constants.Command.GET_PARAM) {
            statusMsg = "GetParameter Failed";
        }
        // Posted after the branch so the status line shows mCurrentStatus as updated above.
        mHandler.obtainMessage(MSG_RESULT, statusMsg).sendToTarget();
        mHandler.obtainMessage(MSG_STATUS, "Status : " + mCurrentStatus).sendToTarget();
        mHandler.obtainMessage(MSG_SUCCESS_FAIL, "Failed : " + fromWhere + " / Reason : " + reason).sendToTarget();
        refreshButton();
    }

    @Override
    public void onDecodingData(int id, byte[] data) {
        Log.i(TAG, "[onDecodingData] ID = " + id + " / Data = " + new String(data));
        setContentView(R.layout.activity_main);
        initialize();
        mCurrentStatus = STATUS_OPEN;
        mSavedStatus = STATUS_OPEN;

        mHandler.obtainMessage(MSG_SUCCESS_FAIL, "Success : 4").sendToTarget();
        mHandler.obtainMessage(MSG_RESULT, "[Symbology] " + id + "\n[Data] " + new String(data)).sendToTarget();
        mHandler.obtainMessage(MSG_STATUS, "Status : " + mCurrentStatus).sendToTarget();
        refreshButton();
    }

    @Override
    public void onGetParameter(int param, String value) {
        Log.i(TAG, "[onGetParameter] " + param + " :: " + value);
        mHandler.obtainMessage(MSG_RESULT, "Get parameter result\n" + "parameter : " + param +
                " / value : " + value).sendToTarget();
    }

    /**
     * Replaces the whole content view, so the main layout's views are detached until initialize()
     * runs again.
     */
    private void showPreviewScreen() {
        Log.v(TAG, "showPreviewScreen");

        setContentView(R.layout.preview_texture);

        mPreviewTexture = findViewById(R.id.cameraTextureView);
        mPreviewTexture.setOnClickListener(mClickListener);
        mPreviewTexture.setSurfaceTextureListener(mTextureListener);
    }

    /**
     * Tapping the preview requests StopDecode (index 4).
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mApiIndex = 4;
            new ExecuteAPI().start();
        }
    };

    private TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.v(TAG, "onSurfaceTextureAvailable, width = " + width + ", height = " + height);
            // Uses whatever mApiIndex holds when the surface is ready; the decode button sets it
            // to 3 right after showPreviewScreen, and that click handler finishes on the main
            // thread before this callback can run there.
            new ExecuteAPI().start();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * Gathers only the permissions not yet granted and requests them in one call; returns true
     * when none are missing.
     */
    private boolean checkPermission() {
        List<String> listPermissionsNeeded = new ArrayList<>();

        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(mContext, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_PERMISSIONS);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (Arrays.asList(this.permissions).contains(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(mContext, "Please allow all permissions for using this application", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                } else {
                    Toast.makeText(mContext, "Please allow all permissions for using this application", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Does nothing until initialize() has bound the button. The label is Open only in
     * STATUS_CLOSE; open and decoding both show Close.
     */
    private void refreshButton() {
        if(mOpenButton == null) {
            return;
        }
        if (mCurrentStatus.equals(STATUS_CLOSE))
            mOpenButton.setText("Open");
        else
            mOpenButton.setText("Close");
    }

    private void resetCurrentView() {
        // The reader is reopened only when the state saved in onPause was open or decoding and
        // differs from the current one. A decoding session comes back only as open, since only
        // Open is called.
        if (mSavedStatus.equals(mCurrentStatus) || mSavedStatus.equals(STATUS_CLOSE)) {
            mHandler.obtainMessage(MSG_STATUS, "Status : " + mCurrentStatus).sendToTarget();
            refreshButton();
        } else {
            showProgressDialog(true);
            mApiIndex = 1;
            new ExecuteAPI().start();
        }
    }

    /*
    progress 창을 표시한다. Timer를 사용하여 10초 동안 결과가 없을경우,
    Timeout 처리 및 progress는 dismiss 한다.
     */
    private void showProgressDialog(boolean show) {
        Log.i(TAG, "showProgressDialog = " + show);
        // The dialog is built once and reused. Every call cancels the previous timer first, so a
        // new show restarts the full 10 seconds and a hide leaves no timer pending.
        if (show && mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle("Notice");
            mProgressDialog.setMessage("Activating Camera Barcode...");
            mProgressDialog.setCancelable(false);
        }

        stopProgressTimer();
        if (show) {
            Log.d(TAG, "dialog show");
            mProgressDialog.show();
            startProgressTimer();
        } else {
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
        }
    }

    private Timer mTimer;

    /**
     * Fires once after 10000 ms on the Timer's own thread. It acts only if the dialog is still
     * showing, and sends the timeout text to the success/fail view.
     */
    private void startProgressTimer() {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.obtainMessage(MSG_SUCCESS_FAIL, "Failed result : Timeout").sendToTarget();
                        }
                    });
                }
            }
        }, 10000);
    }

    /**
     * cancel stops the pending task and purge drops it from the queue. The field is cleared so the
     * next start makes a new Timer.
     */
    private void stopProgressTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        mTimer = null;
    }

    /**
     * Request arguments written on the main thread and read by ExecuteAPI (mApiIndex when it is
     * created, the others in run); each keeps its value until it is overwritten.
     */
    private String mKey;
    private int mParam;
    private String mValue;
    private int mApiIndex;

    private static final int MSG_RESULT = 0;
    private static final int MSG_STATUS = 1;
    private static final int MSG_SUCCESS_FAIL = 2;

    /**
     * Created on the main thread with no looper argument, so it runs on the main looper and every
     * view update below happens there; messages with a null payload are ignored.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESULT:
                    if (msg.obj != null)
                        mResultText.setText((String) msg.obj);
                    break;
                case MSG_STATUS:
                    if (msg.obj != null)
                        mStatusText.setText((String) msg.obj);
                    break;
                case MSG_SUCCESS_FAIL:
                    if (msg.obj != null)
                        mSuccessFailText.setText((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };
}
