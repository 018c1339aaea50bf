// Stand-in for Facebook SDK 3's Request (the SDK is not served usable here): only the constructor
// and executeAndWait() the app calls. Requests are answered from a small in-memory graph of the
// local user, computed from the request:
//   GET  me/albums          -> {"data":[{"id","name"}, ...]} (every album made so far)
//   POST me/albums  (name)  -> makes an album, {"id"}
//   POST <albumId>/photos (url) -> adds a photo to that album, {"id"}
//   POST me/feed   (link)   -> adds a link to the feed, {"id"}
// Anything else, a missing parameter or no open session gets a Response with an error.
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Request {

    private static final String USER_ID = "100000000000001";

    /** Graph of the local user: album id -> name, album id -> photo ids, feed links. */
    private static final Map<String, String> albums = new LinkedHashMap<String, String>();
    private static final Map<String, List<String>> albumPhotos = new LinkedHashMap<String, List<String>>();
    private static final List<String> feed = new ArrayList<String>();
    private static long nextId = 1;

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
    }

    /** Answers the request from the local graph, on the calling thread. */
    public Response executeAndWait() {
        if (session == null || !session.isOpened()) {
            return Response.error("An active access token must be used");
        }
        try {
            synchronized (Request.class) {
                return answer();
            }
        } catch (JSONException e) {
            return Response.error(e.toString());
        }
    }

    private Response answer() throws JSONException {
        String path = graphPath == null ? "" : graphPath;
        if (path.startsWith("/")) path = path.substring(1);

        if ("me/albums".equals(path) && httpMethod == HttpMethod.GET) {
            JSONArray data = new JSONArray();
            for (Map.Entry<String, String> album : albums.entrySet()) {
                data.put(new JSONObject().put("id", album.getKey()).put("name", album.getValue()));
            }
            return Response.of(new JSONObject().put("data", data));
        }
        if ("me/albums".equals(path) && httpMethod == HttpMethod.POST) {
            String name = parameters.getString("name");
            if (name == null || name.length() == 0) return Response.error("(#100) name is required");
            String id = newId();
            albums.put(id, name);
            albumPhotos.put(id, new ArrayList<String>());
            return Response.of(new JSONObject().put("id", id));
        }
        if ("me/feed".equals(path) && httpMethod == HttpMethod.POST) {
            String link = parameters.getString("link");
            if (link == null || link.length() == 0) return Response.error("(#100) link is required");
            feed.add(link);
            return Response.of(new JSONObject().put("id", USER_ID + "_" + newId()));
        }
        if (path.endsWith("/photos") && httpMethod == HttpMethod.POST) {
            String albumId = path.substring(0, path.length() - "/photos".length());
            List<String> photos = albumPhotos.get(albumId);
            if (photos == null) return Response.error("(#803) unknown album " + albumId);
            String url = parameters.getString("url");
            if (url == null || url.length() == 0) return Response.error("(#324) url is required");
            String id = newId();
            photos.add(id);
            return Response.of(new JSONObject().put("id", id));
        }
        return Response.error("(#2500) unknown path " + httpMethod + " " + graphPath);
    }

    private static String newId() {
        return String.valueOf(nextId++);
    }
}
