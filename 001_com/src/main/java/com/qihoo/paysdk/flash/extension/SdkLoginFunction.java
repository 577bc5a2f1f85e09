/*
 * Bridges an AIR native extension call to a login or account-switch request. call reads three
 * ActionScript arguments and uses the type value to pick a method. That method builds a Bundle of
 * options, wraps it in an Intent for ContainerActivity and hands it to Matrix.invokeActivity. The
 * callback given there later sends its result string back to ActionScript as a "status_login" or
 * "status_switchAccount" status event. call sets both fields before any request is built, and the
 * callbacks read mFreContext only when they fire, so a later call on the same instance changes the
 * context they report to.
 */
package com.qihoo.paysdk.flash.extension;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;

public class SdkLoginFunction implements FREFunction
{
    /**
     * Both request methods send this as the "response_type" extra.
     */
    private static final String RESPONSE_TYPE_CODE = "code";
    
   /**
     * 登录请求
     */
    public static final int TYPE_LOGIN = 1;
    
    /**
     * 切换账号请求
     */
    public static final int TYPE_SWITCH_ACCOUNT = 2;
    
    private static final String TAG = "SdkLoginFunction";

    /**
     * Holds the context from the most recent call; the callbacks read it when results arrive.
     */
    private FREContext mFreContext;
    
    private Activity activity;
    
    @Override
    public FREObject call(FREContext freContext, FREObject[] args)
    {
        mFreContext = freContext;
        activity = mFreContext.getActivity();
        
        boolean screenOrientation = false;
        boolean loginBgTransparent = false;
        int type = 0;
        // type is read last, so a failure on any argument (for example an array shorter than
        // three) leaves type at 0 and the switch below starts nothing.
        try
        {
            screenOrientation = args[0].getAsBool();
            loginBgTransparent = args[1].getAsBool();
            type = args[2].getAsInt();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // Only 1 and 2 start a request; any other type returns quietly with no message to the
        // user.
        switch (type)
        {
        case TYPE_LOGIN:
            doSdkLogin(screenOrientation, loginBgTransparent);
            break;
        case TYPE_SWITCH_ACCOUNT:
            doSdkSwitchAccount(screenOrientation, loginBgTransparent);
            break;
        default:
            break;
        }
        
        // The outcome reaches ActionScript later through a status event, never through this return
        // value.
        return null;
        
    }
    
    /**
     * 切换账号请求
     * @param screenOrientation 是否横屏显示为true，竖屏显示为false
     * @param loginBgTransparent 设置登录界面背景是否透明或虚化
     */
    protected void doSdkSwitchAccount(boolean screenOrientation,
            boolean loginBgTransparent)
    {
        // The extras match doSdkLogin except function_code, which is 14 here and 1 there.
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", screenOrientation);
        bundle.putBoolean("login_bg_transparent", loginBgTransparent);
        bundle.putString("response_type", RESPONSE_TYPE_CODE);
        bundle.putInt("function_code", 14);

        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtras(bundle);
        Matrix.invokeActivity(activity, intent, new IDispatcherCallback()
        {
            
            @Override
            public void onFinished(String data)
            {
                // A null result is sent as an empty string, so ActionScript still receives an
                // event.
                mFreContext.dispatchStatusEventAsync("status_switchAccount",data==null?"":data);
            }
        });
    }
    
    /**
     * 登录请求
     * @param screenOrientation 是否横屏显示为true，竖屏显示为false
     * @param loginBgTransparent 设置登录界面背景是否透明或虚化
     */
    protected void doSdkLogin(boolean screenOrientation,
            boolean loginBgTransparent)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", screenOrientation);
        bundle.putBoolean("login_bg_transparent", loginBgTransparent);
        bundle.putString("response_type", RESPONSE_TYPE_CODE);
        bundle.putInt("function_code", 1);

        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtras(bundle);
        Matrix.invokeActivity(activity, intent, new IDispatcherCallback()
        {
            
            @Override
            public void onFinished(String data)
            {
                mFreContext.dispatchStatusEventAsync("status_login" ,data==null?"":data);

            }
        });
    }

}
