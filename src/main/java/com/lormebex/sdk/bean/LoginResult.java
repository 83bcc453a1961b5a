package com.lormebex.sdk.bean;

/**
 * A user as the server's login answer gives it.
 */
public class LoginResult {
	public String uid;
	public String username;
	public String password;
	public String sessionKey;
}
