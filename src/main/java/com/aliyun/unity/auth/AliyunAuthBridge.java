/*
 * Bridges Unity calls to the phone-number one-tap login SDK, running every SDK call on the Android
 * UI thread of UnityPlayer.currentActivity. init must run first: it builds the shared token
 * listener and helper held in the static fields that the other methods read. checkEnv,
 * accelerateLoginPage, quitLoginPage and hideLoginLoading skip their work while the helper is
 * still null. checkEnv reports availability to Unity and, when the environment is available,
 * pre-loads the login page; login styles the page and requests a token. A successful token or a
 * failure goes back to the AliyunAuthManager object's OnLoginTokenCallback as the raw JSON string,
 * after which the page is closed and the listener detached.
 */
package com.aliyun.unity.auth;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class AliyunAuthBridge {

    /**
     * Shared helper set in init and fetched again on every login; the other methods read it inside
     * UI-thread runnables, and the token callbacks also use it.
     */
    private static PhoneNumberAuthHelper mAuthHelper;

    /**
     * Created once per init and passed to getInstance again in login, because each handled token
     * result detaches it with setAuthListener(null).
     */
    private static TokenResultListener  mTokenResultListener;

    private static final String TAG = "AliyunAuthBridge";

    /**
     * 初始化一键登录SDK。
     * @param sdkInfo 阿里云免密认证服务SDK的AuthSdkInfo，用于一键登录（取号）服务的鉴权。
     */
    public static void init(final String sdkInfo) {
        Log.d(TAG, "init() called");

        // Without a current activity there is no UI thread to post to, so init returns before
        // creating the helper, and later calls find it null.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "init() failed: currentActivity is null");
            return;
        }

        // runOnUiThread posts the runnable when called off the UI thread, and runnables posted
        // from one thread run in posting order, so a checkEnv queued after init from the same
        // thread finds the helper this sets.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "init() running on UI thread 0");
                mTokenResultListener = new TokenResultListener() {
                    @Override
                    public void onTokenSuccess(String s) {
                        // A parse or SDK exception is only logged, so Unity receives no callback
                        // for that result.
                        try {
                            //解析TokenRet
                            TokenRet ret = TokenRet.fromJson(s);
                            Log.d(TAG, "onTokenSuccess : " + ret.getMsg());
                            // Code 600001 is only logged and leaves the page open; no code except
                            // 600000 gets further handling on this path.
                            if ("600001".equals(ret.getCode())) {
                                Log.d(TAG, "onTokenSuccess 唤起授权页成功: " + s);
                            }

                            // Only 600000 reaches Unity from here. The loading indicator is
                            // hidden, the whole JSON string s is sent rather than just the token,
                            // and then the page is closed and the listener detached, so the next
                            // login has to pass the listener again.
                            if ("600000".equals(ret.getCode())) {
                                Log.d(TAG, "onTokenSuccess 获取token成功");
                                Log.d(TAG, "onTokenSuccess s.length(): " + s.length());
                                mAuthHelper.hideLoginLoading();
                                UnityPlayer.UnitySendMessage("AliyunAuthManager", "OnLoginTokenCallback", s);
                                mAuthHelper.quitLoginPage();
                                mAuthHelper.setAuthListener(null);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "onTokenSuccess error: ", e);
                        }

                    }

                    @Override
                    public void onTokenFailed(String s) {
                        // A failure goes to the same Unity method as a success, so the Unity side
                        // has to tell them apart by the code inside the JSON. Here the message is
                        // sent before the loading indicator is hidden, and the page and listener
                        // are torn down as on success.
                        Log.e(TAG, "onTokenFailed: " + s);
                        UnityPlayer.UnitySendMessage("AliyunAuthManager", "OnLoginTokenCallback", s);
                        mAuthHelper.hideLoginLoading();
                        mAuthHelper.quitLoginPage();
                        mAuthHelper.setAuthListener(null);
                    }
                };

                // Stores the helper in the shared field and applies sdkInfo right after, within
                // the same runnable, so later posted runnables see a configured helper.
                mAuthHelper = PhoneNumberAuthHelper.getInstance(activity, mTokenResultListener);

                Log.d(TAG, "init() running on UI thread 1");
                mAuthHelper.setAuthSDKInfo(sdkInfo);
                Log.d(TAG, "init() running on UI thread 2");
            }
        });
    }

    /**
     * 检测当前网络环境是否支持一键登录
     */
    public static void checkEnv() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a helper the failure is only logged and OnCheckEnvCallback is never
                // sent, so Unity gets no answer to this call.
                if(null != mAuthHelper){
                    // accelerateLoginPage is called from the UI thread here, so its runOnUiThread
                    // runs the pre-load immediately, before the result below is sent.
                    boolean enable = mAuthHelper.checkEnvAvailable();
                    if (enable) {
                        accelerateLoginPage();
                    }
                    //将环境检测结果发送到Unity侧
                    JSONObject result = new JSONObject();
                    try {
                        if(enable){
                            result.put("resultCode","600000");
                            result.put("msg","Environment available");
                        }else{
                            result.put("resultCode","600002");
                            result.put("msg","Environment unavailable");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    UnityPlayer.UnitySendMessage("AliyunAuthManager", "OnCheckEnvCallback", result.toString());
                }else{
                    Log.e(TAG, "checkEnv failed: mAuthHelper is null (init not finished yet?)");
                }
            }
        });
    }

    /**
     * 提前拉起授权页
     */
    public static void accelerateLoginPage() {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mAuthHelper) {
                        // Both outcomes are only logged, so Unity is never told whether the
                        // pre-load worked, and a null helper skips it without any log.
                        mAuthHelper.accelerateLoginPage(5000, new PreLoginResultListener() {
                            @Override
                            public void onTokenSuccess(String accelerateSuccessData) {
                                //加速成功
                                Log.d(TAG, "accelerateLoginPage success: " + accelerateSuccessData);
                            }

                            @Override
                            public void onTokenFailed(String accelerateFailedData, String errorMsg) {
                                //加速失败
                                Log.e(TAG, "accelerateLoginPage failed: " + accelerateFailedData + ", " + errorMsg);
                            }
                        });
                    }
                }
            });
    }

    /**
     * 唤起授权页
     */
    public static void login() {
        Log.d(TAG, "login() called");

        // The activity is captured before posting, and the runnable uses it for getInstance, the
        // display metrics, the app icon and getLoginToken.
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Initialize mAuthHelper within the UI thread
                mAuthHelper = PhoneNumberAuthHelper.getInstance(activity, mTokenResultListener);
                
                if (mAuthHelper != null) {
                    Log.d(TAG, "login() running on UI thread - resetting SDK state before login");
                    // Reset the SDK's internal state before login
                    mAuthHelper.quitLoginPage();
                    
                    Log.d(TAG, "login() running on UI thread - configuring UI");
                    // 获取屏幕宽度的比例。这里选择了0.5，即屏幕宽度的一半。
                    DisplayMetrics dm = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // Pixels are converted to dp and truncated. For example, 1080 px at density
                    // 3.0 gives 360 dp, so windowWidthDp is 180. That sets the privacy alert
                    // width, and through the 0.6f factor the alert button width of 108 dp.
                    int screenWidthDp = (int) (dm.widthPixels / dm.density);
                    float proportion = 0.5f; // 修改这个值可以改变比例
                    int windowWidthDp = (int) (screenWidthDp * proportion);

                    //创建背景图片
                    GradientDrawable gd = new GradientDrawable();
                    // GradientDrawable takes this radius in pixels, not dp; the drawable becomes
                    // the background of the privacy alert's continue button.
                    gd.setCornerRadius(22);//为GradientDrawable设置圆角半径
                    gd.setColor(Color.rgb(77, 199, 140));

                    //android原生方法获取安卓图标
                    Drawable d = activity.getPackageManager().getApplicationIcon(activity.getApplicationInfo());
                    // The app icon is drawn into a bitmap of its own intrinsic size so it can be
                    // wrapped in a RoundedBitmapDrawable. For a 192 px icon, the 0.2 factor below
                    // gives a 38.4 px corner radius.
                    Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(),
                            d.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bitmap);
                    d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    d.draw(canvas);

                    RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
                    // 设置圆角半径
                    roundedImage.setCornerRadius(bitmap.getWidth() * 0.2f);

                    // The builder only collects the page style; nothing reaches the SDK until
                    // create() is passed to setAuthUIConfig.
                    AuthUIConfig.Builder uiConfigBuilder = new AuthUIConfig.Builder()
                            /*
                             *  设置授权页横屏还是竖屏显示：注意该参数仅适用于在AndroidManifest.xml中为Activity指定了android:screenOrientation属性的场景。
                             *  0:横屏，1：竖屏。
                             */
                            .setScreenOrientation(0)

                            // 授权页标题栏相关设置：
                            .setStatusBarHidden(true)//是否隐藏状态栏，默认false
                            .setLightColor(true)//状态栏字体颜色是否为明亮色，目前支持android，true表示黑色字体

                            // 授权页导航区（标题栏）相关设置：
                            .setNavHidden(false)//是否隐藏导航
                            .setNavText("一键登录")//导航栏文字
                            .setNavTextColor(Color.WHITE)//导航栏文字颜色
                            .setNavTextSize(18)//导航栏文字大小
                            .setNavColor(Color.parseColor("#800080"))//导航栏颜色
                            .setNavReturnHidden(false)//导航栏返回按钮是否隐藏（sdk默认使用导航栏的返回图标）

                            // 授权页logo相关设置：
                            .setLogoHidden(false)//是否隐藏logo
                            .setLogoImgDrawable(roundedImage);//设置logo需要展示的图片，传递的图片资源，此接口与setLogoImgPath(String logoImgPath)选用一个即可
                            //Logo宽高和偏移（相对导航栏下边沿偏移）可以根据实际需求适配
                            //Logo宽高单位都为dp
                            int logoWidth = 80;
                            int logoHeight = 80;
                            // The logo offset of 20 plus its height of 80 ends at 100, which is
                            // basePhoneY. The slogan sits 10 below that at 110, ahead of the
                            // number field at 135 and the login button at 170, all measured the
                            // same way.
                            int basePhoneY = 100;
                            int logoOffsetY = 20;
                            
                            // The login button width is 0.55 of screenWidthDp, e.g. 360 gives
                            // 198. The privacy box starts unticked with its toast hidden, and the
                            // custom privacy alert is windowWidthDp wide and 210 high.
                            uiConfigBuilder
                                .setLogoWidth(logoWidth)
                                .setLogoHeight(logoHeight)
                                .setLogoOffsetY(logoOffsetY)
                                .setLogoScaleType(ImageView.ScaleType.FIT_CENTER)//Logo图片展示时的ScaleType，支持7种如下类型：botton，centerCrop，centerInside，fitCenter，fitEnd，fitStart，fitXY，sdk默认为fitXY
                                .setSloganHidden(false)// 设置标语栏是否隐藏。true：隐藏；false：显示。默认为隐藏。
                                .setSloganTextSizeDp(12)
                                .setSloganTextColor(Color.GRAY)
                                .setSloganOffsetY(basePhoneY + 10)
                                //授权页手机栏相关设置：
                                
                                .setNumFieldOffsetY(135)
                                .setNumberSizeDp(20)//手机号栏大小，单位为dp
                                .setNumberColor(Color.BLACK)//手机号字体颜色
                                .setNumberLayoutGravity(Gravity.CENTER_HORIZONTAL)//设置手机栏Gravity，在居中（Gravity.CENTER）、居左（Gravity.LEFT）、居右（Gravity.RIGHT）中选择
                                
                                // 授权页登录按钮相关设置：
                                .setLogBtnOffsetY(170)
                                .setLogBtnLayoutGravity(Gravity.CENTER_HORIZONTAL)//设置登录按钮Gravity，在居中（Gravity.CENTER）、居左（Gravity.LEFT）、居右（Gravity.RIGHT）中选择
                                .setLogBtnWidth((int) ( screenWidthDp * 0.55)) ///单位为dp
                                .setLogBtnTextColor(Color.WHITE)//登录按钮文字颜色

                                
                                // 授权页切换按钮相关设置：
                                .setSwitchAccHidden(true)//是否隐藏切换按钮，默认false
                                /*
                                 * ====================隐私栏相关设置====================
                                 * 除隐私栏的CheckBox外，其余包括文字颜色（除协议外）、选中框样式都支持自定义
                                 * 隐私栏构成如下：[checkbox] + // ## <#协议#> ##
                                 */
                                .setAppPrivacyOne("用户协议", "https://legal.example/protocol/service_protocol.html")
                                .setAppPrivacyTwo("隐私政策", "https://legal.example/protocol/privacy_policy.html")
                                .setAppPrivacyColor(Color.GRAY, Color.parseColor("#007FFF"))
                                .setPrivacyState(false)//隐私栏协议条款选框的默认状态，true表示默认勾选，false表示默认不勾选
                                .setPrivacyOffsetY_B(15)
                                .setProtocolGravity(Gravity.CENTER) // 设置隐私协议文字的对齐方式，默认居中（Gravity.CENTER_VERTICAL），可选居左（Gravity.LEFT）、居右（Gravity.RIGHT）
                                .setProtocolLayoutGravity(Gravity.CENTER_HORIZONTAL)// 设置隐私协议在布局中的对齐方式，默认居左（Gravity.LEFT），可选居中（Gravity.CENTER,居中后前端会多出checkbox自动适配位置），居右（Gravity.RIGHT）
                        .setLogBtnToastHidden(true)// 设置隐私：点击“登录”按钮时，如果未勾选隐私协议，是否显示不勾选时的toast
                        /*
                         * ====================隐私弹窗相关设置====================
                         * 隐私栏的CheckBox样式，文字字体、颜色，背景颜色都支持自定义
                         */
                        .setPrivacyAlertIsNeedShow(true) //设置隐私弹窗是否需要自定义（总开关）
                        .setPrivacyAlertIsNeedAutoLogin(true) //【协议勾选】隐私弹窗：设置点击登录按钮时隐私弹窗页自动同意并拉起授权页是否需要展示，true需要，false不需要（默认）
                        .setPrivacyAlertTitleContent("请先同意服务条款") //【协议勾选】隐私弹窗：自定义弹窗内容
                        .setPrivacyAlertTitleTextSize(20) //【协议勾选】隐私弹窗：自定义弹窗文字大小
                        .setPrivacyAlertTitleColor(Color.BLACK) //【协议勾选】隐私弹窗：自定义弹窗文字颜色
                        .setPrivacyAlertContentAlignment(Gravity.CENTER) //【协议勾选】隐私弹窗：自定义弹窗协议部分文字居左（Gravity.LEFT）、居右（Gravity.RIGHT）
                        .setPrivacyAlertContentTextSize(14) //【协议勾选】隐私弹窗：自定义弹窗协议部分大小
                        .setPrivacyAlertContentColor(Color.parseColor("#007FFF")) //【协议勾选】隐私弹窗：自定义弹窗协议部分文字的颜色（《》内容）
                        .setPrivacyAlertContentBaseColor(Color.GRAY) //【协议勾选】隐私弹窗：自定义弹窗协议部分文字的颜色（除《》内容颜色）
                        .setPrivacyAlertBackgroundColor(Color.WHITE) //【协议勾选】隐私弹窗：自定义背景颜色（默认白色）
                        .setPrivacyAlertMaskAlpha(0.5f) //设置协议模态弹窗背景（即授权登录页背景）不透明度，0~1之间
                        .setPrivacyAlertCornerRadiusArray(new int[]{10, 10, 10, 10}) //【协议勾选】隐私弹窗：自定义圆角弧度。顺序是左上，右上，左下，右下。最左侧int是左上弧度，依次顺时针设置
                        .setPrivacyAlertBtnTextColor(Color.WHITE) //【继续按钮】中的文字颜色
                        .setPrivacyAlertBtnTextSize(16) //【继续按钮】中的字体大小
                        .setPrivacyAlertBtnBackgroundImgDrawable(gd) //【继续按钮】背景图片
                        .setPrivacyAlertBtnWidth((int) (windowWidthDp * 0.6f))
                        .setPrivacyAlertBtnHeigth(44)
                        .setPrivacyAlertBtnVerticalMargin(25)
                        .setPrivacyAlertCloseBtnShow(false) //设置是否显示关闭按钮（默认true）
                        .setPrivacyAlertWidth(windowWidthDp)
                        .setPrivacyAlertHeight(210);
                    // This is set before getLoginToken below, so the page opens with this style.
                    mAuthHelper.setAuthUIConfig(uiConfigBuilder.create());

                    // 扩大授权页复选框勾选区域可点击范围，提高勾选框的易用性
                    mAuthHelper.expandAuthPageCheckedScope(true);

                    // 设置授权页全屏显示效果
                    mAuthHelper.keepAuthPageLandscapeFullSreen(true);

                    Log.d(TAG, "login() calling getLoginToken");
                    //调用唤起授权页接口
                    mAuthHelper.getLoginToken(activity, 5000);
                } else {
                    Log.e(TAG, "login() failed: mAuthHelper is null");
                }
            }
        });
    }

    /**
     * 退出授权页面。
     */
    public static void quitLoginPage() {
        Log.d(TAG, "quitLoginPage() called");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAuthHelper != null) {
                    Log.d(TAG, "quitLoginPage() executing");
                    // Closes the page but leaves the listener attached, unlike the token
                    // callbacks, which also detach it.
                    mAuthHelper.quitLoginPage();
                } else {
                    Log.e(TAG, "quitLoginPage() failed: mAuthHelper is null");
                }
            }
        });
    }

    /**
     * 隐藏登录loading。
     */
    public static void hideLoginLoading() {
        Log.d(TAG, "hideLoginLoading() called");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAuthHelper != null) {
                    Log.d(TAG, "hideLoginLoading() executing");
                    // Lets Unity hide the loading indicator directly; the success and failure
                    // callbacks already hide it on their own.
                    mAuthHelper.hideLoginLoading();
                } else {
                    Log.e(TAG, "hideLoginLoading() failed: mAuthHelper is null");
                }
            }
        });
    }
}
