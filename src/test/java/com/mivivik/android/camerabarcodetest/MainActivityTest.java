/*
 * Checks MainActivity's own behaviour, each time from a fresh launch: its first screen, the
 * options menu, the licence actions, Open and the permission result. Menu items are picked by
 * index: 0 is the licence status, 1 manual activation, 2 automatic activation and 3 the version.
 * Every licence or reader action is followed by settle, so the reader's worker threads finish and
 * their results reach the screen. The licence side answers each activation with a refusal, so
 * outcomes show up as the fromWhere and reason codes in successTxt.
 */
package com.mivivik.android.camerabarcodetest;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import static com.mivivik.android.camerabarcodetest.StartApp.settle;
import static com.mivivik.android.camerabarcodetest.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* What the app does in front of the licence check, each from the app as it is started. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The key is 39 characters: three groups of 10 and one of 6, joined by three dashes. That
     * length gets past the local check, unlike the 10-character key used below.
     */
    private static final String KEY_39 = "ABCDEFGHIJ-ABCDEFGHIJ-ABCDEFGHIJ-ABCDEF";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        controller = StartApp.launch();
        activity = controller.get();
    }

    /**
     * Menu item 1 opens a dialog with a text field. The key typed there is submitted with the
     * positive button.
     */
    private void activateManually(String key) throws Exception {
        shadowOf(activity).clickMenuItem(1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(key);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void startShowsClosedReaderAndAsksForPermissions() {
        assertEquals("Status : STATUS_CLOSE", text(activity, R.id.statusTxt));
        assertEquals("Open", text(activity, R.id.btn1));
        assertEquals("Result", text(activity, R.id.resultTitle));
        // setUpDevice granted them all; without the camera the app asks for it
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.REQUEST_PERMISSIONS, shadowOf(asking).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void licenceStatusIsDeactivated() throws Exception {
        shadowOf(activity).clickMenuItem(0);
        settle();
        assertEquals("License DEACTIVATED", text(activity, R.id.resultTxt));
    }

    /**
     * The 10-character key is refused before any licence request, with reason -9. The 39-character
     * key reaches the licence side and is refused there, with reason -5. Both report fromWhere 0.
     */
    @Test
    public void manualActivationRejectsWrongLengthAndIsRefused() throws Exception {
        activateManually("0123456789");
        assertEquals("Activate License Failed", text(activity, R.id.resultTxt));
        assertEquals("Failed : 0 / Reason : -9", text(activity, R.id.successTxt));
        activateManually(KEY_39);
        assertEquals("Failed : 0 / Reason : -5", text(activity, R.id.successTxt));
    }

    /**
     * Automatic activation reads its key from a system property. When the property is absent it
     * fails with reason -6. Once the property holds a 39-character key, the request is made and
     * refused with reason -5.
     */
    @Test
    public void autoActivationNeedsTheDeviceKey() throws Exception {
        shadowOf(activity).clickMenuItem(2);
        settle();
        assertEquals("Failed : 0 / Reason : -6", text(activity, R.id.successTxt));
        ShadowSystemProperties.override("persist.vendor.bluebird.sdckey", KEY_39);
        shadowOf(activity).clickMenuItem(2);
        settle();
        assertEquals("Activate License Failed", text(activity, R.id.resultTxt));
        assertEquals("Failed : 0 / Reason : -5", text(activity, R.id.successTxt));
    }

    /**
     * Without a key argument, deactivation reads the same system property and fails with reason
     * -6. With a key, the service broadcasts a deactivation, so the request succeeds with
     * fromWhere -1.
     */
    @Test
    public void deactivationSucceedsWithKeyAndNeedsTheDeviceKeyWithout() throws Exception {
        activity.mReader.DeactivateCameraBarcodeLicense();
        settle();
        assertEquals("Failed : -1 / Reason : -6", text(activity, R.id.successTxt));
        activity.mReader.DeactivateCameraBarcodeLicense(KEY_39);
        settle();
        assertEquals("Deactivate License Success", text(activity, R.id.resultTxt));
        assertEquals("Success : -1", text(activity, R.id.successTxt));
    }

    @Test
    public void versionToast() {
        shadowOf(activity).clickMenuItem(3);
        assertEquals("VERSION 1.1.2", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The barcode menu item is shown only when the device's barcode system property is "1".
     * Selecting it starts another app's main activity.
     */
    @Test
    public void barcodeItemOnlyWithTheDeviceAppAndOpensIt() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.barcode).isVisible());

        ShadowSystemProperties.override("ro.vendor.bluebird.barcode", "1");
        menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.barcode).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.barcode));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("kr.co.bluebird.android.BarcodeTest", intent.getComponent().getPackageName());
        assertEquals("kr.co.bluebird.android.BarcodeTest.MainActivity", intent.getComponent().getClassName());
    }

    /**
     * Open goes through the licence check and is refused with reason -5, so the button keeps its
     * Open label.
     */
    @Test
    public void openIsRefusedByTheLicence() throws Exception {
        activity.findViewById(R.id.btn1).performClick();
        settle();
        assertEquals("Open Failed", text(activity, R.id.resultTxt));
        assertEquals("Failed : 1 / Reason : -5", text(activity, R.id.successTxt));
        assertEquals("Open", text(activity, R.id.btn1));
    }

    /**
     * The wait is real time, not looper time: it is just over 10 seconds before settle collects
     * the timeout the reader reports.
     */
    @Test
    public void licenceActionWithoutAnswerTimesOut() throws Exception {
        // after a pause the licence receiver is gone, so the refusal never arrives
        controller.pause().resume();
        activateManually(KEY_39);
        Thread.sleep(10500);
        settle();
        assertEquals("Failed result : Timeout", text(activity, R.id.successTxt));
    }

    /**
     * One denied permission out of the three is enough for the activity to show the toast and
     * finish.
     */
    @Test
    public void refusedPermissionFinishes() {
        activity.onRequestPermissionsResult(MainActivity.REQUEST_PERMISSIONS,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED});
        assertEquals("Please allow all permissions for using this application", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
