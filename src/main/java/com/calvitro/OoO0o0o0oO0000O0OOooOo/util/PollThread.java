/*
 * Runs a daemon thread that calls its listener's visit with itself, then sleeps the interval
 * (default 5000 ms), repeating until interrupted.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.util;

public class PollThread
  extends Thread {
  long interval = 5000;
  EntryVisitor listener;

  public void setInterval(long interval) {
    this.interval = interval;
  }

  public long getInterval() {
    return this.interval;
  }

  public void setListener(EntryVisitor listener) {
    this.listener = listener;
  }

  public EntryVisitor getListener() {
    return this.listener;
  }

  // notifies the listener every interval milliseconds until interrupted
  public void run() {
    try {
      // The first visit happens at once; an interrupt during sleep throws, ending the loop through
      // the empty catch.
      while (!interrupted()) {
        this.listener.visit(this);
        sleep(interval);
      }
    }
    catch (InterruptedException e) {}
  }

  public boolean cancel() {
    try {
      interrupt();
      // Reports the interrupt flag just after setting it; any exception yields false.
      return (isInterrupted());
    }
    catch (Exception e) {
      return false;
    }
  }

  public PollThread(long interval, EntryVisitor listener) {
    this.interval = interval;
    this.listener = listener;
    // As a daemon, this thread does not keep the JVM running.
    this.setDaemon(true);
  }

  public PollThread(EntryVisitor listener) {
    this.interval = 5000;
    this.listener = listener;
    this.setDaemon(true);
  }
}
