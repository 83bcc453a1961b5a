/*
 * Unwraps gzip response bodies: ApiRequest passes the response's Content-Encoding to accepts, and
 * when the answer is true, wraps the stream with decode.
 */
package com.lormebex.sdk.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decodes gzip response bodies.
 */
public class GzipEncoder {

    public boolean accepts(String contentEncoding) {
        return "gzip".equalsIgnoreCase(contentEncoding);
    }

    public InputStream decode(InputStream in) throws IOException {
        return new GZIPInputStream(in);
    }
}
