package com.lormebex.sdk.bean;

/**
 * The logged-in player, as the game sees it. accountType is the login type, such as 1 for an
 * account, 4 for a guest or 5 for Facebook.
 */
public class GumpUser {
	private String uid;
	private String sessionKey;
	private int accountType;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}
}
