package com.lormebex.sdk.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer: the HTTP status (negative when no answer came), its text and that text
 * parsed as JSON.
 */
public class ApiResponse {

    private final int statusCode;
    private final String rawResponse;
    private Object result;

    public ApiResponse(int statusCode, String rawResponse) {
        this.statusCode = statusCode;
        this.rawResponse = rawResponse;
        try {
            String text = rawResponse == null ? "" : rawResponse.trim();
            if (text.startsWith("{")) {
                result = new JSONObject(text);
            } else if (text.startsWith("[")) {
                result = new JSONArray(text);
            }
        } catch (JSONException e) {
            result = null;
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    /**
     * A JSONObject or JSONArray, or null when the answer is not JSON.
     */
    public Object getResult() {
        return result;
    }
}
