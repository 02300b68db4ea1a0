/*
 * Called with one MilatroChange at a time, for a conversation or message.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

public interface ChangeEventListener {
    void onChangeEvent(MilatroChange change);
}
