// Stand-in for Facebook SDK 3's GraphObject (the SDK is not served usable here): only the JSON of
// a graph answer, which the app reads.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

    JSONObject getInnerJSONObject();
}
