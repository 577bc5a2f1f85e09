/*
 * Runs a quit request from an AIR native extension call. call reads a single orientation flag, and
 * doSdkQuit sends it with function_code 9 in an Intent for ContainerActivity through
 * Matrix.invokeActivity. mQuitCallback then reports the result to ActionScript as a "status_quit"
 * status event, turning a null result into an empty string.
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

public class SdkQuitFunction implements FREFunction
{

    private static final String TAG = "SdkQuitFunction";

    private FREContext mFreContext;
   
    private  Activity activity;
    
    /**
     * Created once per instance and reused by every request. It reads mFreContext when it fires,
     * so it reports to the context stored by the most recent call.
     */
    private  IDispatcherCallback mQuitCallback = new IDispatcherCallback()
    {

        @Override
        public void onFinished(String data)
        {
            mFreContext.dispatchStatusEventAsync("status_quit" ,data==null?"":data);
            
        }
    };
    
    @Override
    public FREObject call(FREContext freContext, FREObject[] args)
    {
        mFreContext = freContext;
        activity = mFreContext.getActivity();
        boolean screenOrientation = false;
        // A missing or unreadable argument is logged and leaves the flag false (portrait), and the
        // quit request is still made.
        try
        {
            screenOrientation = args[0].getAsBool();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        doSdkQuit(screenOrientation);
        return null;
    }

    /**
     * 退出游戏
     */
    protected void doSdkQuit(boolean screenOrientation)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", screenOrientation);
        bundle.putInt("function_code",
                9);

        Intent it = new Intent(activity, ContainerActivity.class);
        it.putExtras(bundle);

        Matrix.invokeActivity(activity, it, mQuitCallback);
    }

}
