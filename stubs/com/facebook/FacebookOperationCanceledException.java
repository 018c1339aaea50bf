// Stand-in for Facebook SDK 3's FacebookOperationCanceledException (the SDK is not served usable
// here): what a StatusCallback receives when the login or a permission request is cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
