/*
 * Runs as the sending thread for MyBluetoothLE. Each write call takes the head of the command
 * queue and sends it, in 40-character chunks if it is long, to every connected GATT. It also
 * counts sends toward an automatic disconnect. Commands whose prefixes appear in a fixed list are
 * removed from the queue once sent. Other commands stay at the head, and a later write call sends
 * them again. The static TIME and disconnectCount values are shared by every instance, and
 * highSpeedMode changes them.
 */
package com.zalvotor.ras1ution.bluetooth;

import com.zalvotor.ras1ution.AppUtils.BaseGlobal;
import com.zalvotor.ras1ution.BTLib.BluetoothLEClass;
import com.zalvotor.ras1ution.BTLib.WriteThread;

public class MyWriteThread extends WriteThread {
    private static final String TAG = MyWriteThread.class.getSimpleName();
    /**
     * Sleep in milliseconds between chunks and after each send.
     */
    private static int TIME = 300;
    /**
     * Number of sends without a counter reset before a disconnect is forced.
     */
    static int disconnectCount = 30;
    private MyBluetoothLE myBluetooth;
    public OnWriteStateListener mOnWriteStateListener;

    /**
     * Counts successful-or-not writes of chunks starting with "11", once per connected GATT.
     */
    public int updateFwProgress = 0;

    public MyWriteThread(MyBluetoothLE myBluetooth) {
        super(myBluetooth);
        this.myBluetooth = myBluetooth;
    }

    public void setOnWriteStateListener(OnWriteStateListener mOnWriteStateListener) {
        this.mOnWriteStateListener = mOnWriteStateListener;
    }

    /**
     * 藍牙 Write監聽
     **/
    public interface OnWriteStateListener {
        void onWriteMessage(boolean isSuccess, String message);
    }

    @Override
    public void run() {
        super.run();
    }

    /**
     * A null head entry is just removed. A message of 40 hex characters (20 bytes) or fewer goes
     * out in one write.
     */
    @Override
    public void write() {

        String message = myBluetooth.getComm(0);

        if (message == null) {
            myBluetooth.removeComm(0);

        } else {

            //分段傳送
            if (message.length() <= 40) {
                writeData(message);

            } else {

                // The chunks are cut from a copy, so message keeps the whole command for the
                // prefix check below.
                String rest = message;
                // For example, a 100-character message goes out as 40, 40 and 20 characters, with
                // a TIME sleep after each chunk.
                while (rest.length() != 0) {
                    int sendSize;
                    if (rest.length() > 40) {
                        sendSize = 40;
                    } else {
                        sendSize = rest.length();
                    }

                    BaseGlobal.printLog("d", TAG, "分段傳送 - write  = " + rest.substring(0, sendSize));
                    writeData(rest.substring(0, sendSize));
                    rest = rest.substring(sendSize);

                    try {
                        Thread.sleep(TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Counts one send per command, not per chunk, and keeps counting across retries of the
            // same command.
            myBluetooth.sendCount++;

            BaseGlobal.printLog("d", TAG, "發送次數 = " + myBluetooth.sendCount);
            // With the default values, 30 sends at 300 ms is about 9 seconds. The counter is reset
            // before disconnecting, and the head command is left in place.
            if (myBluetooth.sendCount >= disconnectCount) {
                BaseGlobal.printLog("e", TAG, "回覆超時 自動斷線!");
                myBluetooth.sendCount = 0;
                myBluetooth.disconnect(BluetoothLEClass.STATUS_DISCONNECT);
            } else {
                // Commands with these prefixes leave the queue and reset the counter right after
                // sending. Any other command remains at index 0.
                if (message.startsWith("0412")
                        || message.startsWith("0512")
                        || message.startsWith("11")
                        || message.startsWith("0603")
                        || message.startsWith("0703")) {//需求回復的指令
                    myBluetooth.sendCount = 0;
                    myBluetooth.removeComm(0);
                }
                try {
                    Thread.sleep(TIME);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the same bytes to each non-null GATT up to connGattCount, using the matching
     * charWriteList entry, and reports each result separately.
     */
    private void writeData(String message) {
        for (int i = 0; i < myBluetooth.connGattCount; i++) {
            if (myBluetooth.getBluetoothGatt(i) != null) {
                myBluetooth.charWriteList.get(i).setValue(BaseGlobal.convertHexToByteArray(message));//傳送 hex格式
                boolean isWriteSuccess = myBluetooth.getBluetoothGatt(i).writeCharacteristic(myBluetooth.charWriteList.get(i)); //寫入藍芽裝置的WriteChar的位置。
                if (mOnWriteStateListener != null) {
                    mOnWriteStateListener.onWriteMessage(isWriteSuccess, message);
                }
                BaseGlobal.printLog("d", TAG, "writeCharacteristic 第 " + i + " 組 = " + isWriteSuccess + " , message = " + message);

                // This checks the chunk passed in, not the whole command. A chunked message
                // therefore adds to the count only for chunks whose own text starts with "11".
                if (message.substring(0, 2).equals("11")) {
                    updateFwProgress++;
                }
            }
        }
    }


    /**
     * Both settings keep the timeout at about 9 seconds: 150×60 = 9000 ms and 30×300 = 9000 ms.
     */
    public void highSpeedMode(boolean isSpeedUp) {
        if (isSpeedUp) {
            TIME = 60;
            disconnectCount = 150; // 150*60 = 9秒
        } else {
            TIME = 300;
            disconnectCount = 30; // 30*300 = 9秒
        }
    }
}
