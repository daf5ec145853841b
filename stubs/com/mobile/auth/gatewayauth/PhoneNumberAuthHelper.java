/*
 * The timeout arguments are ignored, and each listener is called at once on the caller's thread
 * with no network step, while the real SDK reaches the carrier before it answers.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the one-click phone-login SDK, a sign-in service that no registry serves. One
 * helper per process: the environment is available once a key is set and the device has a ready
 * SIM; a login then reports the page as shown and a token made fresh for that call. The
 * authorization page itself is not rebuilt, so the page calls change nothing.
 */
public class PhoneNumberAuthHelper {
    private static final String CODE_SUCCESS = "600000";
    private static final String CODE_PAGE_SHOWN = "600001";
    private static final String CODE_ENV_UNAVAILABLE = "600002";

    private static PhoneNumberAuthHelper instance;

    private Context context;
    private TokenResultListener listener;
    private String sdkInfo;

    private PhoneNumberAuthHelper() {
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.context = context;
        instance.listener = listener;
        return instance;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public void setAuthSDKInfo(String sdkInfo) {
        this.sdkInfo = sdkInfo;
    }

    public boolean checkEnvAvailable() {
        if (TextUtils.isEmpty(sdkInfo) || context == null) {
            return false;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public void accelerateLoginPage(int timeout, PreLoginResultListener preLoginListener) {
        if (checkEnvAvailable()) {
            preLoginListener.onTokenSuccess(result(CODE_PAGE_SHOWN, "Login page preloaded", null));
        } else {
            preLoginListener.onTokenFailed(result(CODE_ENV_UNAVAILABLE, "Environment unavailable", null),
                    "Environment unavailable");
        }
    }

    public void getLoginToken(Context context, int timeout) {
        if (!checkEnvAvailable()) {
            if (listener != null) {
                listener.onTokenFailed(result(CODE_ENV_UNAVAILABLE, "Environment unavailable", null));
            }
            return;
        }
        if (listener != null) {
            listener.onTokenSuccess(result(CODE_PAGE_SHOWN, "Login page shown", null));
        }
        if (listener != null) {
            listener.onTokenSuccess(result(CODE_SUCCESS, "Token obtained", UUID.randomUUID().toString()));
        }
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void expandAuthPageCheckedScope(boolean expand) {
    }

    public void keepAuthPageLandscapeFullSreen(boolean keep) {
    }

    public void hideLoginLoading() {
    }

    public void quitLoginPage() {
    }

    private static String result(String code, String msg, String token) {
        JSONObject object = new JSONObject();
        try {
            object.put("code", code);
            object.put("msg", msg);
            if (token != null) {
                object.put("token", token);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object.toString();
    }
}
