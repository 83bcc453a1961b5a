package com.lormebex.sdk.bridge;

/**
 * A Facebook login through Facebook's own SDK, where a build bundles one.
 */
public interface FbBridge {
}
