/*
 * Two-method result channel: one call for a success string, one for an error message.
 */
package com.evdevo.elfspeak.callback;

public interface Callback {
    void doSuccessCallback(String result);

    void doErrorCallback(String error);
}
