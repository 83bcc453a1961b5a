package com.lormebex.sdk.http;

public enum RequestOption {
    DEFAULT,
    /** Never answer from, or store in, the HTTP cache. */
    SKIP_CACHE
}
