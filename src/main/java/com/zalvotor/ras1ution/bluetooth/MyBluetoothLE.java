/*
 * Queues hex command strings for a BLE device and prepares the device's GATT characteristics so
 * that those commands can be written and replies can arrive by notification. Callers queue text
 * through writeToBLE, and a MyWriteThread started in onWriteThreadStart takes each command from
 * the head of the queue and writes it out. Write outcomes go from the thread back to this class,
 * which passes them to its own listener. searchGattServices fills charWriteList, which the thread
 * indexes by connection number. The class also builds framed commands by adding a length byte and
 * a one-byte checksum to hex payloads.
 */
package com.zalvotor.ras1ution.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.zalvotor.ras1ution.AppUtils.BaseGlobal;
import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.BTLib.BluetoothLEHandler;
import com.zalvotor.ras1ution.BTLib.BluetoothLEUtils;

import java.util.List;
import java.util.UUID;

public class MyBluetoothLE extends BluetoothLEUtils implements MyWriteThread.OnWriteStateListener {
    private static final String TAG = MyBluetoothLE.class.getSimpleName();

    private static final UUID MY_UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");//App上方發送Command    fff2  ; 裝置收到後  Notify給 fff1
    private static final UUID MY_UUID_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"); //App上方發送Command    fff2  ; 裝置收到後  Notify給 fff1
    private static final UUID MY_UUID_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID MY_UUID_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Shared instance created by getInstance and also handed to each new write thread.
     */
    private static MyBluetoothLE myBluetooth;
    private static final int COMMAND_COUNT = 10;

    public static final String HEADER = "-1";
    public static final String END = "-1";
    public static final String CS_POST1 = "AA";
    public static final String CS_POST2 = "55";
    public static final int CMD_CMD_INDEX_START = 0; //"指令ID", 0
    public static final int CMD_CMD_INDEX_END = 2;
    public static final int CMD_LENGTH_INDEX_START = 2; //"指令長度“,1
    public static final int CMD_LENGTH_INDEX_END = 4;

    public int sendCount = 0;

    public MyBluetoothLE(Context context, boolean isPrintLog) {
        super(context, isPrintLog);
    }

    /**
     * Lazily creates the shared instance on the first call, so the context and isPrintLog passed
     * then are kept, and later arguments are ignored.
     */
    public static MyBluetoothLE getInstance(Context context, boolean isPrintLog) {
        if (myBluetooth == null) {
            myBluetooth = new MyBluetoothLE(context, isPrintLog);
        }

        return myBluetooth;
    }

    public MyWriteThread writeThread;

    /**
     * Each call starts a new MyWriteThread bound to the instance held by getInstance, and
     * registers this class to hear that thread's write results.
     */
    @Override
    public void onWriteThreadStart(BluetoothLEHandler mHandler) {
        writeThread = new MyWriteThread(myBluetooth);
        writeThread.setOnWriteStateListener(this);
        writeThread.start();
    }

    /**
     * Receives every write result that the write thread reports. When it is null, results are
     * dropped.
     */
    public OnWriteStateListener mOnWriteStateListener;

    public void setOnWriteStateListener(OnWriteStateListener mOnWriteStateListener) {
        this.mOnWriteStateListener = mOnWriteStateListener;
    }


    /**
     * Only queues the message and returns true once it is queued, not when it has been sent.
     * MyWriteThread.write later reads it as getComm(0). A null message is rejected with false.
     * With isRemoveOtherComm set, removeOtherComm runs before the add.
     */
    @Override
    synchronized public boolean writeToBLE(String message, boolean isRemoveOtherComm) {
        BaseGlobal.printLog("d", TAG, "writeToBLE = " + message);

        if (message == null) return false;

        if (isRemoveOtherComm) removeOtherComm();
        addCommArray(message);

        BaseGlobal.printLog("d", TAG, "writeMessage  getCommArraySize   = " + getCommArraySize());

        return true;
    }

    @Override
    public void searchGattServices(int tag, List<BluetoothGattService> gattServices) {
        BaseGlobal.printLog("d", TAG, "searchGattServices 第 " + tag + " 顆藍牙 Service");

        if (gattServices == null) return;

        // Only the service with UUID fff0 is used. Commands go out on fff2 and replies come back
        // as notifications on fff1.
        for (BluetoothGattService gattService : gattServices) {//其中一項
            BaseGlobal.printLog("d", TAG, "-->搜尋到Service UUID = " + gattService.getUuid());

            if (gattService.getUuid().equals(MY_UUID_SERVICE)) {//App上方發送Command  fff2  ; 裝置收到後  Notify給 fff1
                BaseGlobal.printLog("d", TAG, "-->搜尋到Service UUID = " + MY_UUID_SERVICE);

                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (gattCharacteristic.getUuid().equals(MY_UUID_WRITE)) {//找到Write並設定為寫入模式
                        //取得藍芽裝置提供的服務 可以分成幾項來看 裡面有藍芽要提供的資料/功能
                        //從中找到要的那項、將該項的WriteType 改成 WRITE_TYPE_NO_RESPONSE、最後再把該項加入WriteList
                        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        // Entries are appended in discovery order, and MyWriteThread.writeData
                        // pairs charWriteList.get(i) with getBluetoothGatt(i). The two lists must
                        // therefore stay aligned by connection index.
                        charWriteList.add(gattCharacteristic);
                        BaseGlobal.printLog("d", TAG, "-->搜尋到Write  NAME = " + getBluetoothGatt(tag).getDevice().getName());

                    } else if (gattCharacteristic.getUuid().equals(MY_UUID_NOTIFY)) {//Notify

                        // Turning notifications on locally is not enough by itself. The peripheral
                        // also needs ENABLE_NOTIFICATION_VALUE written to descriptor 0x2902, which
                        // the next lines do if that descriptor exists.
                        getBluetoothGatt(tag).setCharacteristicNotification(gattCharacteristic, true);//接收藍芽裝置端送來的資料。
                        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(MY_UUID_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);//Notify 都要打開,才能會收到Notify
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);//同上
                            getBluetoothGatt(tag).writeDescriptor(descriptor);
                        }

                        // Counted once for each notify characteristic found, whether or not the
                        // descriptor was present.
                        charNotifyCount++;
                        BaseGlobal.printLog("e", TAG, "-->Notify  charNotifyCount = " + charNotifyCount);
                        BaseGlobal.printLog("e", TAG, "-->搜尋到Notify  UUID = " + gattCharacteristic.getUuid());
                    }
                }
            }
        }

    }

    @Override
    public String onRead(BluetoothGattCharacteristic characteristic) {
        return "";
    }

    @Override
    public String onChanged(BluetoothGattCharacteristic characteristic) {
        // Notified bytes become a hex string. For example, the bytes 0x01 and 0xAB give a two-byte
        // hex string in the form used by BaseGlobal.convertBytesToHexString.
        String message = BaseGlobal.convertBytesToHexString(characteristic.getValue());
        BaseGlobal.printLog("d", TAG, "onChanged()  message = " + message);
        return message;
    }


    /**
     * Adds header to each two-character hex byte of data and keeps the low 8 bits as two uppercase
     * hex digits. For example, header 0 and data "0102" give 1+2=3, which returns "03". A trailing
     * odd character is skipped. Bad hex returns "00".
     */
    public String calcChecksum(int header, String data) {
        BaseGlobal.printLog("d", "calcChecksum----", "calcChecksum = " + data);

        String returnString = "00";

        try {
            int checksum = header;
            int length = data.length();
            int start = 0;
            for (int end = 2; end <= length; end += 2) {
                checksum += Integer.parseInt(data.substring(start, end), 16);
                start += 2;
            }
            String hexString = Integer.toHexString(checksum & 0xFF);
            if (hexString.length() == 1) {
                hexString = "0" + hexString;
            }
            BaseGlobal.printLog("d", "calcChecksum----", "checksumStr = " + hexString);
            returnString = hexString.toUpperCase();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnString;
    }

    /**
     * The sum covers cmd, the length byte, each data byte, 0xAA (170) and 0x55 (85), truncated to
     * one byte. For example, cmd "01", length "03" and data "0102" give 1+3+1+2=7, then 7+170=177,
     * then 177+85=262, and 262 & 0xFF = 6, which returns "06".
     */
    public String calcChecksumFPS(String cmd, String lengthstr, String data) {
        BaseGlobal.printLog("d", "calcChecksum----", "calcChecksum cmd = " + cmd);
        BaseGlobal.printLog("d", "calcChecksum----", "calcChecksum lengthstr = " + lengthstr);
        BaseGlobal.printLog("d", "calcChecksum----", "calcChecksum  data= " + data);

        String returnString = "00";

        try {
            int checksum = Integer.parseInt(cmd, 16);
            int len = Integer.parseInt(lengthstr, 16);
            checksum += len;

            int length = data.length();
            int start = 0;
            for (int end = 2; end <= length; end += 2) {
                checksum += Integer.parseInt(data.substring(start, end), 16);
                start += 2;
            }

            // 加上 CS_POST1 (0xAA) 與 CS_POST2 (0x55)
            checksum += 170;
            // Addition binds tighter than &, so this is (checksum + 85) & 0xFF.
            String hexString = Integer.toHexString(checksum + 85 & 0xFF);

            if (hexString.length() == 1) {
                hexString = "0" + hexString;
            }

            returnString = hexString.toUpperCase();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnString;
    }

    /**
     * Builds cmd + length + data + checksum. The length is the number of data bytes plus one, so
     * data "0102" gives 2+1=3, converted by Global.convertDecimalToHex with width 2.
     */
    public String calcChecksumFPS(String cmd, String data) {

        //資料長度
        String lengthStr = Global.convertDecimalToHex(data.length() / 2 + 1, 2); //command長度計算的方法 多一個字元 +1

        String str = cmd + lengthStr + data + calcChecksumFPS(cmd, lengthStr, data);
        BaseGlobal.printLog("d", "calcCheckSumSt----", "字串解析 = " + str);

        return str;
    }

    /**
     * Omits the length field and passes "0" as the length, so the checksum covers only cmd, the
     * data bytes, 0xAA and 0x55.
     */
    public String calcChecksumFPS_FW(String cmd, String data) {

        String str = cmd +  data + calcChecksumFPS(cmd, "0", data);
        BaseGlobal.printLog("d", "calcCheckSumSt----", "字串解析 = " + str);

        return str;
    }

    /**
     * 藍牙 Write監聽
     **/
    public interface OnWriteStateListener {
        void onWriteMessage(boolean isWriteSuccess, String message);
    }

    /**
     * Relays a result from the write thread to the listener registered on this class.
     */
    @Override
    public void onWriteMessage(boolean isWriteSuccess, String message) {
        if (mOnWriteStateListener != null) {
            mOnWriteStateListener.onWriteMessage(isWriteSuccess, message);
        }
    }

}
