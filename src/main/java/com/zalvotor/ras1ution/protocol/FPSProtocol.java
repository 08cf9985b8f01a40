/*
 * Drives a device over Bluetooth LE with a hex-text command protocol, as one shared instance that
 * also has a simulation mode. Request methods build a function code and hex data, let myBluetooth
 * frame them and write them. Replies enter dataResult, are joined in allReceivedCommand, cut into
 * frames by their length field, checksum-checked, matched to myBluetooth's pending-command head
 * and dispatched by handleReceived to OnDataResponseListener. mHandler moves write and notify
 * events, timeout ticks and simulation events onto the thread that created the instance. Firmware
 * update runs updateFW, device page reports, updateFW2, resends on error replies, then a code
 * checksum comparison.
 */
package com.zalvotor.ras1ution.protocol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.zalvotor.ras1ution.AppUtils.BaseGlobal;
import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.BTLib.BluetoothLEClass;
import com.zalvotor.ras1ution.bluetooth.MyBluetoothLE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Callbacks from myBluetooth arrive through the two implemented interfaces. onWriteMessage and the
 * chunk notice in dataResult are reposted to mHandler before reaching this class's own listeners,
 * while most OnDataResponseListener calls happen directly on whatever thread calls dataResult.
 */
public class FPSProtocol implements BluetoothLEClass.OnIMBluetoothLEListener, MyBluetoothLE.OnWriteStateListener {

    private static final String TAG = FPSProtocol.class.getSimpleName();

    /**
     * Set by the first getInstance call; later calls return it and ignore their arguments, so the
     * first call's simulation flag and context stay in effect.
     */
    private static FPSProtocol protocol;
    /**
     * Null in simulation mode; every real-device branch goes through it for framing, writing and
     * its pending-command list.
     */
    public MyBluetoothLE myBluetooth;
    public OnWriteStateListener mOnWriteStateListener;//資料寫出
    public OnNotifyStateListener mOnNotifyStateListener;//資料通知
    public OnConnectStateListener onConnectStateListener;
    public OnDataResponseListener onDataResponseListener;
    /**
     * Last state mapped by connectionStatus; an unrecognised status leaves it unchanged, but it is
     * still reported.
     */
    public ConnectState mConnectState;
    /**
     * Counter of fake scan results; startSimulationTimer sets it to 0 and the handler stops the
     * fake scan once it reaches 10.
     */
    public int position = 0;

    /**
     * handleReceived parses a frame's first two hex characters as a number and compares it with
     * these codes, so each constant is the decimal value of its hex code: CHECK_DEVICE 1 is "01",
     * DEL_CONFIG 11 is the "0B" that delConfig sends, MACRO_CONFIG_FUNCTION_SET 14 is "0E".
     */
    private static final int CHECK_DEVICE = 1;
    private static final int GET_FW_EDITION = 2;
    private static final int GET_DEVICE_STATUS = 3;
    private static final int SAVE_CONFIG = 4;
    private static final int SAVE_MACRO = 5;
    private static final int LOAD_CONFIG = 6;
    private static final int LOAD_MACRO = 7;
    private static final int RESPONSE_MODE = 8;
    private static final int LIVE_MODE = 9;
    private static final int MOVE_CONFIG = 10;
    private static final int DEL_CONFIG = 11;
    private static final int MOVE_MACRO = 12;
    private static final int DEL_MACRO = 13;
    private static final int MACRO_CONFIG_FUNCTION_SET = 14;

    /**
     * Same decimal-of-hex rule: APP_SAVE_CONFIG 20 is the "14" that SaveConfig sends,
     * APP_LOAD_CONFIG 21 is "15", APP_DEVICE_WHEEL_DATA 22 is "16", APP_SAVE_REMAP 23 is "17" and
     * APP_LOAD_REMAP 24 is "18".
     */
    private static final int APP_LOAD_CONFIG = 21;
    private static final int APP_SAVE_CONFIG = 20;
    private static final int APP_LOAD_REMAP = 24;
    private static final int APP_SAVE_REMAP = 23;
    private static final int APP_DEVICE_WHEEL_DATA = 22;

    /**
     * Firmware codes: 16 is the "10" header sent by updateFW, 17 is the "11" packet frames of
     * updateFW2 and 18 is the "12" frame sent by PoCodeCheckSum.
     */
    private static final int UPDATE_FW = 16;
    private static final int UPDATE_FW2 = 17;
    private static final int UPDATE_FW_FINISH = 18;

    /**
     * One timer shared by the four waiting requests. Starting any of them restarts it, and a reply
     * to either config request cancels it for all.
     */
    private Timer TimeOutTimesTimer;

    /**
     * Reset to 0 by startTimeOutTimesTimer and raised by each handler message 1002.
     */
    int iTimeOutTimes = 0;
    /**
     * Wait flags: set by the matching request and cleared by its reply or by the tenth timeout
     * tick, which then reports failure for each flag still set.
     */
    boolean bWaitLoadConfig = false;
    boolean bWaitSaveConfig = false;
    boolean bWaitLoadRemap = false;
    boolean bWaitSaveRemap = false;

    /**
     * Latch for the get-status timeout, so ConnectTimeout is reported once until the flag is set
     * back to false.
     */
    public boolean bPostGetStatusTimeOut = false;


    /**
     * Used twice: more than this many incomplete notifications in a row forces receiveError, and
     * receiveError empties the whole buffer once its count passes it.
     */
    private static final int RECEIVED_ERROR_COUNT = 10;

    /**
     * Firmware data as 32-hex-character packets, the last padded with F. updateFW fills it and
     * updateFW2 reads it, so updateFW must succeed first.
     */
    private String[] packetArr;
    /**
     * Number of 2048-byte pages, rounded up; passed with every page report to
     * onResponseFWUpdateResult.
     */
    private int pageTotalNum;
    public int totalPacketNum;
    /**
     * One less than the packet number in the latest error reply; set to -1 when updateFW2 starts.
     */
    private int FWErrPacketNO;
    /**
     * Error replies handled in this update; at 500 the resending stops and fwUpdateResult becomes
     * 2.
     */
    private int FWReSendCount;
    /**
     * Framed commands for every packet, indexed by packet number so an error reply can resend from
     * a given index.
     */
    private String[] cmdStrArr;

    /**
     * fwUpdateStatus is 0 on entry to updateFW, 10 in simulation, 1 when the file exists, 11 when
     * no packet survives parsing, 12 when the file is missing and 2 once updateFW2 starts.
     */
    public int fwUpdateStatus = 0;
    /**
     * fwUpdateResult is 0 while packets go out, 1 when the device's final checksum equals
     * Global.newFwCodeCheckSum, and 2 on a mismatch or after 500 resends.
     */
    public int fwUpdateResult = 0;

    // getDeviceStatus 送出後尚未回應的次數
    public int PostGetStatusTimes = 0;

    private int receiveErrorCount = 0;// 解析錯誤次數
    /**
     * Holds text across notifications until a whole frame is present; frames are cut from its
     * front. In simulation it is null until message 101 reports a connection.
     */
    private StringBuilder allReceivedCommand;// 初始化記錄所有收到的指令字串的物件

    /**
     * 模擬模式，模擬搜尋到的裝置
     */
    private boolean isSimulationMode = false;

    /**
     * Drives either the fake scan results (message 100) or the fake connection (message 101). Each
     * start cancels the previous one, so only one runs at a time.
     */
    private Timer simulationTimer;

    /**
     * Packet numbers from error replies, each preceded by ", ", kept for logging.
     */
    private StringBuilder FWAllErrPacketNoStr = new StringBuilder();

    /**
     * Private so that getInstance controls creation. In simulation no Bluetooth object or receive
     * buffer is made. Otherwise this instance registers as myBluetooth's event and write listener,
     * so its callbacks land in connectionStatus, dataResult and onWriteMessage.
     */
    private FPSProtocol(Context context, boolean simulationMode, boolean isPrintLog) {
        this.isSimulationMode = simulationMode;
        if (!isSimulationMode) {
            allReceivedCommand = new StringBuilder();
            if (myBluetooth == null) {
                myBluetooth = MyBluetoothLE.getInstance(context, isPrintLog);
            }
            if (myBluetooth != null) {
                myBluetooth.setOnIMBluetoothLEListener(this);
                myBluetooth.setOnWriteStateListener(this);
            }
        }
    }

    /**
     * Starts the poll that fails waiting app requests. It ticks every 700 ms after a first 100 ms,
     * and handler case 1002 gives up on the tenth tick, about 6.4 s (100 + 9 × 700 ms) after the
     * request. Cancelling first keeps a single timer running.
     */
    private void startTimeOutTimesTimer() {
        cancelTimeOutTimesTimer();
        iTimeOutTimes = 0;
        TimeOutTimesTimer = new Timer();
        TimeOutTimesTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread only posts; the counting and the callbacks run on mHandler's
                // thread.
                mHandler.sendEmptyMessage(1002);
            }
        }, 100, 700);
    }

    private void cancelTimeOutTimesTimer() {
        if (TimeOutTimesTimer != null) {
            TimeOutTimesTimer.cancel();
            TimeOutTimesTimer = null;
        }
    }

    /**
     * The first call creates the instance with its arguments; every later call returns that
     * instance and ignores them.
     */
    public static FPSProtocol getInstance(Context context, boolean simulationMode, boolean isPrintLog) {
        if (protocol == null) {
            protocol = new FPSProtocol(context, simulationMode, isPrintLog);
        }
        return protocol;
    }

    /**
     * Convert byte[] to hex
     *
     * @param src the src
     * @return the hex string
     */
    public static String convertBytesToString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Returns null, not an empty string, for a null or empty array; otherwise each byte adds
        // the piece returned by Global.getFillString.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            String hv = Global.getFillString(src[i], 2, "0");
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    public void setOnWriteStateListener(OnWriteStateListener mOnWriteStateListener) {
        this.mOnWriteStateListener = mOnWriteStateListener;
    }

    public void setOnNotifyStateListener(OnNotifyStateListener mOnNotifyStateListener) {
        this.mOnNotifyStateListener = mOnNotifyStateListener;
    }

    public void setOnConnectStateListener(OnConnectStateListener listener) {
        this.onConnectStateListener = listener;
    }

    public void setOnDataResponseListener(OnDataResponseListener listener) {
        this.onDataResponseListener = listener;
    }

    /**
     * 讀取Rssi值
     */
    public void readRSSI() {
        if (isSimulationMode) {
            cancelSimulationTimer();
        } else {
            myBluetooth.readRSSI();
        }
    }

    public boolean isSupportBluetooth(Activity activity) {
        // In simulation these checks report true without touching Bluetooth.
        if (isSimulationMode) return true;
        return myBluetooth.isSupportBluetooth(activity);
    }

    public boolean isEnableBt() {
        if (isSimulationMode) return true;
        return myBluetooth.isBTEnabled();
    }

    public boolean isScanning() {
        if (isSimulationMode) return true;
        return myBluetooth.isScanning();
    }

    public boolean isConnected() {
        if (isSimulationMode) return true;
        return myBluetooth.isConnected();
    }

    public void startScan(int millis) {
        // Simulation replaces the real scan with the ten fake results of startSimulationTimer;
        // millis is not used there.
        if (isSimulationMode) {
            startSimulationTimer();
        } else {
            myBluetooth.startLEScan(millis, false);
        }
    }

    public void stopScan() {
        if (isSimulationMode) {
            cancelSimulationTimer();
        } else {
            myBluetooth.stopLEScan();
        }
    }

    public void connect(String macAddr) {
        if (isSimulationMode) {
            // In simulation, any pending message 0 is dropped. After 1.5 s, message 101 reports
            // Connected through connectionStatus(STATUS_CONNECTED).
            mHandler.removeMessages(0);
            cancelSimulationTimer();
            simulationTimer = new Timer();
            simulationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(101);
                }
            }, 1500);
        } else {
            // A new connection starts with a zero resend counter and error count, so failures from
            // the last link do not count toward RECEIVED_ERROR_COUNT.
            myBluetooth.sendCount = 0;
            receiveErrorCount = 0; // 連線清除接收資料錯誤次數
            List<String> list = new ArrayList<>();
            list.add(macAddr);
            myBluetooth.connect(list);
        }
    }

    public void disconnect() {
        if (isSimulationMode) {
            // Simulation reports Disconnect directly, with no null check, so
            // onConnectStateListener must be set.
            onConnectStateListener.onConnectionState(ConnectState.Disconnect);
        } else {
            myBluetooth.disconnect(BluetoothLEClass.STATUS_DISCONNECT);
        }
    }

    public void checkDevice() {
        if (isSimulationMode) {
            // No Implement
        } else {
            // Sends code "01" with a fixed payload; handleReceived reports true only when the
            // reply data is that same payload.
            String functionName = "01";
            String data = "896654";
            String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
            myBluetooth.writeMessage(sendMessage, false);
        }
    }

    public void getDeviceStatus() {
        if (isSimulationMode) {
            // No Implement
        } else {

            // Counts requests without a reply; a GET_DEVICE_STATUS reply in handleReceived resets
            // it to 0. The 31st unanswered call sends nothing and raises ConnectTimeout instead.
            PostGetStatusTimes++;
            if (PostGetStatusTimes > 30) {
                if (!bPostGetStatusTimeOut) {
                    bPostGetStatusTimeOut = true;
                    onConnectStateListener.onConnectionState(ConnectState.ConnectTimeout);
                }

            } else {
                String functionName = "03";
                String data = "0301";
                String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
                myBluetooth.writeMessage(sendMessage, false);
            }
        }
    }

    public void getFWEdition() {
        if (isSimulationMode) {
            // No Implement
        } else {
            String functionName = "02";
            String data = "02";
            String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
            myBluetooth.writeMessage(sendMessage, false);
        }
    }

    public void getDeviceWheelData() {
        if (isSimulationMode) {
            // No Implement
        } else {
            // The reply, code 22, goes to onResponseWheelData without a wait flag or timeout.
            String functionName = "16";//APP_DEVICE_WHEEL_DATA
            String data = "00";
            String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
            myBluetooth.writeMessage(sendMessage, false);
        }
    }

    public void LoadConfig() {
        if (isSimulationMode) {
            // No Implement
        } else {
            String functionName = "15";//APP_LOAD_CONFIG
            String data = "00";

            // The flag is set before writing, because handleReceived drops an APP_LOAD_CONFIG
            // reply that finds it unset.
            bWaitLoadConfig = true;
            startTimeOutTimesTimer();
            String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
            myBluetooth.writeMessage(sendMessage, false);
        }
    }

    public void LoadRemap(int iPacktNum) {
        if (isSimulationMode) {
            // No Implement
        } else {
            String functionName = "18";//APP_LOAD_REMAP
            // Only the low 8 bits are sent: 260 gives "04".
            String data = String.format("%02X", iPacktNum & 0xff);

            bWaitLoadRemap = true;
            startTimeOutTimesTimer();
            String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
            myBluetooth.writeMessage(sendMessage, false);
        }
    }

    public void PoCodeCheckSum() {
        if (isSimulationMode) {
            // No Implement
        } else {
            String functionName = "12";
            // Sends the expected code checksum, upper-cased; the device's UPDATE_FW_FINISH reply
            // is compared with the same value.
            String data = Global.newFwCodeCheckSum.toUpperCase();
            String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
            myBluetooth.writeMessage(sendMessage, false);
        }
    }

    //APP_SAVE_CONFIG
    public void SaveConfig(int iMode, int iFeedBack, int iRotation, int iLanguage, int iDeadZoom) {
        if (isSimulationMode) {
            // No Implement
        } else {
            String functionName = "14";//APP_SAVE_CONFIG
            //Info(6 byte)+補0(4 byte)
            String data0 = String.format("%02X", iMode & 0xff);   //Info(1 byte)
            // Each value keeps only its low 8 bits as two hex digits: iMode 1, iFeedBack 255 and
            // iRotation 900 give "01", "FF" and "84", since 900 is 0x384.
            String data1 = String.format("%02X", iFeedBack & 0xff);
            String data2 = String.format("%02X", iRotation & 0xff);
            String data3 = String.format("%02X", iLanguage & 0xff);
            String data4 = String.format("%02X", iDeadZoom & 0xff);
            String data5 = "00";

            String data6 = "00";
            String data7 = "00";
            String data8 = "00";
            String data9 = "00";
            // Ten bytes, twenty hex characters: five values, then five zero bytes.
            String data = data0 + data1 + data2 + data3 + data4 + data5 + data6 + data7 + data8 + data9;

            bWaitSaveConfig = true;
            startTimeOutTimesTimer();
            String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
            myBluetooth.writeMessage(sendMessage, false);
        }
    }

    /**
     * Sends the packet number and the first nine bytes of DataArray, so DataArray needs at least
     * nine entries. The reply reaches onResponseSaveRemap as hex text.
     */
    public void SaveRemap(int iPacketNum, byte[] DataArray) {
        if (isSimulationMode) {
            // No Implement
        } else {
            String functionName = "17";//APP_SAVE_REMAP
            String data0 = String.format("%02X", iPacketNum & 0xff);
            String data1 = String.format("%02X", DataArray[0] & 0xFF);
            String data2 = String.format("%02X", DataArray[1] & 0xFF);
            String data3 = String.format("%02X", DataArray[2] & 0xFF);
            String data4 = String.format("%02X", DataArray[3] & 0xFF);
            String data5 = String.format("%02X", DataArray[4] & 0xFF);
            String data6 = String.format("%02X", DataArray[5] & 0xFF);
            String data7 = String.format("%02X", DataArray[6] & 0xFF);
            String data8 = String.format("%02X", DataArray[7] & 0xFF);
            String data9 = String.format("%02X", DataArray[8] & 0xFF);
            String data = data0 + data1 + data2 + data3 + data4 + data5 + data6 + data7 + data8 + data9;

            bWaitSaveRemap = true;
            startTimeOutTimesTimer();
            String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
            myBluetooth.writeMessage(sendMessage, false);
        }
    }

    /**
     * First step of a firmware update: parses the file into packets, pads the last one, computes
     * byte and page totals and announces the counts with code "10". The device's UPDATE_FW page
     * replies then lead to updateFW2.
     */
    public void updateFW(File file) {
        fwUpdateStatus = 0;
        if (isSimulationMode) {
            // No Implement
            fwUpdateStatus = 10;
        } else {

            if (file.exists()) {
                fwUpdateStatus = 1;
                // Each element holds one line's data after readHexString strips the line's prefix
                // and trailing two characters.
                String[] packetArray = readHexString(file); // List<String> 1 packet 對應 1個String的一行資料
                totalPacketNum = packetArray.length; // 總封包數
                if (totalPacketNum <= 0) {
                    fwUpdateStatus = 11;
                    // A file with no usable packet is removed from storage.
                    file.delete(); // 錯誤檔刪除
                } else {
                    // Counted before padding, so the total is the real data size: 100 packets with
                    // a 20-character last packet give 99 × 16 + 10 = 1594 bytes.
                    int byteNum = countByteNum(packetArray);        // 總byte數
                    // Pages of 2048 bytes: 1594 bytes gives 0 whole pages plus a remainder, so one
                    // page; 5000 bytes gives 2 plus a remainder, so 3.
                    pageTotalNum = byteNum / 2048;// 總頁數
                    // 有餘數多一頁
                    pageTotalNum = byteNum % 2048 != 0 ? pageTotalNum + 1 : pageTotalNum;
                    // 最後一個封包長度不足的F填滿
                    String lastPacket = packetArray[packetArray.length - 1];
                    // Padding to 32 characters makes every packet 16 bytes: a 20-character last
                    // packet gets twelve F characters.
                    if (lastPacket.length() < 32) {
                        lastPacket = fill_FF(lastPacket, 32);
                    }
                    packetArray[packetArray.length - 1] = lastPacket;
                    packetArr = packetArray;

                    BaseGlobal.printLog("d", TAG, "TotalPacketNum = " + totalPacketNum);
                    BaseGlobal.printLog("d", TAG, "TotalBytes = " + byteNum);
                    BaseGlobal.printLog("d", TAG, "TotalPage = " + pageTotalNum);

                    String functionName = "10";
                    // Four hex digits of packet count and eight of byte count: 100 packets and
                    // 1594 bytes give "0064" + "0000063A".
                    String data = String.format("%04X%08X", totalPacketNum, byteNum);
                    String sendMessage = myBluetooth.calcChecksumFPS_FW(functionName, data);
                    myBluetooth.writeMessage(sendMessage, false);
                }
            } else {
                BaseGlobal.printLog("d", TAG, "FW\u66f4\u65b0\u6a94\u4e0d\u5b58\u5728");
                fwUpdateStatus = 12;
            }
        }
    }

    /**
     * 計算byte數，每個封包16 byte
     */
    private int countByteNum(String[] packetArray) {
        // Assumes every packet before the last holds exactly 16 bytes (32 characters); only the
        // last packet's own length is measured, at two characters per byte.
        int lastIndex = packetArray.length - 1;
        int lastLength = packetArray[lastIndex].length() / 2;
        return lastIndex * 16 + lastLength;
    }

    /**
     * Second step, started by handleReceived once a page report reaches 63. It resets the result
     * fields, frames every packet and hands all frames to writeMessage in order. It needs
     * packetArr from updateFW.
     */
    public void updateFW2() {
        if (isSimulationMode) {
            // No Implement
        } else {
            fwUpdateStatus = 2;
            fwUpdateResult = 0;
            FWReSendCount = 0;
            FWErrPacketNO = -1;
            FWAllErrPacketNoStr = new StringBuilder();

            cmdStrArr = convertToCmdStrArr();
            BaseGlobal.printLog("d", TAG, "this.cmdStrArr.length = " + cmdStrArr.length);
            for (int i = 0; i < cmdStrArr.length; i++) {
                updateFWPacket(cmdStrArr[i]);
            }
        }
    }

    /**
     * 將packet 陣列轉為 指令字串
     */
    private String[] convertToCmdStrArr() {
        // Each frame is code "11" with a four-digit packet index ahead of the 32 data characters,
        // so packet 0 carries "0000" and packet 26 carries "001A".
        String[] cmdStr = new String[packetArr.length];
        for (int i = 0; i < packetArr.length; i++) {
            String functionName = "11";
            String data = String.format("%04X%s", i, packetArr[i]);
            String sendMessage = myBluetooth.calcChecksumFPS_FW(functionName, data);
            cmdStr[i] = sendMessage;
        }
        return cmdStr;
    }

    /**
     * 讀取Hex檔 內容
     */
    private String[] readHexString(File fwFile) {
        // Works in two passes: the first keeps non-empty lines, and the second drops short lines
        // and cuts each kept line down to its data part. On a read error the trace is printed and
        // whatever the list holds is returned; an empty result makes updateFW report status 11.
        List<String> fwValueList = new ArrayList<>();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(fwFile)))) {
            String temp;
            int i = 0;
            while ((temp = bufferedReader.readLine()) != null) {
                if (!temp.equals("")) {
                    fwValueList.add(temp);
                    BaseGlobal.printLog("d", TAG, String.format("\u53bb\u9664\u7a7a\u884c %s-Line: %s", i++, temp));
                }
            }

            BaseGlobal.printLog("d", TAG, "\u53bb\u9664\u7a7a\u884c ==end==");
            // 去除動態位址、結尾的checksum及結束行字串
            i = 0;
            while (i < fwValueList.size()) {
                // 長度不足的行刪除，但倒數第三行保留
                String temp_refine = fwValueList.get(i);
                // A full line is 43 characters: 9 before the data, 32 data characters (16 bytes)
                // and 2 after. The third-from-last test uses the list's current size, which
                // shrinks as lines are removed.
                if (temp_refine.length() < 43 && (i != fwValueList.size() - 3)) {
                    // i is not advanced after a removal, because the next line now sits at this
                    // index.
                    fwValueList.remove(i);
                } else {
                    // Keeps characters 9 up to length minus 2, so a 43-character line leaves its
                    // 32 data characters.
                    temp_refine = temp_refine.substring(9, temp_refine.length() - 2);
                    fwValueList.set(i, temp_refine);
                    BaseGlobal.printLog("d", TAG, String.format("\u7be9\u9078 %s-Line: %s", i, fwValueList.get(i)));
                    i++;
                }
            }
            BaseGlobal.printLog("d", TAG, "\u7be9\u9078 ==end==");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fwValueList.toArray(new String[fwValueList.size()]);
    }

    /**
     * 補F至指定長度
     */
    private String fill_FF(String lastPacket, int packetLength) {
        // Appends F characters up to packetLength; nothing is added when the string is already
        // that long or longer.
        int lackLength = packetLength - lastPacket.length();
        StringBuffer hexString = new StringBuffer(lastPacket);
        for (int i = 0; i < lackLength; i++) {
            hexString.append("F");
        }
        return hexString.toString();
    }

    private void updateFWPacket(String packetHexStr) {
        if (isSimulationMode) {
            // No Implement
        } else {
            myBluetooth.writeMessage(packetHexStr, false);
        }
    }

    /**
     * 將 byte[] 轉成 String, 並補0
     */
    public String convertBytesToHexString(byte[] data) {
        // Masking with 0xFF turns negative bytes into 0–255 before toHexString, which gives
        // lowercase: byte -1 gives "ff", and byte 10 gives "a", padded to "0a". An empty array
        // gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            String hex = fillPreZero(Integer.toHexString(data[i] & 0xFF));
            sb.append(hex);
        }
        return sb.toString();
    }

    private String[] splitToPacket(String refineFWValue, int packetLength) {
        // Cuts the string into pieces of packetLength bytes (twice as many characters), and the
        // last piece takes what is left: with packetLength 16, a 70-character string gives pieces
        // of 32, 32 and 6.
        int strLength = packetLength * 2;
        int startIndex = 0;
        int endIndex = strLength;

        int length = refineFWValue.length() / strLength;
        if (refineFWValue.length() % strLength != 0) length += 1;

        String[] packetArr = new String[length];
        for (int i = 0; i < packetArr.length - 1; i++) {
            String onePacket = refineFWValue.substring(startIndex, endIndex);
            packetArr[i] = onePacket;
            startIndex += strLength;
            endIndex += strLength;
        }
        packetArr[packetArr.length - 1] = refineFWValue.substring(startIndex);
        return packetArr;
    }

    /**
     * 讀取 Config
     */
    public void loadConfig(int no) {
        if (isSimulationMode) {
            // No Implement
        } else {
            String functionName = "06";
            // The data is the number in lowercase hex followed by "000": 3 gives "3000" and 12
            // gives "c000"; numbers of 16 or more give a longer field.
            String data = Integer.toHexString(no) + "000";
            String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
            myBluetooth.writeMessage(sendMessage, false);
        }
    }

    /**
     * 刪除 Config
     */
    public void delConfig(int no) {
        if (isSimulationMode) {
            // No Implement
        } else {
            String functionName = "0B";
            // One data byte from fillPreZero: 5 gives "05", and 11 gives "0b" in lowercase.
            String data = fillPreZero(Integer.toHexString(no));
            String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
            myBluetooth.writeMessage(sendMessage, false);
        }
    }

    /**
     * 讀取 Macro
     */
    public void loadMacro(int no) {
        if (isSimulationMode) {
            // No Implement
        } else {
            String functionName = "07";
            // Same layout as loadConfig: 3 gives "3000".
            String data = Integer.toHexString(no) + "000";
            String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
            myBluetooth.writeMessage(sendMessage, false);
        }
    }

    /**
     * 刪除 Macro
     */
    public void delMacro(int no) {
        if (isSimulationMode) {
            // No Implement
        } else {
            String functionName = "0D";
            // Same padding as delConfig.
            String data = fillPreZero(Integer.toHexString(no));
            String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
            myBluetooth.writeMessage(sendMessage, false);
        }
    }

    /**
     * 交換 Config 的位置，from, to 不可大於7
     */
    public void moveConfig(int from, int to) {
        if (isSimulationMode) {
            // No Implement
        } else {

            // A value above 7 is logged and nothing is sent; otherwise two padded bytes follow: 3
            // and 7 give "0307".
            if (from > 7 || to > 7) {
                BaseGlobal.printLog("d", TAG, "from or to  is error.");
            } else {
                String functionName = "0A";
                String data = fillPreZero(Integer.toHexString(from)) + fillPreZero(Integer.toHexString(to));
                String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
                myBluetooth.writeMessage(sendMessage, false);
            }
        }
    }

    /**
     * 交換 Macro 的位置，from, to 不可大於7
     */
    public void moveMacro(int from, int to) {
        if (isSimulationMode) {
            // No Implement
        } else {

            // Same check and layout as moveConfig, with code "0C".
            if (from > 7 || to > 7) {
                BaseGlobal.printLog("d", TAG, "from or to  is error.");
            } else {
                String functionName = "0C";
                String data = fillPreZero(Integer.toHexString(from)) + fillPreZero(Integer.toHexString(to));
                String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
                myBluetooth.writeMessage(sendMessage, false);
            }
        }
    }

    public void responseMode() {
        if (isSimulationMode) {
            // No Implement
        } else {
            String functionName = "08";//RESPONSE_MODE
            // The reply data is parsed as hex, and 0xFF is passed on as -1.
            String data = "01";
            String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
            myBluetooth.writeMessage(sendMessage, false);
        }
    }

    public void MacroConfigFunctionSet(int keycode) {
        if (isSimulationMode) {
            // No Implement
        } else {
            String functionName = "0E";//MACRO_CONFIG_FUNCTION_SET
            // keycode is not masked, so only values from 0 to 255 give exactly two digits: 1 gives
            // "01".
            String keycode_Hex = String.format("%02X",keycode);
            String data = keycode_Hex;
            String sendMessage = myBluetooth.calcChecksumFPS(functionName, data);
            myBluetooth.writeMessage(sendMessage, false);
        }
    }

    /**
     * Queues two frames in order, codes 1 then 3; each reply calls
     * onResponseMacroConfigFunctionSet(true) whatever its data.
     */
    public void MacroConfigFunctionEnable(){
        if (isSimulationMode) {
            // No Implement
        } else {
            //Macro enable
            MacroConfigFunctionSet(1);
            //Macro bringback
            MacroConfigFunctionSet(3);
        }
    }

    /**
     * Works like the enable method, with codes 0 then 2.
     */
    public void MacroConfigFunctionDisable(){
        if (isSimulationMode) {
            // No Implement
        } else {
            //Macro disable
            MacroConfigFunctionSet(0);
            //Macro no bringback
            MacroConfigFunctionSet(2);
        }
    }

    /**
     * 如果小於兩位數補0
     */
    private String fillPreZero(String hexStr) {
        // Pads only a one-character string; an empty string comes back empty and longer ones come
        // back unchanged.
        if (hexStr.length() == 1) {
            hexStr = "0" + hexStr;
        }
        return hexStr;
    }

    /**
     * Ascii轉成Hex
     */
    private String convertAsciiStringToHexString(@NonNull String value) {
        // Each char becomes its hex code without padding: "AB" gives "4142", and a tab gives "9".
        StringBuilder hexString = new StringBuilder();
        char[] chars = value.toCharArray();
        for (char ch : chars) {
            hexString.append(Integer.toHexString(ch));
        }
        return hexString.toString();
    }

    private String convertHexStringToAsciiString(String hex) {
        StringBuilder sb = new StringBuilder();

        // Reads two characters at a time, so the input must have even length: "4142" gives "AB".
        for (int i = 0; i < hex.length(); i += 2) {
            String str = hex.substring(i, i + 2);
            sb.append((char) Integer.parseInt(str, 16));
        }

        return sb.toString();
    }

    /**
     * Posted as message 1000 so that OnWriteStateListener runs on mHandler's thread, with arg1 set
     * to 1 for success.
     */
    @Override
    public void onWriteMessage(boolean success, String message) {
        Message msg = new Message();
        msg.what = 1000;
        msg.arg1 = success ? 1 : 0;
        msg.obj = message;
        mHandler.sendMessage(msg);
    }

    /**
     * Passed straight through with no null check, so onConnectStateListener must be set before
     * Bluetooth events arrive.
     */
    @Override
    public void onBtStateChanged(boolean state) {
        onConnectStateListener.onBtStateChanged(state);
    }

    /**
     * The advertised bytes are dropped; only address, name and RSSI reach the listener.
     */
    @Override
    public void scanResult(String device, String name, int rssi, byte[] value) {
        onConnectStateListener.onScanResult(device, name, rssi);
    }

    @Override
    public void connectionStatus(int status) {
        BaseGlobal.printLog("d", "test", "FPSProtocol-------" + "connectionStatus   = " + status);
        switch (status) {
            case BluetoothLEClass.STATUS_CONNECTED:
                // A new connection empties the receive buffer, so leftover text from an earlier
                // link cannot join the first frame.
                allReceivedCommand = new StringBuilder();
                mConnectState = ConnectState.Connected;
                break;
            case BluetoothLEClass.STATUS_SCAN_FINISH:
                mConnectState = ConnectState.ScanFinish;
                break;
            case BluetoothLEClass.STATUS_DISCONNECT:
                mConnectState = ConnectState.Disconnect;
                break;
            case BluetoothLEClass.STATUS_CONNECT_TIMEOUT:
                mConnectState = ConnectState.ConnectTimeout;
                break;
        }
        if (onConnectStateListener != null) {
            onConnectStateListener.onConnectionState(mConnectState);
        }
    }

    /**
     * Receives text chunks, not whole frames. After the notify post, the chunk is appended to
     * allReceivedCommand. Once the front frame is complete by its length field, frames are cut
     * off, checksum-checked and dispatched until no whole frame remains. Incomplete buffers count
     * toward RECEIVED_ERROR_COUNT, and any exception, such as a non-hex or too-short length field,
     * goes to receiveError.
     */
    @Override
    public void dataResult(String message) {
        BaseGlobal.printLog("d", TAG, "dataResult  -> " + message);

        // A chunk ending in "==null" carries no data and is ignored.
        if (message.endsWith("==null")) {
            return;
        }

        try {
            message = message.toUpperCase(Locale.US);
            // Only the part after the first "==" is kept, up to a second one if there is one:
            // "ABC==0102" becomes "0102".
            if (message.contains("==")) {
                message = message.split("==")[1];
            }

            // The notify listener sees each chunk as it was received, before reassembly.
            Message msg = new Message();
            msg.what = 1001;
            msg.obj = message;
            mHandler.sendMessage(msg);

            allReceivedCommand.append(message);
            message = allReceivedCommand.toString();
            BaseGlobal.printLog("d", TAG, "allReceivedCommand = " + message);

            // 檢查接收字串是否正確
            boolean isCorrectHeader = isCorrectHeader(message);
            boolean isCorrectEnd = isCorrectEnd(message);
            int lengthCorrect = getCorrectLength(message);
            boolean isMatchLength = message.length() >= lengthCorrect;
            if (isCorrectHeader && isCorrectEnd && isMatchLength) {
                receiveErrorCount = 0;

                BaseGlobal.printLog("d", TAG, "SoleProtocol \u5168\u90e8\u63a5\u6536\u5b8c message -> " + message);

                //====== 依長度切割字串 ======
                while (allReceivedCommand.length() >= 4) {

                    // Each pass cuts one frame off the front of the buffer, so several frames that
                    // arrived together are handled in order. The loop ends when the buffer holds no
                    // whole frame; the start of one stays for the next notification to complete.
                    message = allReceivedCommand.toString();
                    lengthCorrect = getCorrectLength(message);
                    if (message.length() < lengthCorrect) {
                        break;
                    }
                    message = allReceivedCommand.substring(0, lengthCorrect);
                    BaseGlobal.printLog("d", TAG, "SoleProtocol \u958b\u59cb\u89e3\u6790 message -> " + message);
                    BaseGlobal.printLog("d", TAG, "SoleProtocol \u958b\u59cb\u89e3\u6790 New lengthCorrect -> " + lengthCorrect);
                    // 效驗碼
                    String receiveChecksum = message.substring(lengthCorrect - 2, lengthCorrect);

                    //====== 算出Checksum ======
                    String calcChecksum = myBluetooth.calcChecksumFPS(message.substring(0, 2),
                            message.substring(2, 4),
                            message.substring(4, lengthCorrect - 2));

                    BaseGlobal.printLog("d", TAG, "SoleProtocol receiveChecksum = " + receiveChecksum);
                    BaseGlobal.printLog("d", TAG, "SoleProtocol calcChecksum = " + calcChecksum);

                    // The checksum is recomputed from the code, length field and data, and it must
                    // equal the frame's last two characters as strings.
                    if (receiveChecksum.equals(calcChecksum)) {
                        int sendCommand, receiveCommand;
                        // A reply whose code equals the first pending command's code removes that
                        // command and resets the resend count. Code 17 replies never remove it
                        // here; their handling in handleReceived may clear the whole list instead.
                        if (!isSimulationMode && myBluetooth.getCommArraySize() > 0) {
                            sendCommand = Integer.parseInt(myBluetooth.getComm(0).substring(0, 2), 16);
                            receiveCommand = Integer.parseInt(message.substring(0, 2), 16);
                            BaseGlobal.printLog("d", TAG, "writeCmd = " + sendCommand + " , receiveCmd = " + receiveCommand);
                            if (receiveCommand != UPDATE_FW2 && sendCommand == receiveCommand) {
                                BaseGlobal.printLog("d", TAG, "dataResult  removeComm = " + myBluetooth.getComm(0));
                                myBluetooth.sendCount = 0;
                                myBluetooth.removeComm(0);
                            }
                        }
                        // The frame leaves the buffer before dispatch; if handleReceived throws,
                        // the catch below calls receiveError, which trims the buffer again.
                        allReceivedCommand.delete(0, lengthCorrect);
                        handleReceived(message);

                    } else {
                        BaseGlobal.printLog("d", TAG, "SoleProtocol \u63a5\u6536\u7684Checksum\u932f\u8aa4 -> " + receiveChecksum);
                        // receiveError drops the whole buffer unless the frame contains "-1-1",
                        // and the while loop then stops for lack of text.
                        receiveError(message);
                    }
                }

            } else {
                BaseGlobal.printLog("d", TAG, "SoleProtocol \u9084\u6c92\u63a5\u6536\u5b8c message -> " + message);
                // 接收資料長度錯誤數＋１
                receiveErrorCount++;
                // 錯誤超過 RECEIVED_ERROR_COUNT 次後,清除前面字元
                if (receiveErrorCount > RECEIVED_ERROR_COUNT) {
                    receiveError(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            receiveError(message);
        }
    }

    /**
     * 將收到的訊息解析
     */
    private void handleReceived(String message) {
        // Cases that break fall through to the reset of receiveErrorCount at the end; cases that
        // return leave the count as it was.
        String data;
        BaseGlobal.printLog("d", TAG, "handleReceived message = " + message);
        int cmd = Integer.parseInt(message.substring(0, 2), 16);
        BaseGlobal.printLog("d", TAG, " cmd = " + cmd);
        // The data sits between the four characters of code and length and the two-character
        // checksum.
        data = message.substring(4, message.length() - 2);
        BaseGlobal.printLog("d", TAG, " data = " + data);
        switch (cmd) {
            case CHECK_DEVICE:
                boolean ret = data.equals("896654");
                // Like the other response calls below, this has no null check:
                // onDataResponseListener must be set before replies arrive.
                onDataResponseListener.onResponseCheckDevice(ret);
                break;

            case GET_FW_EDITION:
                StringBuffer sb = new StringBuffer(data);
                onDataResponseListener.onResponseFWEdition(sb.toString());
                return;

            case GET_DEVICE_STATUS:
                BaseGlobal.printLog("d", TAG, " data = " + data);
                // A reply clears the unanswered count kept by getDeviceStatus.
                PostGetStatusTimes = 0;
                DeviceStatus deviceStatus = DeviceStatus.parse(data);
                onDataResponseListener.onResponseDeviceStatus(deviceStatus);
                break;

            case MACRO_CONFIG_FUNCTION_SET:
                BaseGlobal.printLog("d", TAG, "MACRO_CONFIG_FUNCTION_SET = 14");
                BaseGlobal.printLog("d", TAG, "data = "+data);
                onDataResponseListener.onResponseMacroConfigFunctionSet(true);
                return;

            case SAVE_CONFIG:
                BaseGlobal.printLog("d", TAG, " save config  packet  data = " + data);
                // FF and FE mean failure here and in the save, live, move and delete cases below;
                // any other data counts as success.
                if (data.equals("FF") || data.equals("FE")) {
                    onDataResponseListener.onResponseSaveConfig(false);
                } else {
                    int iDbReport = Integer.parseInt(String.valueOf(data.charAt(0)), 16);
                    int iFWReport = Integer.parseInt(String.valueOf(data.charAt(1)), 16);
                    onDataResponseListener.onResponseSaveConfig(true);
                }
                return;

            case SAVE_MACRO:
                BaseGlobal.printLog("d", TAG, "  SAVE_MACRO    data = " + data);
                if (data.equals("FF") || data.equals("FE")) {
                    onDataResponseListener.onResponseSaveMacro(false);
                } else {
                    onDataResponseListener.onResponseSaveMacro(true);
                }
                return;

            case LOAD_CONFIG:
            case LOAD_MACRO:
                return;

            case RESPONSE_MODE:
                int ikey = Integer.parseInt(data, 16);
                if (ikey == 0xFF) {
                    ikey = -1;
                }
                onDataResponseListener.onResponseResponseMode(ikey);
                return;

            case LIVE_MODE:
                if (data.equals("FF") || data.equals("FE")) {
                    onDataResponseListener.onResponseLiveMode(false);
                } else {
                    onDataResponseListener.onResponseLiveMode(true);
                }
                return;

            case MOVE_CONFIG:
                if (data.equals("FF") || data.equals("FE")) {
                    onDataResponseListener.onResponseMoveConfig(false);
                } else {
                    onDataResponseListener.onResponseMoveConfig(true);
                }
                return;

            case MOVE_MACRO:
                if (data.equals("FF") || data.equals("FE")) {
                    onDataResponseListener.onResponseMoveMacro(false);
                } else {
                    onDataResponseListener.onResponseMoveMacro(true);
                }
                return;

            case DEL_CONFIG:
                if (data.equals("FF") || data.equals("FE")) {
                    onDataResponseListener.onResponseDelConfig(false, -1);
                } else {
                    // On success the data is the slot number in hex: "05" gives 5.
                    int no = Integer.parseInt(data, 16);
                    onDataResponseListener.onResponseDelConfig(true, no);
                }
                return;

            case DEL_MACRO:
                if (data.equals("FF") || data.equals("FE")) {
                    onDataResponseListener.onResponseDelMacro(false, -1);
                } else {
                    int no = Integer.parseInt(data, 16);
                    onDataResponseListener.onResponseDelMacro(true, no);
                }
                return;

            case UPDATE_FW:
                // Page count from the device; at 63 or more the packet stream starts. Each report
                // also goes to the listener with the page total from updateFW.
                int pageCnt = Integer.parseInt(data, 16);
                onDataResponseListener.onResponseFWUpdateResult(pageTotalNum, pageCnt);
                if (pageCnt >= 63) {
                    updateFW2();
                }
                return;

            case UPDATE_FW2:
                int packetNO = Integer.parseInt(data.substring(0, 4), 16);
                // A reply naming packet 1 leads to sending the code checksum next; any other
                // number starts a resend.
                if (packetNO == 0x0001) {
                    PoCodeCheckSum();
                } else {
                    FWReSendCount++;
                    FWErrPacketNO = packetNO - 1;
                    BaseGlobal.printLog("d", TAG, "FWReSendCount = " + FWReSendCount);
                    BaseGlobal.printLog("d", TAG, "FWErrPacketNO = " + FWErrPacketNO + ", responseCode = " + packetNO);
                    if (FWReSendCount < 500) {
                        // 紀錄失敗封包編號
                        FWAllErrPacketNoStr.append(", ");
                        FWAllErrPacketNoStr.append(packetNO);
                        BaseGlobal.printLog("d", TAG, "this.FWAllErrPacketNoStr = " + FWAllErrPacketNoStr);

                        // 重送後續失敗封包
                        myBluetooth.removeAllComm();
                        for (int i = packetNO; i < cmdStrArr.length; i++) {
                            updateFWPacket(cmdStrArr[i]);
                        }

                    } else {
                        fwUpdateResult = 2;
                    }
                }
                return;

            case UPDATE_FW_FINISH:
                // The listener gets true before the comparison; the outcome is kept only in
                // fwUpdateResult.
                onDataResponseListener.onResponseFWUpdateResult2(true);
                String sCodeCheckSum = Global.newFwCodeCheckSum.toUpperCase();
                // compareTo returns 0 only for identical text, letter case included.
                if (sCodeCheckSum.compareTo(data) == 0) {
                    fwUpdateResult = 1;
                } else {
                    fwUpdateResult = 2;
                }
                return;

            case APP_SAVE_CONFIG:
                // For both config replies, a reply that arrives after the timeout has fired finds
                // its flag cleared and is ignored.
                if (bWaitSaveConfig) {
                    cancelTimeOutTimesTimer();
                    bWaitSaveConfig = false;
                    boolean bSaveOK = data.equals("01");
                    onDataResponseListener.onResponseSaveAppConfig(bSaveOK);
                }
                break;

            case APP_LOAD_CONFIG:
                if (bWaitLoadConfig) {
                    cancelTimeOutTimesTimer();
                    bWaitLoadConfig = false;
                    onDataResponseListener.onResponseLoadConfig(data);
                }
                break;

            case APP_DEVICE_WHEEL_DATA:
                BaseGlobal.printLog("d", TAG, " APP_DEVICE_WHEEL_DATA");
                onDataResponseListener.onResponseWheelData(data);
                break;

            case APP_SAVE_REMAP:
                // Remap replies are passed on whether or not a request is waiting, and they leave
                // the timeout timer running; clearing the flag keeps the tenth tick from also
                // reporting failure.
                bWaitSaveRemap = false;
                onDataResponseListener.onResponseSaveRemap(data);
                break;

            case APP_LOAD_REMAP:
                bWaitLoadRemap = false;
                onDataResponseListener.onResponseLoadRemap(data);
                break;

            default:
                // An unknown command code counts as a receive error. The frame has already left the
                // buffer, so the frames after it stay.
                ++receiveErrorCount;
                return;
        }
        receiveErrorCount = 0;  // 清除接收錯誤次數
    }

    /**
     * 接收資料檢查，標頭是否正確
     */
    private boolean isCorrectHeader(String message) {
        // The literal equals itself, so hasHeader is false and true is returned for every message.
        boolean hasHeader = !"-1".equals("-1");
        boolean isCorrect = message.startsWith("-1");
        if (!hasHeader) isCorrect = true;
        return isCorrect;
    }

    /**
     * 接收資料檢查，結尾是否正確
     */
    private boolean isCorrectEnd(String message) {
        // Same as isCorrectHeader: true for every message.
        boolean hasEnd = !"-1".equals("-1");
        boolean isCorrect = message.endsWith("-1");
        if (!hasEnd) isCorrect = true;
        return isCorrect;
    }

    /**
     * 接收資料檢查，長度是否正確
     */
    private int getCorrectLength(String message) {
        // 原始資料長度
        int length;
        // Reads the length field, characters 2 and 3, as hex, so the text needs at least four
        // characters or substring throws. A field of "03" gives (3 + 2) × 2 = 10 characters: two
        // for code, two for length, four of data and two of checksum.
        length = Integer.parseInt(message.substring(2, 4), 16);
        length = (length + 2) * 2;  // + 標頭及效驗(共2byte)，*2由byte變字串
        return length;
    }

    /**
     * 接收資料錯誤時，清除部份或全部資料
     */
    private void receiveError(String message) {
        // Counts the error, then trims the buffer. After more than RECEIVED_ERROR_COUNT errors the
        // count resets and all text goes; otherwise the text is cut up to two characters past a
        // "-1-1" found in message, or the whole buffer goes when there is none. Trace: the
        // eleventh incomplete chunk in a row raises the count to 11 in dataResult and 12 here, so
        // the buffer is emptied.
        BaseGlobal.printLog("e", TAG, "\u63a5\u6536\u932f\u8aa4 receiveError = " + message);
        BaseGlobal.printLog("e", TAG, "\u63a5\u6536\u932f\u8aa4  receiveErrorCount = " + receiveErrorCount);

        // 接收資料錯誤次數＋１
        ++receiveErrorCount;
        int removeLength = this.allReceivedCommand.length();

        // 錯誤超過 RECEIVED_ERROR_COUNT 次後,清除全部字元
        if (receiveErrorCount > RECEIVED_ERROR_COUNT) {
            // 清除接收錯誤次數
            receiveErrorCount = 0;
            this.allReceivedCommand.delete(0, removeLength);
        } else {
            int errorEnd = message.indexOf("-1-1");
            int errorEndCommand = errorEnd != -1 ? (errorEnd + 2) : removeLength;
            this.allReceivedCommand.delete(0, errorEndCommand);
        }
    }

    /**
     * Built with the no-argument Handler constructor when the instance is created, so it uses the
     * Looper of the thread that first calls getInstance; timer tasks and Bluetooth callbacks post
     * here to reach that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000: // 資料寫出
                    if (mOnWriteStateListener != null) {
                        mOnWriteStateListener.onWriteMessage(msg.arg1 == 1, (String) msg.obj);
                    }
                    break;

                case 1001: // 資料通知
                    if (mOnNotifyStateListener != null) {
                        mOnNotifyStateListener.onNotifyMessage((String) msg.obj);
                    }
                    break;

                case 1002: // 逾時檢查
                    iTimeOutTimes++;
                    // The tenth tick cancels the timer and fails every request still waiting: both
                    // loads get "FF", the config save gets false and the remap save gets "FF".
                    if (iTimeOutTimes >= 10) {
                        cancelTimeOutTimesTimer();

                        if (bWaitLoadConfig) {
                            bWaitLoadConfig = false;
                            onDataResponseListener.onResponseLoadConfig("FF");
                        }
                        if (bWaitSaveConfig) {
                            bWaitSaveConfig = false;
                            onDataResponseListener.onResponseSaveAppConfig(false);
                        }
                        if (bWaitLoadRemap) {
                            bWaitLoadRemap = false;
                            onDataResponseListener.onResponseLoadRemap("FF");
                        }
                        if (bWaitSaveRemap) {
                            bWaitSaveRemap = false;
                            onDataResponseListener.onResponseSaveRemap("FF");
                        }
                    }
                    break;

                case 0:
                    // Runs dataResult on this thread with msg.obj as the text; connect in
                    // simulation drops any that are pending.
                    dataResult((String) msg.obj);
                    break;

                case 100:
                    // Fake results: position 1 gives RSSI -39 and position 10 gives -30, after
                    // which the timer is stopped.
                    position++;
                    if (onConnectStateListener != null) {
                        onConnectStateListener.onScanResult(
                                "abcde12345678" + position,
                                "Fuel " + position,
                                position - 40);
                    }
                    if (position >= 10) {
                        simulationTimer.cancel();
                        simulationTimer = null;
                    }
                    break;

                case 101:
                    // Completes the fake connect started in connect by taking the same path as a
                    // real connection.
                    connectionStatus(BluetoothLEClass.STATUS_CONNECTED);
                    break;
            }
        }
    };

    /**
     * Fake scan: a message 100 every 700 ms after a first 100 ms, so ten results arrive over about
     * 6.4 s.
     */
    private void startSimulationTimer() {
        cancelSimulationTimer();
        position = 0;
        simulationTimer = new Timer();
        simulationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(100);
            }
        }, 100, 700);
    }

    private void cancelSimulationTimer() {
        if (null != simulationTimer) {
            simulationTimer.cancel();
            simulationTimer = null;
        }
    }

    /* ***********************************************************
     *                      Listener
     * ***********************************************************/

    /**
     * 連線狀態
     */
    public interface OnConnectStateListener {

        /**
         * Receives real scan results from scanResult and fake ones from handler message 100.
         */
        void onScanResult(String address, String name, int rssi);
        /**
         * 藍芽狀態
         * @param isOpen true:開； false:關
         */
        void onBtStateChanged(boolean isOpen);

        /**
         * Receives the states mapped by connectionStatus, plus ConnectTimeout from getDeviceStatus
         * and Disconnect from a simulated disconnect.
         */
        void onConnectionState(ConnectState state);
    }

    /**
     * 資料寫出
     */
    public interface OnWriteStateListener {
        /**
         * Called on mHandler's thread; state is true when myBluetooth reported the write as
         * successful.
         */
        void onWriteMessage(boolean state, String value);
    }

    public interface OnNotifyStateListener {
        /**
         * value is one upper-cased chunk as it arrived, which may be part of a frame or several
         * frames.
         */
        void onNotifyMessage(String value);
    }

    /**
     * Receives one call per parsed reply or timeout; timeouts arrive as "FF" strings or false.
     */
    public interface OnDataResponseListener {
        // 回應時檢查裝置
        void onResponseCheckDevice(boolean isDevice);

        // 回應儲存設定
        void onResponseSaveConfig(boolean isSuccess);

        // 回應App儲存設定
        void onResponseSaveAppConfig(boolean bSaveOK);

        void onResponseSaveMacro(boolean isSuccess);

        //韌體版本
        void onResponseFWEdition(String fwEdition);

        //Macro function set
        void onResponseMacroConfigFunctionSet(boolean orinagilModeKB);

        // 回應取得裝置狀態
        void onResponseDeviceStatus(DeviceStatus deviceStatus);

        /**
         * -1 stands for a reply of 0xFF.
         */
        void onResponseResponseMode(int data);

        void onResponseLiveMode(boolean isSuccess);

        void onResponseMoveConfig(boolean isSuccess);

        /**
         * no is -1 when the device answered FF or FE.
         */
        void onResponseDelConfig(boolean isSuccess, int no);

        void onResponseMoveMacro(boolean isSuccess);

        void onResponseDelMacro(boolean isSuccess, int no);

        /**
         * totalPageNum comes from updateFW, and pageCnt from the device's reply.
         */
        void onResponseFWUpdateResult(int totalPageNum, int pageCnt);

        void onResponseFWUpdateResult2(boolean isSuccess);

        /**
         * data is the reply's hex payload, or "FF" when the timeout fires first.
         */
        void onResponseLoadConfig(String data);

        void onResponseLoadRemap(String data);

        void onResponseSaveRemap(String data);

        //Wheel Data
        void onResponseWheelData(String data);
    }

    /**
     * 藍芽連線狀態
     */
    public enum ConnectState {
        ScanFinish,
        Connected,
        Disconnect,
        //ConnectTimeout，代表App端詢問裝置狀態超過30次都沒反應
        ConnectTimeout
    }

    ;
}
