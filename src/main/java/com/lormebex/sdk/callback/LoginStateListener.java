package com.lormebex.sdk.callback;

import com.lormebex.sdk.bean.GumpUser;

/**
 * The game's listener of the player's login state.
 */
public interface LoginStateListener {
	void onLoginSuccess(GumpUser user);

	void onLoginFailed(int code, String message);

	void onLoginCanceled();

	void onLogout();
}
