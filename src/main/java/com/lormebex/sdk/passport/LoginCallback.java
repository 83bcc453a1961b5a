package com.lormebex.sdk.passport;

/**
 * The end of a token check: 0 when logged in, -1 when not.
 */
public interface LoginCallback {
	void onResult(int code);
}
