/*
 * Generic asynchronous result callback: a typed result on success, or an error.
 */
package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

public interface CallbackListener<T> {
    void onSuccess(T result);

    void onError(MilatroError error);
}
