/*
 * Callback contract whose single method is handed a PollingThread instance.
 */
package com.calvitro.csvtokens;

public interface Handler {
    void handle (PollingThread data);
}
