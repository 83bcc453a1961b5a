package com.lormebex.sdk.http;

/**
 * A request whose parameters a RequestEntity turns into a body.
 */
public interface Request {
    String getParamString();
}
