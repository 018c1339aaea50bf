// Stand-in for Facebook SDK 3's HttpMethod (the SDK is not served usable here): the two methods
// the app's graph requests use.
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
