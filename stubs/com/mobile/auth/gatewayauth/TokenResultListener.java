package com.mobile.auth.gatewayauth;

/**
 * Stand-in for the one-click phone-login SDK, which no registry serves: results of getLoginToken,
 * each a TokenRet JSON.
 */
public interface TokenResultListener {
    void onTokenSuccess(String ret);
    void onTokenFailed(String ret);
}
