/*
 * Four directions a call can take: app to app either way, app to phone, and phone to app.
 */
package com.milatro.call;

public enum CallType {
    APP_TO_APP_OUTGOING,
    APP_TO_APP_INCOMING,
    APP_TO_PHONE,
    PHONE_TO_APP
}
