/*
 * Holds the SDK's options, set by the host app and read by other SDK classes, some through
 * package-private fields such as isScreenLandscape and isDebug. Third-party login support is
 * stored as bit flags in one int, and the deprecated per-provider setters only set or clear their
 * bit. enableDebugLogging is static and changes the global Logger level, independent of any
 * settings instance.
 */
package com.lormebex.sdk;

import com.lormebex.sdk.notify.Logger;

/**
 * Configuration for the sdk.
 * 
 */
public class SDKSettings {

	/**
	 * enable or disable debug log.
	 */
	public static void enableDebugLogging(boolean enabled) {
		Logger.level = enabled ? Logger.DEBUG_LEVEL : Logger.RELEASE_LEVEL;
	}

    /**
     * These fields are package-private, so same-package code can read them without the getters.
     * isDebug has no setter in this class, and when true it switches URLs to the dev host.
     */
    boolean isShowLogo = false;
    boolean isScreenLandscape = true;
    boolean isDebug = false;
    int thirdSupportSpec = 0;
    /**
     * Each flag is a distinct power of two, so flags can be combined with | and passed together.
     */
    public static final int THIRD_SUPPORT_FB = 0x01;
    public static final int THIRD_SUPPORT_VK = 0x02;
    public static final int THIRD_SUPPORT_WECHAT = 0x04;
    public static final int THIRD_SUPPORT_GOOGLE  = 0x08;
    public static final int THIRD_SUPPORT_LINE = 0x10;

	/**
	 * Its toString() is used as a path segment in payment page URLs.
	 */
	PaymentVersion paymentVersion = PaymentVersion.V3;
    boolean debugToast = false;

    public void setLogoShow(boolean show) {
        this.isShowLogo = show;
    }

    @Deprecated
    public void setFBEnable(boolean enable) {
       if (enable) {
           requestThirdSupport(THIRD_SUPPORT_FB);
       } else {
           removeThirdSupport(THIRD_SUPPORT_FB);
       }

    }

    @Deprecated
    public void setVKEnable(boolean enable) {
       if (enable) {
           requestThirdSupport(THIRD_SUPPORT_VK);
       } else {
           removeThirdSupport(THIRD_SUPPORT_VK);
       }
    }

    @Deprecated
    public void setWechatEnable(boolean enable) {
       if (enable) {
           requestThirdSupport(THIRD_SUPPORT_WECHAT);
       } else {
           removeThirdSupport(THIRD_SUPPORT_WECHAT);
       }
    }

    @Deprecated
    public void setGoogleEnable(boolean enable) {
       if (enable) {
           requestThirdSupport(THIRD_SUPPORT_GOOGLE);
       } else {
           removeThirdSupport(THIRD_SUPPORT_GOOGLE);
       }
    }

    @Deprecated
    public void setLineEnable(boolean enable) {
        if (enable) {
            requestThirdSupport(THIRD_SUPPORT_LINE);
        } else {
            removeThirdSupport(THIRD_SUPPORT_LINE);
        }
    }

    public void setScreenLandscape(boolean landscape) {
        this.isScreenLandscape = landscape;
    }

	/**
	 * 设置支付页面版本（默认v3）
	 * @param version 支付页面版本
	 */
	public void setPaymentVersion(PaymentVersion version){
		paymentVersion = version;
	}


	public boolean isShowLogo() {
        return this.isShowLogo;
    }

    public boolean isScreenLandscape() {
        return this.isScreenLandscape;
    }

    public boolean isDebug() {
        return this.isDebug;
    }
    
    public boolean isFbEnable() {
       return (thirdSupportSpec & THIRD_SUPPORT_FB) != 0; 
    }

    public boolean isVkEnable() {
        return (thirdSupportSpec & THIRD_SUPPORT_VK) != 0; 
    }

    public boolean isGoogleEnable() {
        return (thirdSupportSpec & THIRD_SUPPORT_GOOGLE) != 0; 
    }


    public boolean isWechatEnable() {
        return (thirdSupportSpec & THIRD_SUPPORT_WECHAT) != 0; 
    }

    public boolean isLineEnable() {
        return (thirdSupportSpec & THIRD_SUPPORT_LINE) != 0;
    }

    public boolean isDebugToast() {
        return debugToast;
    }

    public void requestThirdSupport(int spec) {
        // OR-ing sets the given bits; requesting a flag that is already set changes nothing.
        thirdSupportSpec |= spec;
    }

    public void removeThirdSupport(int spec) {
        // AND with the complement clears only the given bits; clearing an unset flag changes
        // nothing.
        thirdSupportSpec &= ~spec;
    }

    public int getThirdSupportSpec() {
        return thirdSupportSpec;
    }

    public int getThirdSupportSum() {
        int s  = 0;
        int n = thirdSupportSpec;
        // Each step clears the lowest set bit. For FB|GOOGLE|LINE = 25 the loop goes 25, 24, 16,
        // 0, giving 3. A negative spec returns 0.
        while(n > 0) {
            n &= (n -1);
            s++;
        }
        return s;
    }

    public void setDebugToast(boolean debug) {
        this.debugToast = debug;
    }

	/**
	 * 获取当前支付页面版本
	 */
	public PaymentVersion getPaymentVersion() {
		return paymentVersion;
	}
}
