package com.mobile.auth.gatewayauth;

/**
 * Stand-in for the one-click phone-login SDK, which no registry serves: result of
 * accelerateLoginPage.
 */
public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);
    void onTokenFailed(String vendor, String ret);
}
