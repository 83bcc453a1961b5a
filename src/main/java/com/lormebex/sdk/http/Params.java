package com.lormebex.sdk.http;

import java.util.LinkedHashMap;

/**
 * Request parameters, in the order they were added.
 */
public class Params<K, V> extends LinkedHashMap<K, V> {
}
