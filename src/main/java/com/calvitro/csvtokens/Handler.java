/*
 * Callback contract through which implementers receive each LogEvent passed to handle.
 */
package com.calvitro.csvtokens;

public interface Handler {
    void handle (LogEvent data);
}
