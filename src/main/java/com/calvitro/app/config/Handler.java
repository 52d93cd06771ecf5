/*
 * Callback contract whose single handle method receives a PeriodicWorker.
 */
package com.calvitro.app.config;

public interface Handler {
    public void handle(PeriodicWorker pw);
}
