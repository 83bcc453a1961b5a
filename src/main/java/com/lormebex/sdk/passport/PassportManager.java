/*
 * Singleton that routes each login request to the right path: account login with an email and
 * password, guest registration and login keyed by device id, or a third-party platform handler
 * enabled by settings flags. Account and guest requests run as background tasks against the
 * server. On success they set GumpSDK.payParam and notify GumpSDK.userStateListener, and some
 * paths also store credentials and login type in GumpPreference. The static activity is replaced
 * on every getInstance call, but the platform handlers are built once, from whichever activity
 * created the singleton. VK and WeChat implementations are loaded by class name and stay null when
 * unavailable, so each use checks them first.
 */
package com.lormebex.sdk.passport;

import static com.lormebex.sdk.UrlConfig.ParamKeys.KEY_APP_ID;
import static com.lormebex.sdk.UrlConfig.ParamKeys.KEY_APP_KEY;
import static com.lormebex.sdk.UrlConfig.ParamKeys.KEY_CHANNEL_ID;
import static com.lormebex.sdk.UrlConfig.ParamKeys.KEY_DEVICE_ID;
import static com.lormebex.sdk.UrlConfig.ParamKeys.KEY_EMAIL;
import static com.lormebex.sdk.UrlConfig.ParamKeys.KEY_FROM;
import static com.lormebex.sdk.UrlConfig.ParamKeys.KEY_NEW_PWD;
import static com.lormebex.sdk.UrlConfig.ParamKeys.KEY_OLD_PWD;
import static com.lormebex.sdk.UrlConfig.ParamKeys.KEY_PASSWD;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.lormebex.sdk.AsyncRequestTask;
import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpPreference;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.bean.LoginResult;
import com.lormebex.sdk.bridge.ActivityLoginBridge;
import com.lormebex.sdk.bridge.FbBridge;
import com.lormebex.sdk.bridge.LoginBridge;
import com.lormebex.sdk.http.ApiResponse;
import com.lormebex.sdk.notify.DeviceInfo;
import com.lormebex.sdk.notify.Logger;
import com.lormebex.sdk.notify.ResourceUtils;
import com.lormebex.sdk.parser.LoginResponseParser;
import com.lormebex.sdk.passport.fb.FBAccessToken;
import com.lormebex.sdk.passport.fb.FBLoginHandler;
import com.lormebex.sdk.passport.google.GoogleAccessToken;
import com.lormebex.sdk.passport.google.GoogleLogin;
import com.lormebex.sdk.passport.line.LineAccessToken;
import com.lormebex.sdk.passport.line.LineLoginHandler;

import org.json.JSONObject;

/**
 * 登录注册的管理类
 */
public class PassportManager {

    private static final String TAG = "Passport";
    /**
     * Every getInstance call sets this before the singleton is built, because the constructor and
     * the mainHandler initializer read it. It always holds the latest caller's activity.
     */
    private static Activity activity;

    // 各平台的登录实现，按配置开关创建；VK和微信的实现通过反射加载
    private FBLoginHandler fbLogin;
    private ActivityLoginBridge vkBridge;
    private LoginBridge wechatBridge;
    private GoogleLogin googleLogin;
    private LineLoginHandler lineLogin;

    private Handler mainHandler = new Handler(activity.getMainLooper());

    /**
     * Created lazily by getInstance and shared by all callers. Static helpers such as
     * interruptVkAutoLogin read it directly.
     */
    private static PassportManager instance = null;

    // 登录开始的时间，用于计算剩余等待时间
    private long loginStartTime;

    /**
     * Runs once, on the first getInstance call, so each enabled handler is bound to that first
     * activity. Later calls pass refreshContext only to the VK and WeChat bridges; the Facebook,
     * Google and Line handlers keep the original activity. A disabled flag or a failed reflective
     * load leaves the field null.
     */
    private PassportManager() {
        // 根据相应的配置开关确定Sdk是否初始化，若不接这个SDK，则置为false即可
        if (GumpSDK.getSettings().isFbEnable()) {
            fbLogin = new FBLoginHandler(activity);
        }
        if (GumpSDK.getSettings().isVkEnable()) {
            vkBridge = createVkBridge();
            if (vkBridge != null) {
                vkBridge.init(activity);
            }
        }
        if (GumpSDK.getSettings().isGoogleEnable()) {
            googleLogin = new GoogleLogin(activity);
        }
        if (GumpSDK.getSettings().isWechatEnable()) {
            wechatBridge = createWechatBridge();
            if (wechatBridge != null) {
                wechatBridge.init(activity);
            }
        }

        if (GumpSDK.getSettings().isLineEnable()) {
            lineLogin = new LineLoginHandler(activity);
        }
    }
    /**
     * Delegates to the bridge. Returns false when WeChat is disabled in settings or its bridge
     * class could not be loaded.
     */
    public boolean isWechatInstalled(){
        if (wechatBridge != null) {
            return wechatBridge.isInstallWX();
        }else{
            return false;
        }
    }

    // 中断自动登录
    public static void interruptVkAutoLogin() {
        // Reads the static instance, so getInstance must have run at least once before this is
        // called. dispatchLogin later passes false to the same method at the start of every login.
        if (instance.vkBridge != null) {
            instance.vkBridge.interruptAutoLogin(true);
        }
    }

    /**
     * Stores the caller's activity before any construction so the constructor sees it. It then
     * pushes that activity to the VK and WeChat bridges on every call, including the first.
     */
    public static PassportManager getInstance(Activity activity) {
        PassportManager.activity = activity;
        Logger.debug(TAG, "activity=" + activity);
        if (instance == null) {
            instance = new PassportManager();
        }
        if (instance.vkBridge != null) {
            instance.vkBridge.refreshContext(PassportManager.activity);
        }
        if (instance.wechatBridge != null) {
            instance.wechatBridge.refreshContext(PassportManager.activity);
        }
        return instance;
    }

    /**
     * Loads the VK implementation by class name. Each of the three caught exceptions is printed
     * and yields null, which callers treat as VK being unavailable.
     */
    private ActivityLoginBridge createVkBridge() {
        ActivityLoginBridge impl = null;
        try {
            impl = (ActivityLoginBridge) Class.forName(
                    "com.lormebex.sdk.bridge.impl.VKLoginBridgeImpl").newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return impl;
    }

    /**
     * Uses the same reflective pattern as createVkBridge for the WeChat implementation, returning
     * null when the class is absent or cannot be instantiated.
     */
    private LoginBridge createWechatBridge() {
        LoginBridge impl = null;
        try {
            impl = (LoginBridge) Class.forName(
                    "com.lormebex.sdk.bridge.impl.WechatBridgeImpl").newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return impl;
    }

    private FbBridge createFbBridge() {
        FbBridge impl = null;
        try {
            impl = (FbBridge) Class.forName(
                    "com.lormebex.sdk.bridge.impl.FBLoginBridgeImpl").newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return impl;
    }

    // 分发登录的请求
    public void dispatchLogin(Fragment fragment, int platform, LoginCallback2 callback) {
        // Records when this login attempt began; each dispatch overwrites the previous value.
        loginStartTime = System.currentTimeMillis();
        Logger.debug(TAG, "dispatchLogin type=" + platform);
        // Before choosing a platform, every new login passes false to the VK bridge's auto-login
        // interrupt.
        if(vkBridge!=null)
            vkBridge.interruptAutoLogin(false);
        // Platform values not listed here do nothing, and the callback is then never invoked.
        switch (platform) {

            // 账号登录
            case GumpPreference.ACCOUNT_TYPE_REG:
                // The request uses the fragment's activity, not the static activity field.
                gumpLogin(fragment.getActivity(), callback);
                break;
            // 游客登录
            case GumpPreference.ACCOUNT_TYPE_QUICK_REG:
                quickLogin(fragment.getActivity(), false, callback);
                break;
            // vk登录
            case GumpPreference.ACCOUNT_TYPE_VK:
                // VK and WeChat results do not reach the callback. Here the bridges receive false
                // as their flag, while vkLogin and wechatLogin pass true.
                if (vkBridge != null) {
                    vkBridge.login(fragment, false);
                }
                break;
            // facebook登录
            case GumpPreference.ACCOUNT_TYPE_FB_WEB:
            // Both Facebook account types share one path, which uses the current Facebook access
            // token.
            case GumpPreference.ACCOUNT_TYPE_FB:
                fbLoginWithCallback(callback);
                break;
            // google登录
            case GumpPreference.ACCOUNT_TYPE_GOOGLE:
                googleLoginWithCallback(callback);
                break;
            // 微信登录
            case GumpPreference.ACCOUNT_TYPE_WECHAT:
                if (wechatBridge != null) {
                    wechatBridge.login(false);
                }
                break;
            // line登录
            case GumpPreference.ACCOUNT_TYPE_LINE:
                lineLoginWithCallback(callback);
                break;
        }
    }


    /**
     * 快速注册
     *
     * @param activity context
     */
    public void quickRegister(final Activity activity) {
        new AsyncRequestTask(activity) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                // Asks the server to create a guest account, sending the device id, platform name,
                // channel id, app id and app key.
                return DefaultRestClient.createDefault().request("/quick/reg.do")
                        .addParam(KEY_DEVICE_ID, DeviceInfo.getDeviceId(activity)).addParam(KEY_FROM,
                        "android").addParam(KEY_CHANNEL_ID, GumpSDK.channelId)
                        .addParam(KEY_APP_ID, GumpSDK.appId).addParam(KEY_APP_KEY,
                                GumpSDK.appKey).execute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                super.onPostExecute(response);
                Logger.logDetail(TAG, "/quick/reg.do response received");
                // A null parse result selects the error toast below instead of saving anything.
                LoginResult result = LoginResponseParser.parseUser((JSONObject) response.getResult());
                if (result != null) {
                    // The new account's username and password are saved before logging in, because
                    // quickLogin reads the password back from GumpPreference in its background
                    // step.
                    GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_QUICK_REG);
                    GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_QUICK_REG);
                    GumpPreference.getInstance(activity).setQuickUname(result.username);
                    GumpPreference.getInstance(activity).setQuickPwd(result.password);
                    // Logs in silently with no callback. A failed login then only shows a toast,
                    // and a successful one finishes the activity.
                    quickLogin(activity, true, null);
                } else {
                    Toast.makeText(activity,
                            ResourceUtils.getString(activity, "gen_quick_acc_err"), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }.executeIfNetOk();
    }

    /**
     * 快速登录
     *
     * @param silent 是否静默登录
     */

    private AsyncTask quickLogin(final Activity activity, final boolean silent,
                                 final LoginCallback2 callback) {
        // Sends the device id and stored guest password to /quick/login.do. The silent flag is
        // handed to AsyncRequestTask and also suppresses the failure callback below.
        AsyncRequestTask task = new AsyncRequestTask(activity, silent) {

            @Override
            protected ApiResponse doInBackground(Void... params) {
                DefaultRestClient client = DefaultRestClient.createDefault();
                String pwd = GumpPreference.getInstance(activity).getQuickPwd();
                return client.request("/quick/login.do").addParam(KEY_DEVICE_ID, DeviceInfo.getDeviceId(activity)).addParam(KEY_APP_ID,
                        GumpSDK.appId).addParam(KEY_FROM, "android").addParam(KEY_CHANNEL_ID,
                        GumpSDK.channelId).addParam(KEY_PASSWD, pwd).execute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                super.onPostExecute(response);
                if (response != null) {
                    Logger.logDetail(TAG, "/quick/login.do response received");
                    LoginResult result = LoginResponseParser.parseUser((JSONObject) response.getResult());
                    if (result != null) {
                        // Stores the uid in GumpSDK.payParam, the shared value set by each
                        // successful account or guest login in this class.
                        GumpSDK.payParam = result.uid;
                        if (GumpSDK.userStateListener != null) {
                            GumpUser gumpUser = new GumpUser();
                            gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_QUICK_REG);
                            gumpUser.setSessionKey(result.sessionKey);
                            gumpUser.setUid(result.uid);
                            GumpSDK.userStateListener.onLoginSuccess(gumpUser);
                        }
                        // On success the callback is not invoked; the activity is finished
                        // instead.
                        if (activity != null) {
                            activity.finish();
                        }
                    } else {
                        Toast.makeText(activity,
                                ResourceUtils.getString(activity, "quick_login_err"), Toast.LENGTH_SHORT)
                                .show();
                        // Failure is reported as onResult(true, -1): the flag stays true and the
                        // -1 carries the failure, the same convention as the other login paths
                        // here.
                        if (!silent && callback != null) {
                            callback.onResult(true, -1);
                        }
                    }
                } else {
                    Toast.makeText(activity,
                            ResourceUtils.getString(activity ,"quick_login_err"), Toast.LENGTH_SHORT).show();
                    if (!silent && callback != null) {
                        callback.onResult(true, -1);
                    }
                }
            }

        };
        task.executeIfNetOk();
        return task;

    }

    // 账号登录，使用本地保存的账号密码
    private AsyncTask gumpLogin(final Activity activity,
                                final LoginCallback2 callback) {

        // A plain AsyncTask rather than AsyncRequestTask, so it is started by hand below. It logs
        // in with the username and password saved by an earlier accountLogin or quickRegister.
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                DefaultRestClient client = DefaultRestClient.createDefault();
                // The saved username is sent as the email parameter.
                String id = GumpPreference.getInstance(activity).getQuickUname();
                String pwd = GumpPreference.getInstance(activity).getQuickPwd();
                return client.request("/gump/login.do").addParam(KEY_DEVICE_ID, DeviceInfo.getDeviceId(activity)).addParam(
                        KEY_APP_ID, GumpSDK.appId).addParam(KEY_APP_KEY,
                        GumpSDK.appKey).addParam(KEY_FROM, "android").addParam(
                        KEY_CHANNEL_ID, GumpSDK.channelId).addParam(KEY_EMAIL, id)
                        .addParam(KEY_PASSWD, pwd).execute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                super.onPostExecute(response);
                if (response != null) {
                    Logger.logDetail(TAG, "/gump/login.do response received");
                    JSONObject object = (JSONObject) response.getResult();
                    // When the JSON result is null this path shows no toast and calls no callback.
                    if (object != null) {
                        int code = object.optInt("code");
                        // Success gives onResult(true, 0). Password invalid, user not found and
                        // any other code each show a matching toast and give onResult(true, -1).
                        if (code == LoginResponseParser.CODE_SUCCESS) {
                            LoginResult result = LoginResponseParser.parseUser(object);
                            if (result != null) {
                                GumpSDK.payParam = result.uid;
                                if (GumpSDK.userStateListener != null) {
                                    GumpUser gumpUser = new GumpUser();
                                    gumpUser.setUid(result.uid);
                                    gumpUser.setSessionKey(result.sessionKey);
                                    gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_REG);
                                    GumpSDK.userStateListener.onLoginSuccess(gumpUser);
                                }

                                // Unlike accountLogin, this path neither finishes the activity nor
                                // rewrites the saved login type; it reports success only through
                                // the callback.
                                if (callback != null) {
                                    callback.onResult(true, 0);
                                }
                            }
                        } else if (code == LoginResponseParser.CODE_PWD_INVALID) {
                            Toast.makeText(activity, ResourceUtils.getString(activity, "illegal_pwd_invalid"),
                                    Toast.LENGTH_SHORT).show();
                            if (callback != null) {
                                callback.onResult(true, -1);
                            }
                        } else if (code == LoginResponseParser.CODE_USER_NOT_EXIST) {
                            Toast.makeText(activity,
                                    ResourceUtils.getString(activity, "illegal_user_not_exist"), Toast.LENGTH_SHORT)
                                    .show();
                            if (callback != null) {
                                callback.onResult(true, -1);
                            }
                        } else {
                            Toast.makeText(activity,
                                    ResourceUtils.getString(activity, "login_fail"), Toast.LENGTH_SHORT)
                                    .show();
                            Logger.logWithContext(activity, "response:" + response.getResult());
                            if (callback != null) {
                                callback.onResult(true, -1);
                            }
                        }
                    }
                } else {
                    Toast.makeText(activity,
                            ResourceUtils.getString(activity, "login_fail"), Toast.LENGTH_SHORT).show();
                    Logger.logWithContext(activity, "服务器无返回数据！！");
                    if (callback != null) {
                        callback.onResult(true, -1);
                    }
                }
            }
        };
        // executeOnExecutor exists from API 11 (Honeycomb). Newer devices run on the shared
        // AsyncRequestTask.threadPool, and older ones fall back to execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(
                    AsyncRequestTask.threadPool);
        } else {
            task.execute();
        }
        return task;
    }


    /**
     * 账号登录
     *
     * @param email    邮箱
     * @param password 密码
     */
    public AsyncTask accountLogin(final Activity activity, final String email,
                                  final String password, final ErrorListener listener) {
        // Sends the caller's email and password, plus platformId 1, to /gump/login.do. The
        // credentials are saved only after the server returns CODE_SUCCESS with a parsable user.
        AsyncRequestTask task = new AsyncRequestTask(activity) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return DefaultRestClient.createDefault().request("/gump/login.do")
                        .addParam(KEY_DEVICE_ID, DeviceInfo.getDeviceId(activity)).addParam(
                        KEY_APP_ID, GumpSDK.appId).addParam(KEY_APP_KEY,
                        GumpSDK.appKey).addParam(KEY_FROM, "android").addParam(
                        KEY_CHANNEL_ID, GumpSDK.channelId).addParam(KEY_EMAIL, email)
                        .addParam(KEY_PASSWD, password).addParam("platformId", Integer.valueOf(1)).execute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                super.onPostExecute(response);
                Logger.logDetail(TAG, "/gump/login.do response received");
                JSONObject object = (JSONObject) response.getResult();
                if (object != null) {
                    int code = object.optInt("code");
                    if (code == LoginResponseParser.CODE_SUCCESS) {
                        LoginResult result = LoginResponseParser.parseUser(object);
                        if (result != null) {
                            // A successful login becomes the stored account. Login type, last
                            // login type, credentials and a history entry for the email are
                            // written, and gumpLogin later reuses the credentials.
                            GumpPreference.getInstance(activity).setLoginType(GumpPreference.ACCOUNT_TYPE_REG);
                            GumpPreference.getInstance(activity).setLastLoginType(GumpPreference.ACCOUNT_TYPE_REG);
                            GumpPreference.getInstance(activity).setQuickUname(
                                    email);
                            GumpPreference.getInstance(activity).setQuickPwd(password);
                            GumpPreference.getInstance(activity).addUserHistory(
                                    email);
                            GumpSDK.payParam = result.uid;
                            if (GumpSDK.userStateListener != null) {
                                GumpUser gumpUser = new GumpUser();
                                gumpUser.setUid(result.uid);
                                gumpUser.setSessionKey(result.sessionKey);
                                gumpUser.setAccountType(GumpPreference.ACCOUNT_TYPE_REG);
                                GumpSDK.userStateListener.onLoginSuccess(gumpUser);
                            }
                            // Finishing the activity is the success signal; ErrorListener hears
                            // only about failures.
                            activity.finish();
                        }
                    } else if (listener != null) {
                        // Server codes map to localized messages for the listener; for example,
                        // CODE_PWD_INVALID becomes the illegal_pwd_invalid string. Unknown codes
                        // also log the raw response. With a null listener, failures produce no
                        // message.
                        if (code == LoginResponseParser.CODE_PWD_INVALID) {
                            listener.onError(ResourceUtils.getString(activity, "illegal_pwd_invalid"));
                        } else if (code == LoginResponseParser.CODE_USER_NOT_EXIST) {
                            listener.onError(ResourceUtils.getString(activity, "illegal_user_not_exist"));
                        } else {
                            listener.onError(ResourceUtils.getString(activity, "login_fail"));
                            Logger.logWithContext(activity, "response:" + response.getResult());
                        }
                    }
                }
            }
        };
        task.executeIfNetOk();
        return task;

    }

    /**
     * 修改密码接口
     *
     * @param email
     * @param oldPassword
     * @param newPassword
     */
    public AsyncTask modifyPassword(final Activity context, final String email,
                                    final String oldPassword, final String newPassword,
                                    final LoginCallback2 callback) {
        // Started directly on the thread pool, not through executeIfNetOk, with true passed to
        // AsyncRequestTask.
        AsyncRequestTask task = new AsyncRequestTask(context, true) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                // Sends the app id, app key, email, old password and new password together.
                return DefaultRestClient.createDefault().request("/v1/user/mod_passwd.do")
                        .addParam(KEY_APP_ID, GumpSDK.appId).addParam(
                        KEY_APP_KEY, GumpSDK.appKey).addParam(KEY_EMAIL, email)
                        .addParam(KEY_OLD_PWD, oldPassword).addParam(KEY_NEW_PWD, newPassword).execute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                JSONObject object = (JSONObject) response.getResult();
                if (object != null) {
                    int code = object.optInt("code");
                    // Only CODE_SUCCESS invokes the callback, with (true, 0). Every other code
                    // shows a toast and the caller is not called back.
                    switch (code) {
                        case LoginResponseParser.CODE_SUCCESS:
                            Toast.makeText(context,
                                    ResourceUtils.getString(context, "mod_pwd_success"), Toast.LENGTH_SHORT)
                                    .show();
                            if (callback != null) {
                                callback.onResult(true, 0);
                            }
                            break;
                        case LoginResponseParser.CODE_PWD_INVALID:
                            Toast.makeText(context,
                                    ResourceUtils.getString(context, "illegal_pwd_invalid"), Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        case LoginResponseParser.CODE_USER_NOT_EXIST:
                            Toast.makeText(
                                    context,
                                    ResourceUtils.getString(context, "illegal_user_not_exist"),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(context,
                                    ResourceUtils.getString(context, "cant_change"),
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
                // The base onPostExecute runs after the toasts here, whereas the login tasks call
                // it first.
                super.onPostExecute(response);
            }
        };
        task.executeOnExecutor(
                AsyncRequestTask.threadPool);
        return task;
    }

    /**
     * 重置密码接口
     *
     * @param email
     * @param newPassword
     */
    public AsyncTask resetPassword(final Activity context, final String email,
                                   final String newPassword, final LoginCallback2 callback) {
        // Requests a reset using only the app id, email and new password; neither the app key nor
        // an old password is sent, unlike modifyPassword.
        AsyncRequestTask task = new AsyncRequestTask(context, true) {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return DefaultRestClient.createDefault().request("/v1/user/reset_passwd.do")
                        .addParam(KEY_APP_ID, GumpSDK.appId).addParam(KEY_EMAIL, email)
                        .addParam(KEY_NEW_PWD, newPassword).execute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                JSONObject object = (JSONObject) response.getResult();
                if (object != null) {
                    int code = object.optInt("code");
                    // Success shows mail_sent_success and calls back with (true, 0). A missing
                    // user or any other code only shows a toast.
                    if (code == LoginResponseParser.CODE_SUCCESS) {
                        Toast.makeText(context,
                                ResourceUtils.getString(context, "mail_sent_success"), Toast.LENGTH_SHORT)
                                .show();
                        if (callback != null) {
                            callback.onResult(true, 0);
                        }
                    } else if (code == LoginResponseParser.CODE_USER_NOT_EXIST) {
                        Toast.makeText(context,
                                ResourceUtils.getString(context, "illegal_user_not_exist"), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(context,
                                ResourceUtils.getString(context, "cant_change"), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                // As in modifyPassword, the base onPostExecute runs last.
                super.onPostExecute(response);
            }
        };
        task.executeOnExecutor(
                AsyncRequestTask.threadPool);
        return task;
    }

    // facebook登录
    public void fbLoginWithCallback(final LoginCallback2 callback) {

        // When Facebook is disabled, fbLogin is null and the callback is never called.
        if (fbLogin != null) {
            // The current Facebook token string goes to FBLoginHandler. Its integer result code is
            // forwarded unchanged as the second result, and the flag is always true.
            fbLogin.login(FBAccessToken.getCurrentAccessToken().getToken(),
                    new LoginCallback() {
                        @Override
                        public void onResult(int code) {
                            if (callback != null) {
                                callback.onResult(true, code);
                            }
                        }
                    });
        }

    }

    // google登录
    public void googleLoginWithCallback(final LoginCallback2 callback) {

        // Same shape as the Facebook path but uses the current Google token; nothing happens when
        // Google is disabled.
        if (googleLogin != null) {
            googleLogin.login(GoogleAccessToken.getCurrent().getToken(),
                    new LoginCallback() {
                        @Override
                        public void onResult(int code) {
                            if (callback != null) {
                                callback.onResult(true, code);
                            }
                        }
                    });
        }

    }

    // vk登录
    public void vkLogin(Fragment fragment) {
        if (vkBridge != null) {
            // Passes true, where dispatchLogin passes false, and takes no callback.
            vkBridge.login(fragment, true);
        }
    }

    // 微信登录
    public void wechatLogin() {
        if (wechatBridge != null) {
            // Passes true, where dispatchLogin passes false, and takes no callback.
            wechatBridge.login(true);
        }
    }

    // line登录
    public void lineLoginWithCallback(final LoginCallback2 callback) {

        // Unlike the Facebook and Google paths, the LineAccessToken object itself is passed, not a
        // token string.
        if (lineLogin != null) {
            lineLogin.login(LineAccessToken.getCurrent(),
                    new LoginCallback() {
                        @Override
                        public void onResult(int code) {
                            if (callback != null) {
                                callback.onResult(true, code);
                            }
                        }
                    });
        }

    }

    // 处理登录之后的回调
    public boolean handleActivityResult(int requestCode, int resultCode,
                                        Intent data) {
        boolean handled = false;
        // Only the VK bridge receives activity results, and the method returns false when VK is
        // unavailable.
        if (vkBridge != null) {
            handled = vkBridge.handleActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }


    private long getRemainingWaitTime() {
        long time = 3000 - (System.currentTimeMillis() - loginStartTime);
        return time < 0 ? 0 : time;
    }

    /**
     * accountLogin calls this with an already localized failure message.
     */
    public interface ErrorListener {
        void onError(String error);
    }


}
