/*
 * Turns a request into an HTTP entity whose body is the request's parameter string, logging that
 * string at debug level first.
 */
package com.lormebex.sdk.http;

import com.lormebex.sdk.notify.Logger;

import org.apache.http.HttpEntity;

public class StringRequestEntity extends RequestEntity {


    @Override
    public HttpEntity toEntity(Request request, Params<String, String> params) {
        String paramsStr = request.getParamString();
        Logger.debug("RequestEntityImplString", "params str:" + paramsStr);
        return createEntity(paramsStr);
    }
}
