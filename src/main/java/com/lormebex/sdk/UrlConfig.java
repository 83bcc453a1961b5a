/*
 * Collects the server hosts, request paths and parameter names used across the SDK. Most paths
 * start with "/" and are appended to a host. Payment pages instead join the base URL, a version
 * segment and a /p/ path. getBaseUrl chooses between the dev and production API hosts from the
 * debug setting each time it is called.
 */
package com.lormebex.sdk;

public class UrlConfig {
    public static final  String API_HOST = "https://api.vendor.example";
	/**
	 * Same value as DefaultRestClient's dev URL, so both switch to the same server in debug.
	 */
	public static final String DEV_HOST = "https://dev.vendor.example";

    public  static final String AD_HOST = "https://ad.vendor.example";
    public static final String PB_HOST = "https://pb.vendor.example";
    /**
     * Unlike the other paths it has no leading slash and already carries a query string; it is
     * used with PB_HOST for push acknowledgements.
     */
    public static final String PING_PATH = "ping?app=sdk&stream=sce";
    public static final String RECORD_ACTIVE_PATH = "/v1/record_active.do";

    public static final int DEFAULT_SPEC = 0;

    /**
     * These names are shared by request building and response parsing, so renaming a value changes
     * the wire format on both sides. They are non-final statics, so they are not compile-time
     * constants.
     */
    public static class ParamKeys {
        public static String KEY_ORDER_ID = "orderId";
        public static String KEY_CODE = "code";
        public static String KEY_MSG = "msg";
        public static String KEY_APP_ID = "appId";
        public static String KEY_APP_KEY = "appKey";
        public static String KEY_FROM = "from";
        public static String KEY_USER_ID = "userId";
        public static String KEY_SERIAL_NO = "serialNo";
        public static String KEY_PIN_NO = "pinNo";
        public static String KEY_CHANNEL_ID = "channelId";
        public static String KEY_SUB_PAY_GATE_ID = "subPayGateId";
        public static String KEY_OID = "oid";
        public static String KEY_SERVICE_ID = "serviceId";
        public static String KEY_SESSION_KEY = "sessionKey";
        /**
         * Names the intent extra bundle PaymentActivity reads for order details, not a server
         * parameter.
         */
        public static String KEY_PAY_INFO = "payInfo";
        public static String KEY_PAYMENT = "payment";
        public static String KEY_AMOUNT = "amount";
        public static String KEY_PRODUCT = "product";
        public static String KEY_ROLE_ID = "roleId";
        public static String KEY_SERVER_ID = "serverId";
        public static String KEY_EXTRA_INFO = "extraInfo";
        public static String KEY_URL = "url";
        public static String KEY_URL_QUERY = "url_query";
        public static String KEY_PACKAGE_NAME = "package_name";
        public static String KEY_GAME_VER = "game_ver";
        public static String KEY_OS = "os";

        //for google play
        public static String KEY_GP_KEY = "gp_key";
        public static String KEY_GP_SKU_ID = "gp_skuId";
        
        //account info
        public static String KEY_EMAIL = "email";
        public static String KEY_PASSWD = "passwd";
        public static String KEY_DEVICE_ID = "deviceId";

        //for update passwd
        public static String KEY_OLD_PWD = "oldPwd";
        public static String KEY_NEW_PWD = "newPwd";
    }
	
	public static final String QUICK_REG_PATH = "/quick/reg.do";
	public static final String QUICK_LOGIN_PATH = "/quick/login.do";
	public static final String GUMP_REG_PATH = "/gump/reg.do";
	public static final String GUMP_LOGIN_PATH = "/gump/login.do";
	
	public static final String FB_LOGIN_PATH = "/facebook/loginsdk.do";

    public static final String VK_LOGIN_PATH = "/v1/sdk/vk_login.do";
	public static final String FB_PARAM_PATH = "/v1/facebookparam.do";

    public static final String INIT_SDK_PATH = "/v2/init/sdk.do";
    public static final String MOD_PASSWD_PATH = "/v1/user/mod_passwd.do";
    public static final String RESET_PASSWD_PATH = "/v1/user/reset_passwd.do";
    public static final String FB2_LOGIN_PATH = "/facebook2/login.do";
    public static final String FB2_CHECK_PATH = "/facebook2/checklogin.do";
    public static final String CONTENT_SWITCH_PATH = "/content_display_switch.do";

	public static final String GOOGLE_LOGIN_PATH = "/google/login.do";
	public static final String GOOGLE_CHECK_PATH = "/google/clientChecklogin.do";

	public static final String WECHAT_TOKEN_PATH ="/wechat/update/accesstoken.do";
	public static final String WECHAT_CHECK_PATH ="/wechat/checkLogin.do";

	public static final String LINE_LOGIN_PATH ="/line/login.do";
	public static final String LINE_CHECK_PATH ="/line/check/access_token.do";

    public static final String INIT_GOOGLE_PATH = "/v1/init_google.do";
    public static final String ORDER_GENERATE_PATH = "/v1/order/generate.do";
    public static final String PAY_BASE_DATA_PATH ="/v2/pay/baseData.do";
    public static final String GP_PAY_PATH = "/v1/pay/gp.do";
	public static final String APP_EXCHANGE_PATH = "/v1/pay/appExchange.do";
    public static final String PAY_PATH = "/p/pay.do";
    public static final String MYCARD_BILLING_PATH = "/v1/pay/mycard_billing_info.do";

    /**
     * Evaluated on every call, so a change to the debug flag takes effect at once here.
     */
    public static String getBaseUrl() {
        String baseUrl;
        if(GumpSDK.getSettings().isDebug()) {
        	baseUrl = DEV_HOST;
        } else {
        	baseUrl = API_HOST;
        }
		return baseUrl;
	}
}
