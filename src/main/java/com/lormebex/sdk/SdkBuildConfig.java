/*
 * Build-time constants; VERSION_NAME is sent as the X-SDK-VER header, the sdk_ver query value and
 * nothing else here.
 */
package com.lormebex.sdk;

public final class SdkBuildConfig {
	public static final boolean DEBUG = false;
	public static final String PACKAGE_NAME = "com.lormebex.sdk";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "";
	public static final int VERSION_CODE = 45;
	public static final String VERSION_NAME = "4.3.4";
}
