// Stand-in for Facebook SDK 3's FacebookRequestError (the SDK is not served usable here). The app
// only tests Response.getError() against null; the message shows in toString().
package com.facebook;

public class FacebookRequestError {

    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + message;
    }
}
