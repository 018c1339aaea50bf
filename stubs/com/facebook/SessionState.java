// Stand-in for Facebook SDK 3's SessionState (the SDK is not served usable here): the states the
// stand-in Session goes through.
package com.facebook;

public enum SessionState {
    /** Login started, waiting for the login activity's answer. */
    OPENING,
    /** Logged in. */
    OPENED,
    /** Logged in, and newly asked permissions were added. */
    OPENED_TOKEN_UPDATED,
    /** The login was cancelled. */
    CLOSED_LOGIN_FAILED
}
