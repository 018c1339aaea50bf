// Stand-in for Facebook SDK 3's Response (the SDK is not served usable here): the answer of a
// stand-in Request, either a graph object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {

    private final GraphObject graphObject;
    private final FacebookRequestError error;

    private Response(GraphObject graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    static Response of(final JSONObject json) {
        return new Response(new GraphObject() {
            @Override
            public JSONObject getInnerJSONObject() {
                return json;
            }

            @Override
            public String toString() {
                return "GraphObject" + json;
            }
        }, null);
    }

    static Response error(String message) {
        return new Response(null, new FacebookRequestError(message));
    }

    /** Null when the request succeeded. */
    public FacebookRequestError getError() {
        return error;
    }

    /** The answer's JSON; null when there is an error. */
    public GraphObject getGraphObject() {
        return graphObject;
    }
}
