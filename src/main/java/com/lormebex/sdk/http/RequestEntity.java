package com.lormebex.sdk.http;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Turns a request's parameters into the body that is sent.
 */
public abstract class RequestEntity {

    public abstract HttpEntity toEntity(Request request, Params<String, String> params);

    /**
     * A form-encoded body holding the given text.
     */
    public HttpEntity createEntity(String text) {
        return new StringEntity(text, ContentType.APPLICATION_FORM_URLENCODED);
    }
}
