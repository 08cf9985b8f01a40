/*
 * Manages Bluetooth LE scans and a set of GATT connections, and sends every result to one listener
 * on the main thread through mHandler. connect opens one connection per address and arms one
 * timeout. Each connection then discovers its services and passes them to the subclass's
 * searchGattServices, which must add its write characteristic to charWriteList. Descriptor writes
 * are counted until every connection has one, and then the write thread starts and
 * STATUS_CONNECTED is reported. Any failure, timeout or drop goes through closeAll, which tears
 * down all connections, clears the counters and the command queue, and reports one status.
 */
package com.zalvotor.ras1ution.BTLib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.zalvotor.ras1ution.AppUtils.BaseGlobal;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth LE client on android.bluetooth: scans, opens one GATT connection per address, and
 * reports scan hits, connection states and notifications to its listener on the main thread.
 */
public abstract class BluetoothLEClass {
    private static final String TAG = BluetoothLEClass.class.getSimpleName();

    /**
     * Values handed to OnIMBluetoothLEListener.connectionStatus; the interface comment lists the
     * same numbers, so both must change together.
     */
    public static final int STATUS_SCAN_FINISH = 4;
    public static final int STATUS_CONNECTED = 17;
    public static final int STATUS_DISCONNECT = 18;
    public static final int STATUS_CONNECT_TIMEOUT = 20;
    /** Request code of the "switch Bluetooth on" screen; MainActivity scans again on RESULT_OK. */
    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * Milliseconds from connect until every connection must have finished its descriptor write;
     * onDescriptorWrite cancels the timer when the last one does.
     */
    private static final long CONNECT_TIMEOUT = 10000;

    /**
     * 藍牙狀態監聽
     */
    public interface OnIMBluetoothLEListener {
        void onBtStateChanged(boolean isEnable);

        /**
         * Called on the main thread for each advertisement while a scan runs; device is the
         * address, and name is empty, never null, when the device reports none.
         */
        void scanResult(String device, String name, int rssi, byte[] value);

        /** 4 scan finished, 17 connected, 18 disconnected, 20 connection failed or timed out. */
        void connectionStatus(int status);

        /** A notification as address + "==" + its hex text. */
        void dataResult(String message);
    }

    /**
     * Stored as the application context, so an open connection does not keep the passed activity
     * alive.
     */
    protected final Context context;
    /**
     * Timers and the state changes of the GATT callbacks are posted to this main-thread handler,
     * so the counters and lists below change on one thread.
     */
    protected final BluetoothLEHandler mHandler = new BluetoothLEHandler();
    private OnIMBluetoothLEListener mListener;

    /** The write characteristic of each connection, by connection index. */
    public List<BluetoothGattCharacteristic> charWriteList = new ArrayList<>();
    /**
     * Reset with the other counters in closeAll.
     */
    public int charNotifyCount = 0;
    /** Connections ready to write; 0 until every one has enabled its notifications. */
    public int connGattCount = 0;
    /**
     * One GATT per address given to connect, in that order; a callback's tag indexes this list,
     * and a callback whose gatt is no longer at its index is ignored.
     */
    private final List<BluetoothGatt> gattList = new ArrayList<>();
    /**
     * Descriptor writes seen since the last connect; the set is ready when this reaches
     * gattList.size(), so with two addresses the second write makes it 2.
     */
    private int readyCount = 0;
    private boolean isScanning = false;
    private boolean isConnected = false;

    public BluetoothLEClass(Context context, boolean isPrintLog) {
        this.context = context.getApplicationContext();
    }

    public void setOnIMBluetoothLEListener(OnIMBluetoothLEListener listener) {
        mListener = listener;
    }

    /** Called once every connection can be written to, before STATUS_CONNECTED is reported. */
    public abstract void onWriteThreadStart(BluetoothLEHandler handler);

    /** Called after service discovery of connection number tag. */
    public abstract void searchGattServices(int tag, List<BluetoothGattService> services);

    public abstract String onRead(BluetoothGattCharacteristic characteristic);

    public abstract String onChanged(BluetoothGattCharacteristic characteristic);

    protected abstract void stopWriteThread();

    public abstract void removeAllComm();

    /**
     * getDefaultAdapter returns null on a phone without Bluetooth, which isSupportBluetooth and
     * isBTEnabled check before use.
     */
    private BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * False without a Bluetooth adapter. With Bluetooth off, the user is asked to switch it on
     * (REQUEST_ENABLE_BT) and the answer is true.
     */
    public boolean isSupportBluetooth(Activity activity) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) return false;
        if (!adapter.isEnabled()) {
            // The user's answer arrives later in the activity's onActivityResult; this method
            // returns true right away.
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
        return true;
    }

    public boolean isBTEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isScanning() {
        return isScanning;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * An index out of range gives null instead of throwing; GattCallback.post relies on this after
     * closeAll empties the list.
     */
    public BluetoothGatt getBluetoothGatt(int index) {
        return index >= 0 && index < gattList.size() ? gattList.get(index) : null;
    }

    /**
     * True if at least one connection started an RSSI read; the values come back through
     * BluetoothGattCallback.onReadRemoteRssi.
     */
    public boolean readRSSI() {
        boolean isRead = false;
        for (BluetoothGatt gatt : gattList) {
            if (gatt != null) isRead |= gatt.readRemoteRssi();
        }
        return isRead;
    }

    /**
     * Scans for seconds, reporting each hit, then reports STATUS_SCAN_FINISH. Nothing happens
     * while Bluetooth is off.
     */
    public void startLEScan(int seconds, boolean flag) {
        if (!isBTEnabled()) return;
        // Stopping first also cancels a pending scanFinish, so a repeated call runs the full new
        // period instead of ending at the old time.
        stopLEScan();
        // startLeScan can return false; isScanning then stays false and hits are ignored, but
        // scanFinish still reports STATUS_SCAN_FINISH after the delay.
        isScanning = getAdapter().startLeScan(leScanCallback);
        // Multiplied as a long: 10 seconds gives 10000 ms.
        mHandler.postDelayed(scanFinish, seconds * 1000L);
    }

    public void stopLEScan() {
        // Removing scanFinish here means that a scan stopped early, as by connect, reports no
        // STATUS_SCAN_FINISH.
        mHandler.removeCallbacks(scanFinish);
        if (isScanning) {
            isScanning = false;
            getAdapter().stopLeScan(leScanCallback);
        }
    }

    private final Runnable scanFinish = new Runnable() {
        @Override
        public void run() {
            stopLEScan();
            report(STATUS_SCAN_FINISH);
        }
    };

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Read on the scan thread; a null name becomes empty so the listener never gets null.
            final String name = device.getName() == null ? "" : device.getName();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Hits already queued when stopLEScan runs are dropped here, so no scanResult
                    // follows a stop or the finish report.
                    if (isScanning && mListener != null) {
                        mListener.scanResult(device.getAddress(), name, rssi, scanRecord);
                    }
                }
            });
        }
    };

    /**
     * Opens a connection to each address; its place in the list is its connection index.
     */
    public void connect(List<String> macs) {
        // The scan stops and earlier connections close first, so indexes start again at 0 and
        // callbacks of old connections find their gatt gone.
        stopLEScan();
        closeAll();
        for (int i = 0; i < macs.size(); i++) {
            BluetoothDevice device = getAdapter().getRemoteDevice(macs.get(i));
            // autoConnect false asks for a direct connection attempt; the index i becomes the
            // callback's tag.
            gattList.add(device.connectGatt(context, false, new GattCallback(i)));
        }
        // One timer covers all addresses: each must connect, discover and write its descriptor
        // within CONNECT_TIMEOUT.
        mHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
    }

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            BaseGlobal.printLog("e", TAG, "connect timeout");
            closeAndReport(STATUS_CONNECT_TIMEOUT);
        }
    };

    /**
     * Closes every connection and stops the write thread, then reports status once.
     */
    public void disconnect(final int status) {
        // Posted rather than run at once, so it runs on the main thread after the callbacks
        // already queued there.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                closeAndReport(status);
            }
        });
    }

    private void closeAll() {
        // The pending timeout is cancelled, so a closed set cannot later report
        // STATUS_CONNECT_TIMEOUT.
        mHandler.removeCallbacks(connectTimeout);
        // The write thread stops before the characteristics it writes to are cleared.
        stopWriteThread();
        for (BluetoothGatt gatt : gattList) {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }
        // Emptying the list makes every task still queued for these gatts fail its check in post.
        gattList.clear();
        charWriteList.clear();
        charNotifyCount = 0;
        connGattCount = 0;
        readyCount = 0;
        isConnected = false;
        // The subclass's command queue is cleared too, so a new connection starts with no old
        // commands.
        removeAllComm();
    }

    private void closeAndReport(int status) {
        closeAll();
        report(status);
    }

    private void report(int status) {
        if (mListener != null) mListener.connectionStatus(status);
    }

    /**
     * Callbacks of one connection arrive on Bluetooth binder threads; except for the conversion in
     * onRead and onChanged, their work is posted to the main thread.
     */
    private class GattCallback extends BluetoothGattCallback {
        private final int tag;

        GattCallback(int tag) {
            this.tag = tag;
        }

        /** Runs task on the main thread, unless this connection has been closed by then. */
        private void post(final BluetoothGatt gatt, final Runnable task) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Compared by identity: after closeAll or a new connect, the index holds
                    // another gatt or nothing, and the task is skipped.
                    if (getBluetoothGatt(tag) == gatt) task.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    // On success the connection goes on to service discovery, and the next step
                    // comes in onServicesDiscovered.
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        // Any failure or drop closes every connection, so losing one of several
                        // ends the whole set. isConnected is read before closeAll clears it, so a
                        // drop after STATUS_CONNECTED reports STATUS_DISCONNECT and a failure
                        // while still connecting reports STATUS_CONNECT_TIMEOUT.
                        boolean wasConnected = isConnected;
                        closeAndReport(wasConnected ? STATUS_DISCONNECT : STATUS_CONNECT_TIMEOUT);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    // searchGattServices runs even when discovery failed, with whatever services
                    // were found.
                    searchGattServices(tag, gatt.getServices());
                    // charWriteList.size() <= tag means this connection added no write
                    // characteristic: with tag 1 the list needs at least 2 entries. Either case
                    // ends every connection.
                    if (status != BluetoothGatt.GATT_SUCCESS || charWriteList.size() <= tag) {
                        closeAndReport(STATUS_CONNECT_TIMEOUT);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    // Every descriptor write counts once, whatever its status or descriptor.
                    readyCount++;
                    // With two connections the set becomes ready on the second write: the timeout
                    // is cancelled, connGattCount becomes 2 and writing may begin.
                    if (readyCount == gattList.size()) {
                        mHandler.removeCallbacks(connectTimeout);
                        connGattCount = gattList.size();
                        isConnected = true;
                        // The write thread is started first, so the listener's reaction to
                        // STATUS_CONNECTED finds it already running.
                        onWriteThreadStart(mHandler);
                        report(STATUS_CONNECTED);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Runs on the callback thread, not posted; only a non-empty result is delivered.
            String message = onRead(characteristic);
            if (message != null && message.length() > 0) sendData(gatt, message);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read now: the characteristic may change again before the main thread runs.
            sendData(gatt, onChanged(characteristic));
        }

        /**
         * Delivered as the address, "==", then the message; post drops data of a connection that
         * has since closed.
         */
        private void sendData(final BluetoothGatt gatt, final String message) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) mListener.dataResult(gatt.getDevice().getAddress() + "==" + message);
                }
            });
        }
    }
}
