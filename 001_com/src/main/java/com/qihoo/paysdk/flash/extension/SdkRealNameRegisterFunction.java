/*
 * Starts a real-name verification request from an AIR native extension call. call requires a user
 * id at argument index 2 and shows a "请先登录" toast and returns when it is null or empty. Otherwise
 * doSdkRealNameRegister puts the two display flags and the id in a Bundle with function_code 10
 * and passes an Intent for ContainerActivity to Matrix.invokeActivity. The shared
 * mRealNameRegisterCallback forwards the result to ActionScript as a "status_realNameRegister"
 * status event, using whichever context the latest call stored.
 */
package com.qihoo.paysdk.flash.extension;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;

public class SdkRealNameRegisterFunction implements FREFunction
{

    private static final String TAG = "SdkRealNameRegisterFunction";
    private FREContext mFreContext;
   
    private Activity activity;
    
    /**
     * Created with the instance and shared by every request made through it; a null result is sent
     * as an empty string.
     */
    private IDispatcherCallback mRealNameRegisterCallback = new IDispatcherCallback()
    {

        @Override
        public void onFinished(String data)
        {
            mFreContext.dispatchStatusEventAsync("status_realNameRegister" ,data==null?"":data);
        }
    };
    
    @Override
    public FREObject call(FREContext freContext, FREObject[] args)
    {
        mFreContext = freContext;
        activity = mFreContext.getActivity();
        String qihooUserId = null;
        boolean screenOrientation = false;
        boolean loginBgTransparent = false;
        // A null or too-short args array throws here and returns silently. Only a null third
        // argument gets the login toast.
        try
        {
            activity = mFreContext.getActivity();
            if (args[2] == null)
            {
                Toast.makeText(activity, "请先登录", Toast.LENGTH_LONG).show();
                return null;
            }
        }
        catch (Exception e)
        {
            return null;
        }
        try
        {
            // Read failures are logged and execution falls through. If the id was never read it
            // stays null, and the isEmpty check below shows the login toast instead of sending a
            // request.
            try
            {
                screenOrientation = args[0].getAsBool();
                loginBgTransparent = args[1].getAsBool();
                qihooUserId = args[2].getAsString();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if(TextUtils.isEmpty(qihooUserId)){
                Toast.makeText(activity, "请先登录", Toast.LENGTH_LONG).show();
            }
            else
            {
                doSdkRealNameRegister(screenOrientation, loginBgTransparent, qihooUserId);
            }
        }
        catch (Exception e)
        {
            // failures while starting the request are ignored
        }
        return null;
    }

    /**
     * 实名认证请求
     * @param screenOrientation 是否横屏显示为true，竖屏显示为false
     * @param loginBgTransparent 设置登录界面背景是否透明或虚化
     * @param qihooUserId 用户Id
     */
    protected void doSdkRealNameRegister(boolean screenOrientation,
            boolean loginBgTransparent, String qihooUserId)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", screenOrientation);
        bundle.putBoolean("login_bg_transparent", loginBgTransparent);
        bundle.putString("qihoo_user_id", qihooUserId);
        bundle.putInt("function_code",
                10);

        Intent it = new Intent(activity, ContainerActivity.class);
        it.putExtras(bundle);
        Matrix.invokeActivity(activity, it, mRealNameRegisterCallback);
    }
    
}
