/*
 * A Volley GET (or other method) request that decodes the whole response body as UTF-8 text,
 * whatever charset the server declares, and hands the string to a listener. Caching follows the
 * response headers.
 */
package com.altavia.bike.video;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class ScriptFileRequest extends Request<String> {
    private final Response.Listener<String> mListener;

    public ScriptFileRequest(String url, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        this(Request.Method.GET, url, listener, errorListener);
    }

    public ScriptFileRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        response.headers.put("HTTP.CONTENT_TYPE", "utf-8");
        try {
            String text = new String(response.data, "utf-8");
            // The cache entry is derived from the response's own headers.
            return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If decoding throws, an empty string is still delivered as a success, so the error
        // listener is not called for this case.
        return Response.success("", HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Volley calls this with the parsed string after parseNetworkResponse succeeds.
        mListener.onResponse(response);
    }
}
