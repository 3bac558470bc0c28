/*
 * Callbacks through which CameraBarcodeReader reports the result of each request. fromWhere is one
 * of Constants.Command (-1 for a license deactivation), reason one of Constants.Error.
 */
package com.mivivik.android.camerabarcodesdk;

public interface CameraBarcodeListener {
    void onSuccess(int fromWhere);

    void onFail(int fromWhere, int reason);

    void onDecodingData(int id, byte[] data);

    void onGetParameter(int param, String value);
}
