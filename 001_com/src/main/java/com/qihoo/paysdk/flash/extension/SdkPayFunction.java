/*
 * Starts an in-app purchase from an AIR native extension call. call expects fifteen arguments in a
 * fixed order: two booleans, then thirteen strings, with the access token and user id at indexes 2
 * and 3. If either of those is null or empty, call shows a "请先登录" toast and returns. Otherwise
 * doSdkPay copies the values into a Bundle, puts function_code 2 and login_bg_transparent on an
 * Intent for ContainerActivity, and passes it to Matrix.invokeActivity. The callback forwards the
 * result to ActionScript as a "status_pay" status event. Any exception during this is printed and
 * swallowed, and call returns null in every case.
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

public class SdkPayFunction implements FREFunction
{

    private static final String TAG = "SdkPayFunction";
   
    private FREContext mFreContext;
    
    private Activity activity;
    
    @Override
    public FREObject call(FREContext freContext, FREObject[] args)
    {
        mFreContext = freContext;
        activity = mFreContext.getActivity();
        
        try
        {
            // The short-circuit order checks args for null before indexing it. A shorter array
            // throws when indexed and ends in the catch block, with no toast.
            if (args == null || args[2] == null || args[3] == null)
            {
                Toast.makeText(activity, "请先登录", Toast.LENGTH_LONG).show();
                return null;
            }
            
            String accessToken = args[2].getAsString();
            String qihooUserId = args[3].getAsString();
            // TextUtils.isEmpty treats null and "" alike, so an empty token blocks payment the
            // same way a missing one does.
            if(TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(qihooUserId))
            {
                Toast.makeText(activity, "请先登录", Toast.LENGTH_LONG).show();
                return null;
            }
            
            // Argument positions map one to one onto doSdkPay's parameters: index 4 is amount, 5
            // is rate, and so on up to 14 for appExt2. amount and rate are passed on as strings
            // without being parsed here.
            doSdkPay(
                    args[0].getAsBool(),
                    args[1].getAsBool(),
                    accessToken,
                    qihooUserId,
                    args[4].getAsString(),
                    args[5].getAsString(),
                    args[6].getAsString(),
                    args[7].getAsString(),
                    args[8].getAsString(),
                    args[9].getAsString(),
                    args[10].getAsString(),
                    args[11].getAsString(),
                    args[12].getAsString(),
                    args[13].getAsString(),
                    args[14].getAsString()
                    );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * 在应用内弹出游戏内购买界面
     * @param screenOrientation 是否横屏显示为true，竖屏显示为false
     * @param transparent 设置登录界面背景是否透明或虚化
     * @param accessToken 用户身份标识
     * @param qihooUserId 用户Id
     * @param amount 商品价格
     * @param rate 兑换比率
     * @param productName 商品名称
     * @param productId 商品Id
     * @param notifyUri 通知地址
     * @param appName 应用名称
     * @param appUserName 应用内用户名
     * @param appUserId 应用内用户Id
     * @param appOrderId 应用订单号
     * @param appExt1 扩展参数1
     * @param appExt2 扩展参数2
     */
    protected void doSdkPay(boolean screenOrientation,
            boolean transparent, String accessToken, String qihooUserId,
            String amount, String rate, String productName, String productId, 
            String notifyUri, String appName,
            String appUserName, String appUserId,
            String appOrderId, String appExt1, String appExt2)
    {

        // function_code and login_bg_transparent are set on the Intent directly. The other values
        // go into the Bundle that putExtras merges in below, so all of them end up as extras of
        // the same Intent.
        final Intent it = new Intent(activity, ContainerActivity.class);
        it.putExtra("function_code", 2);
        it.putExtra("login_bg_transparent", transparent);
        
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", screenOrientation);
        bundle.putString("access_token", accessToken);
        bundle.putString("qihoo_user_id", qihooUserId);
        bundle.putString("amount", amount);
        bundle.putString("rate", rate);
        bundle.putString("product_name", productName);
        bundle.putString("product_id", productId);
        bundle.putString("notify_uri", notifyUri);
        bundle.putString("app_name", appName);
        bundle.putString("app_user_name",
                appUserName);
        bundle.putString("app_user_id",
                appUserId);
        bundle.putString("app_order_id",
                appOrderId);
        bundle.putString("app_ext_1",
                appExt1);
        bundle.putString("app_ext_2",
                appExt2);
        
        it.putExtras(bundle);

        Matrix.invokeActivity(activity, it, new IDispatcherCallback()
        {

            @Override
            public void onFinished(String data)
            {
                // The result is reported as "status_pay", and a null result becomes an empty
                // string.
                mFreContext.dispatchStatusEventAsync("status_pay" ,data==null?"":data);
                
            }
        });
    }

}
