package com.zalvotor.ras1ution.BTLib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the command queue that the write thread sends from, head first. The queue is filled on the
 * main thread and trimmed on the write thread, so every queue method holds this object's lock.
 */
public abstract class BluetoothLEUtils extends BluetoothLEClass {
    private final List<String> commArray = new ArrayList<>();
    private WriteThread currentWriteThread;

    public BluetoothLEUtils(Context context, boolean isPrintLog) {
        super(context, isPrintLog);
    }

    /**
     * Entry point for a new command; subclasses decide in writeToBLE how it is queued.
     */
    public boolean writeMessage(String message, boolean isRemoveOtherComm) {
        return writeToBLE(message, isRemoveOtherComm);
    }

    public abstract boolean writeToBLE(String message, boolean isRemoveOtherComm);

    public synchronized void addCommArray(String message) {
        commArray.add(message);
    }

    /**
     * Drops every queued command but the head, which may be on its way.
     */
    public synchronized void removeOtherComm() {
        while (commArray.size() > 1) {
            commArray.remove(commArray.size() - 1);
        }
    }

    public synchronized int getCommArraySize() {
        return commArray.size();
    }

    public synchronized String getComm(int index) {
        return index >= 0 && index < commArray.size() ? commArray.get(index) : null;
    }

    public synchronized void removeComm(int index) {
        if (index >= 0 && index < commArray.size()) {
            commArray.remove(index);
        }
    }

    public synchronized void removeAllComm() {
        commArray.clear();
    }

    /**
     * Called by each new write thread: the one before it stops, so that only one sends.
     */
    synchronized void attachWriteThread(WriteThread writeThread) {
        stopWriteThread();
        currentWriteThread = writeThread;
    }

    @Override
    protected synchronized void stopWriteThread() {
        if (currentWriteThread != null) {
            currentWriteThread.stopWrite();
            currentWriteThread = null;
        }
    }
}
