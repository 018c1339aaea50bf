package com.dalritor.teka.http;

/**
 * Receives the answer of an HttpCall request: its status code, its text and the tag handed to the
 * call. A request that fails gets a code other than 200.
 */
public abstract class HttpRQListener {

    public abstract void onComplete(int code, String body, Object tag);
}
