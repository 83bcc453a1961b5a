package com.lormebex.sdk.callback;

/**
 * Told when GumpSDK.init is done: GumpSDK.CODE.OK, or an error code.
 */
public interface InitializeCallback {
	void initComplete(int code);
}
