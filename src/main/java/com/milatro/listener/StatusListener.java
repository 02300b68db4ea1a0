/*
 * Result callback where onSuccess is required and onError defaults to doing nothing.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;

public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(MilatroError error) {
    }
}
