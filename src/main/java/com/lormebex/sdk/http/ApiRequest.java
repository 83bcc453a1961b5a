/*
 * Builds and sends form-encoded POSTs over HttpURLConnection. request sets the path and clears the
 * parameters, and addParam collects them in the order they are added. execute joins the base URI
 * and path, applies options, headers and Accept-Encoding, has the RequestEntity turn the
 * parameters into the body, and reads the reply into an ApiResponse. An object can be reused
 * through request, which resets only the path and parameters and keeps headers, encoders and
 * options. I/O failures do not throw; they come back as status -1.
 */
package com.lormebex.sdk.http;

import android.text.TextUtils;

import com.lormebex.sdk.notify.Logger;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A POST of form-encoded parameters to a path below the base URI.
 */
public class ApiRequest implements Request {

    private static final String TAG = "ApiRequest";
    /**
     * Applied separately to the connect and to each read, so a slow reply can take longer than 15
     * seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final String baseUri;
    public boolean debugEnabled;
    private RequestEntity entity;
    private final List<GzipEncoder> encoders = new ArrayList<GzipEncoder>();
    private final List<RequestOption> options = new ArrayList<RequestOption>();
    /**
     * Empty means no Accept-Encoding header is set.
     */
    private String[] acceptEncoding = new String[0];
    private ApiHeaders headers = new ApiHeaders();
    private String path = "";
    private final Params<String, String> params = new Params<String, String>();

    public ApiRequest(String baseUri) {
        this.baseUri = baseUri;
    }

    public void setEntity(RequestEntity entity) {
        this.entity = entity;
    }

    public void addEncoder(GzipEncoder encoder) {
        encoders.add(encoder);
    }

    public void addOption(RequestOption option) {
        options.add(option);
    }

    public void setOptions(RequestOption[] options) {
        this.options.clear();
        this.options.addAll(Arrays.asList(options));
    }

    public void setAcceptEncoding(String[] encodings) {
        this.acceptEncoding = encodings;
    }

    public void addHeader(String name, Object[] values) {
        // For example, the values {"a", "b"} become "a, b"; a second call with the same name
        // replaces the earlier value.
        headers.put(name, TextUtils.join(", ", values));
    }

    public void setHeaders(ApiHeaders headers) {
        // Replaces the whole map, including anything that addHeader added before.
        this.headers = headers;
    }

    /**
     * Starts a new request to the path, with no parameters yet.
     */
    public ApiRequest request(String path) {
        this.path = path;
        // Drops the previous call's parameters; the other settings carry over to this request.
        params.clear();
        return this;
    }

    /**
     * A null value is left out.
     */
    public ApiRequest addParam(String key, Object value) {
        if (value != null) {
            // A value is stored as its String.valueOf text, for example 0.99f becomes "0.99".
            // Adding a key again overwrites its value but keeps its first position.
            params.put(key, String.valueOf(value));
        }
        return this;
    }

    @Override
    public String getParamString() {
        // Example: a="1 2" and b="x&y" give "a=1+2&b=x%26y", since URLEncoder turns a space into
        // "+".
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    /**
     * Sends the request; on a network failure the response has status -1 and no text.
     */
    public ApiResponse execute() {
        // Exactly one slash is put between the two parts: a path "order" becomes base + "/order",
        // and "/order" is kept as it is.
        String url = baseUri + (path.startsWith("/") ? "" : "/") + path;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SKIP_CACHE turns off the HTTP cache for this connection; without it caches are used.
            connection.setUseCaches(!options.contains(RequestOption.SKIP_CACHE));
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (acceptEncoding.length > 0) {
                connection.setRequestProperty("Accept-Encoding", TextUtils.join(",", acceptEncoding));
            }
            // setEntity must have been called before execute, because the body and its content
            // type come from the entity.
            HttpEntity body = entity.toEntity(this, params);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", body.getContentType().getValue());
            OutputStream out = connection.getOutputStream();
            body.writeTo(out);
            out.close();

            int status = connection.getResponseCode();
            // Statuses of 400 and up are read from the error stream, which can be null; a null
            // stream gives empty text.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // Every encoder that accepts the Content-Encoding wraps the stream in turn, in the
            // order they were added.
            for (GzipEncoder encoder : encoders) {
                if (in != null && encoder.accepts(connection.getContentEncoding())) {
                    in = encoder.decode(in);
                }
            }
            String text = in == null ? "" : readText(in);
            if (debugEnabled) {
                Logger.debug(TAG, url + " -> " + status + " " + text);
            }
            return new ApiResponse(status, text);
        } catch (IOException e) {
            Logger.warn(TAG, url + " failed: " + e);
            // No status and no text, so the ApiResponse has a null result, and callers that check
            // for a null body treat it as a failure.
            return new ApiResponse(-1, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Always decoded as UTF-8, whatever charset the response names.
        return bytes.toString("UTF-8");
    }
}
