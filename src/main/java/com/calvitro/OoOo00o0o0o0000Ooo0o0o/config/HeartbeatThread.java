package com.calvitro.OoOo00o0o0o0000Ooo0o0o.config;

public class HeartbeatThread extends Thread {

	long intervalMillis=5000;
	HeartbeatListener listener;

	public void setIntervalMillis(long intervalMillis) {
		this.intervalMillis=intervalMillis;
	}

	public long getIntervalMillis() {
		return(intervalMillis);
	}

	public void setListener(HeartbeatListener listener) {
		this.listener=listener;
	}

	public HeartbeatListener getListener() {
		return(listener);
	}

	public void run() {
		try {
			while(true) {
				if (Thread.interrupted()) {
					break;
				}
				listener.onHeartbeat(this);
				Thread.sleep(intervalMillis);
			}
		} catch(InterruptedException ie) {
			return;
		}
	}

	public boolean cancel() {
		try {
			interrupt();
			return(this.isInterrupted());
		} catch(Exception e) {
			return(false);
		}
	}

	public HeartbeatThread(long intervalMillis,HeartbeatListener listener) {
		this.intervalMillis=intervalMillis;
		this.listener=listener;
		this.setDaemon(true);
	}

	public HeartbeatThread(HeartbeatListener listener) {
		this.intervalMillis=5000;
		this.listener=listener;
		this.setDaemon(true);
	}
}
