/*
 * Receives a login outcome as a success flag plus any number of extra result values.
 */
package com.lormebex.sdk.passport;

public interface LoginCallback2 {
	public void onResult(boolean success, Object... results);
}
