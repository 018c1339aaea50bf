// Stand-in for the Pinterest Pin It SDK's PinItListener (no registry serves that library): the
// three callbacks the app overrides (and calls super on), each empty here.
package com.pinterest.pinit;

public class PinItListener {

    /** The pin has started. */
    public void onStart() {
    }

    /** The pin-create page was opened (completed is true then). */
    public void onComplete(boolean completed) {
    }

    /** Opening the pin-create page failed. */
    public void onException(Exception e) {
    }
}
