/*
 * Groups the SDK's fixed values into nested classes: command identifiers, a success and failure
 * pair, negative error codes, system property names and model identifiers. Each group is read on
 * its own by qualified name, such as Constants.Error.NOT_OPEN_STATE. Since every value is a
 * compile-time constant, nothing is created or shared at runtime.
 */
package com.mivivik.android.camerabarcodesdk;

public class Constants {
    /**
     * Values run from 0 to 7 with no gaps, so a new command would take 8 to keep the sequence
     * unbroken.
     */
    public class Command {
        public static final int LICENSE = 0;
        public static final int OPEN = 1;
        public static final int CLOSE = 2;
        public static final int START_DECODE = 3;
        public static final int DECODE = 4;
        public static final int STOP_DECODE = 5;
        public static final int SET_PARAM = 6;
        public static final int GET_PARAM = 7;
    }

    /**
     * FAIL shares -1 with Error.COMMON and Model.ERROR, so a bare -1 only has meaning when the
     * caller knows which group it belongs to.
     */
    public class Result {
        public static final int FAIL = -1;
        public static final int SUCCESS = 0;
    }

    /**
     * Inside Constants the simple name Error means this class, not java.lang.Error. Every code is
     * negative and distinct, running from -1 down to -11.
     */
    public class Error {
        public static final int COMMON = -1;
        public static final int DECODE_TIMEOUT = -2;
        public static final int DECODE_CANCELED = -3;
        public static final int NOT_OPEN_STATE = -4;
        public static final int LICENSE_REQUIRED = -5;
        public static final int NOT_SUPPORT_DEVICE = -6;
        public static final int CANNOT_ACCESS_CAMERA = -7;
        public static final int PERMISSION_REQUIRED = -8;
        public static final int INVALID_INPUT = -9;
        public static final int NETWORK_REQUIRED = -10;

        public static final int NOT_SUPPORTED_YET = -11;
    }

    /**
     * Each value is an Android system property name, given in a form without and a form with the
     * vendor segment.
     */
    protected class PROPERTY {
        protected static final String MODEL_OLD = "ro.bluebird.hardware.model";
        protected static final String MODEL_NEW = "ro.vendor.bluebird.hardware.model";
        protected static final String KEY_OLD = "persist.bluebird.sdckey";
        protected static final String KEY_NEW = "persist.vendor.bluebird.sdckey";
    }

    /**
     * Model numbers run from 0 to 9; ERROR is -1, outside that range.
     */
    protected class Model {
        protected static final int ERROR = -1;

        protected static final int RT080 = 0;
        protected static final int EF501 = 1;
        protected static final int RP350 = 2;
        protected static final int EF401 = 3;
        protected static final int EF501_APQ = 4;
        protected static final int EF501_MIMO = 5;
        protected static final int VF550 = 6;
        protected static final int EF401_APQ = 7;
        protected static final int HF550 = 8;
        protected static final int HF450 = 9;
    }
}
