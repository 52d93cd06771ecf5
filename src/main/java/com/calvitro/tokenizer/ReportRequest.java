package com.calvitro.tokenizer;

/**
 * Thread to continously execute a callback at a given interval
 */
public class ReportRequest
extends Thread
{
    /** Number of milliseconds between callback invocations */
    long intervalMillis = 5000;
    /** Object to be visited during polling */
    FileProcessor callback;

    /**
     * Update the polling interval
     * @param intervalMillis long
     */
    public void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * Return current polling interval value
     * @return long
     */
    public long getIntervalMillis() {
        return intervalMillis;
    }

    /**
     * Set the object to be visited during polling
     * @param callback FileProcessor
     */
    public void setCallback(FileProcessor callback) {
        this.callback = callback;
    }

    /**
     * Return current callback object
     * @return FileProcessor
     */
    public FileProcessor getCallback() {
        return callback;
    }

    /**
     * Run polling thread
     */
    public void run() {
        try {
            while (! Thread.interrupted()) {
                callback.process(this);
                Thread.sleep(intervalMillis);
            }
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Attempt to cancel the polling thread.
     * @return TRUE if the thread's interrupt flag is set afterwards
     */
    public boolean cancel() {
        try {
            interrupt();
            return isInterrupted();
        }
        catch (Exception e) {return false;}
    }

    /** Constructor for polling thread
     * @param intervalMillis long
     * @param callback FileProcessor
     */
    public ReportRequest(long intervalMillis, FileProcessor callback) {
        this.intervalMillis = intervalMillis;
        this.callback = callback;
        this.setDaemon(true);
    }

    /** Constructor for polling thread. Default interval is 5 seconds
     * @param callback FileProcessor
     */
    public ReportRequest(FileProcessor callback) {
        this.intervalMillis = 5000;
        this.callback = callback;
        this.setDaemon(true);
    }

}
