package com.zalvotor.ras1ution.AppUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * State shared by the activities and fragments, and small helpers they call.
 */
public class Global {
    private static final String PREFERENCES_NAME = "ras1ution";

    /** The attached page, one of MainActivity's ATTCH_ values; 0 means none yet. */
    public static int iAttchFragmentIndex = 0;
    public static ArrayList<String> macAddressList = new ArrayList<>();
    public static String myDeviceID = "";
    public static String nowFwVersion = "";

    /** The configuration read from the device. */
    public static BaseConfig cConfig = new BaseConfig();
    /** The configuration being edited and saved. */
    public static BaseConfig setConfig = new BaseConfig();
    public static BaseConfig ReciveWheelData;
    public static boolean bConfigModify = false;
    public static boolean bDoDisconnect = false;
    public static boolean bWaitReStart = false;

    public static String LoadConfigName = "";
    public static String setLoadConfigName = "";
    public static String SaveConfigName = "";

    public static String GetNewFwVersion = "";
    public static ArrayList<String> fwList = new ArrayList<>();
    public static volatile boolean fwListDownloadDone = false;
    public static boolean fwListDownloadError = false;
    public static String newFwVersion = "";
    public static String newFwName = "";
    public static String newFwDisplayName = "";
    public static String newFwClientPath = "";
    /** 0 pending, 1 done, 2 no positive reply, 3 login failed, 4 folder missing, 5 file missing. */
    public static volatile int newFwDownloadResult = 0;
    public static String newFwCodeCheckSum = "";

    private static ProgressDialog progressDialogForLoading;

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getSharedPreferenceEditor(Context context) {
        return getSharedPreferences(context).edit();
    }

    public static void ProgressDialogForLoading(Context context, String message) {
        DismissProgressDialogForLoading();
        progressDialogForLoading = ProgressDialog.show(context, "", message, true, false);
    }

    public static void DismissProgressDialogForLoading() {
        if (progressDialogForLoading != null) {
            progressDialogForLoading.dismiss();
            progressDialogForLoading = null;
        }
    }

    /**
     * Hex text of value, left-padded with '0' to digits characters: (11, 2) gives "0B".
     */
    public static String convertDecimalToHex(int value, int digits) {
        return getFillString(Integer.toHexString(value).toUpperCase(), digits, "0");
    }

    /**
     * Hex text of the byte, left-filled to length: (0x0A, 2, "0") gives "0A".
     */
    public static String getFillString(byte b, int length, String fill) {
        return getFillString(Integer.toHexString(b & 0xFF).toUpperCase(), length, fill);
    }

    private static String getFillString(String text, int length, String fill) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < length) {
            sb.insert(0, fill);
        }
        return sb.toString();
    }

    /**
     * The app writes its log through Logcat only, so there is no log file to delete.
     */
    public static void deleteLog() {
    }

    /**
     * Resets the function settings of setConfig to their centre values; the mode and the remap
     * stay as they are.
     */
    public static void Set_setConfig_Fun_to_Default() {
        setConfig.iFeedBackPW = 128;
        setConfig.iRotation = 128;
        setConfig.iLanguage = 0;
        setConfig.iReserved1 = 128;
        setConfig.iReserved2 = 0;
        setConfig.iReserved3 = 0;
        setConfig.iReserved4 = 0;
        setConfig.iReserved5 = 0;
        setConfig.iReserved6 = 0;
    }
}
