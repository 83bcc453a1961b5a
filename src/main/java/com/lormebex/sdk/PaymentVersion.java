package com.lormebex.sdk;

/**
 * The version of the payment pages; its text is the path part that the pages stand under.
 */
public enum PaymentVersion {
	V3("/v3");

	private final String path;

	PaymentVersion(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return path;
	}
}
