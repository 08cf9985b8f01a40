package com.zalvotor.ras1ution.BTLib;

/**
 * Sends the owner's command queue: while it runs, each pass calls write() when a command is
 * waiting, and otherwise rests briefly.
 */
public abstract class WriteThread extends Thread {
    private static final long IDLE_TIME = 20;

    private final BluetoothLEUtils owner;
    private volatile boolean running = true;

    public WriteThread(BluetoothLEUtils owner) {
        this.owner = owner;
        owner.attachWriteThread(this);
    }

    /**
     * Sends the head of the queue once.
     */
    public abstract void write();

    @Override
    public void run() {
        while (running) {
            if (owner.getCommArraySize() > 0) {
                write();
            } else {
                try {
                    Thread.sleep(IDLE_TIME);
                } catch (InterruptedException e) {
                    // the running flag decides when the loop ends
                }
            }
        }
    }

    public void stopWrite() {
        running = false;
    }
}
