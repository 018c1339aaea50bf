package com.dalritor.teka.http;

import com.dalritor.teka.model.InputItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Sends a request on the calling thread and hands its answer to the listener before returning.
 * A request that cannot be made reaches the listener with code -1 and the error's text.
 */
public class HttpCall {

    public static void RQ_GET(String url, HttpRQListener listener, Object tag) {
        HttpRS rs = request(url, null);
        listener.onComplete(rs.response_code, rs.response_text, tag);
    }

    /**
     * The items are sent form-encoded in UTF-8, e.g. "language_code=en&page=2".
     */
    public static void RQ_POST(String url, ArrayList<InputItem> items, HttpRQListener listener, Object tag) {
        HttpRS rs = request(url, items);
        listener.onComplete(rs.response_code, rs.response_text, tag);
    }

    private static HttpRS request(String url, ArrayList<InputItem> items) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (items != null) {
                StringBuilder body = new StringBuilder();
                for (InputItem item : items) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(item.name, "UTF-8")).append('=')
                            .append(URLEncoder.encode(item.value, "UTF-8"));
                }
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Error answers carry their text in the error stream, which may be absent.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
                in.close();
            }
            conn.disconnect();
            return new HttpRS(code, text.toString("UTF-8"));
        } catch (IOException e) {
            return new HttpRS(-1, e.toString());
        }
    }
}
