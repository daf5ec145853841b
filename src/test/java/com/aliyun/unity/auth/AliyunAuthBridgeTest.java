/*
 * Robolectric tests of AliyunAuthBridge's static calls. Each test checks what reaches Unity by
 * reading log entries under the tag "Unity" of the form "AliyunAuthManager.<method>: <json>". The
 * SIM state on the shadow TelephonyManager decides whether one-click login is available. An absent
 * SIM yields result code 600002 and a ready SIM yields 600000. setUp clears the bridge's and the
 * helper's static fields, so every test begins before init.
 */
package com.aliyun.unity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.unity3d.player.Singletons;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AliyunAuthBridgeTest {
    private Activity activity;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Static fields outlive a test in the same JVM, so without this a helper or listener from
        // an earlier test would remain.
        Singletons.forget(AliyunAuthBridge.class, "mAuthHelper", "mTokenResultListener");
        Singletons.forget(PhoneNumberAuthHelper.class, "instance");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sets UnityPlayer.currentActivity to this test's activity before any bridge call is made.
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Sets the SIM state of the shadow TelephonyManager: SIM_STATE_ABSENT makes the environment
     * check fail and SIM_STATE_READY makes it pass.
     */
    private void sim(int state) {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(state);
    }

    /** What Unity's AliyunAuthManager object received through the given method. */
    private List<JSONObject> unity(String method) throws Exception {
        // Messages are returned in log order, so index 0 is the first callback sent. Only the text
        // after the prefix is parsed as JSON. For example, "AliyunAuthManager.OnCheckEnvCallback:
        // {\"resultCode\":\"600000\"}" yields an object whose resultCode is 600000.
        List<JSONObject> messages = new ArrayList<>();
        String prefix = "AliyunAuthManager." + method + ": ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                messages.add(new JSONObject(item.msg.substring(prefix.length())));
            }
        }
        return messages;
    }

    private boolean logged(String message) {
        // Needs an exact match with one message logged under the tag "AliyunAuthBridge", not a
        // prefix match.
        return ShadowLog.getLogsForTag("AliyunAuthBridge").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void checkEnvTellsWhetherOneClickLoginIsAvailable() throws Exception {
        // Before init there is no helper, so the check sends Unity nothing.
        AliyunAuthBridge.checkEnv();
        assertTrue(unity("OnCheckEnvCallback").isEmpty());

        AliyunAuthBridge.init("sdk-key");
        sim(TelephonyManager.SIM_STATE_ABSENT);
        AliyunAuthBridge.checkEnv();
        sim(TelephonyManager.SIM_STATE_READY);
        AliyunAuthBridge.checkEnv();
        List<JSONObject> results = unity("OnCheckEnvCallback");
        // The first result comes from the absent SIM and the second from the ready SIM.
        assertEquals("600002", results.get(0).getString("resultCode"));
        assertEquals("600000", results.get(1).getString("resultCode"));
        // A passing check is followed by accelerating the login page, which is logged with this
        // prefix.
        assertTrue(ShadowLog.getLogsForTag("AliyunAuthBridge").stream()
                .anyMatch(item -> item.msg.startsWith("accelerateLoginPage success")));
    }

    @Test
    public void loginSendsAFreshTokenThenDetaches() throws Exception {
        sim(TelephonyManager.SIM_STATE_READY);
        AliyunAuthBridge.init("sdk-key");
        AliyunAuthBridge.login();
        // Each login asks for its own token, so two calls give two callbacks with different
        // tokens.
        AliyunAuthBridge.login();
        List<JSONObject> tokens = unity("OnLoginTokenCallback");
        assertEquals(2, tokens.size());
        assertEquals("600000", tokens.get(0).getString("code"));
        assertFalse(tokens.get(0).getString("token").isEmpty());
        assertFalse(tokens.get(0).getString("token").equals(tokens.get(1).getString("token")));

        // The listener is detached: a token the helper reports now reaches nobody.
        Field helper = AliyunAuthBridge.class.getDeclaredField("mAuthHelper");
        helper.setAccessible(true);
        ((PhoneNumberAuthHelper) helper.get(null)).getLoginToken(activity, 5000);
        assertEquals(2, unity("OnLoginTokenCallback").size());
    }

    @Test
    public void loginSendsTheFailureWhenUnavailable() throws Exception {
        sim(TelephonyManager.SIM_STATE_ABSENT);
        AliyunAuthBridge.init("sdk-key");
        AliyunAuthBridge.login();
        // With no SIM, login reports the failure code through the token callback instead of a
        // token.
        assertEquals("600002", unity("OnLoginTokenCallback").get(0).getString("code"));
    }

    @Test
    public void pageCallsReachTheHelperOnlyAfterInit() {
        // Before init, both calls only log that mAuthHelper is null and never reach the
        // "executing" step.
        AliyunAuthBridge.quitLoginPage();
        AliyunAuthBridge.hideLoginLoading();
        assertTrue(logged("quitLoginPage() failed: mAuthHelper is null"));
        assertTrue(logged("hideLoginLoading() failed: mAuthHelper is null"));
        assertFalse(logged("quitLoginPage() executing"));

        AliyunAuthBridge.init("sdk-key");
        AliyunAuthBridge.quitLoginPage();
        AliyunAuthBridge.hideLoginLoading();
        assertTrue(logged("quitLoginPage() executing"));
        assertTrue(logged("hideLoginLoading() executing"));
    }
}
