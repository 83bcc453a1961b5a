package com.lormebex.sdk.http;

import java.util.LinkedHashMap;

/**
 * Request headers by name; several values of one header are joined with ", ".
 */
public class ApiHeaders extends LinkedHashMap<String, String> {
}
