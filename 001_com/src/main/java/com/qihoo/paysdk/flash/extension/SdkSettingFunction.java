/*
 * Opens a settings screen from an AIR native extension call. call needs a user id and an access
 * token at argument indexes 1 and 2, and shows a "请先登录" toast when either is null or an empty
 * string. Otherwise doSdkSettings sends only the orientation flag, with function_code 20, in an
 * Intent for ContainerActivity. Unlike the login, pay, quit and real-name functions, this Intent
 * goes through Matrix.execute rather than Matrix.invokeActivity. The callback reports the result
 * as a "status_setting" status event.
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

public class SdkSettingFunction implements FREFunction
{

    private static final String TAG = "SdkSettingFunction";
    private FREContext mFreContext;
   
    private Activity activity;
    
    @Override
    public FREObject call(FREContext freContext, FREObject[] args)
    {
        mFreContext = freContext;
        activity = mFreContext.getActivity();
       // This first check tests whether the FREObject slots are null; whether their string values
       // are empty is checked only after they are read below.
       if(args[1] == null || args[2] == null){
        Toast.makeText(activity, "请先登录", Toast.LENGTH_LONG).show();
        return null;
       }
        boolean screenOrientation = false;
        String qihooUserId = null;
        String qihooAccessToken = null;
        // If reading fails, the strings stay null, so the check below shows the toast instead of
        // opening settings. The access token is required here but is never put into the request.
        try
        {
            screenOrientation = args[0].getAsBool();
            qihooUserId = args[1].getAsString();
            qihooAccessToken = args[2].getAsString();
            
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        if(!TextUtils.isEmpty(qihooUserId)&&!TextUtils.isEmpty(qihooAccessToken)){
            doSdkSettings(screenOrientation);
        }else{
            Toast.makeText(activity, "请先登录", Toast.LENGTH_LONG).show();
        }
        
        return null;
    }

    /**
     * 游戏设置界面
     */
    protected void doSdkSettings(boolean screenOrientation)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", screenOrientation);
        bundle.putInt("function_code",
                20);

        Intent it = new Intent(activity, ContainerActivity.class);
        it.putExtras(bundle);

        Matrix.execute(activity, it, new IDispatcherCallback() {
            
            @Override
            public void onFinished(String s) {
               // A null result is sent as an empty string, so ActionScript still receives a status
               // event.
               mFreContext.dispatchStatusEventAsync("status_setting" ,s==null?"":s);
               
            }
        });
    }
}
