package com.qihoo.appstore.updatelib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 更新入口
 */
public class UpdateManager
{
	/**
	 * Success is -1, not 0. Bundle.getInt returns 0 when KEY_ERROR_CODE is absent, so a result
	 * bundle with no error code counts as a failure.
	 */
	final static int ERROR_OK = -1;
	final static int ERROR_FAIL = 2;

	final static int RESULT_START = 17;
	final static int RESULT_PROGRESSING = 18;
	final static int RESULT_COMPLETE = 19;

	final static String KEY_DOWNLOAD_INFO = "DownloadInfo";
	final static String KEY_PROGRESS = "progress";
	final static String KEY_MAX = "max";

	public final static String KEY_ERROR_CODE = "error_code";
	public final static String KEY_ERROR_MSG = "error_msg";
	public final static String KEY_UPDATE_INFO = "UpdateInfo";

	public final static String KEY_EXCEPTION_CLASS_NAME = "ExceptionClassName";
	public final static String KEY_EXCEPTION_STACK_TRACE = "ExceptionStackTrace";

	final static String SDK_VERSION = "2.2";

	private static final String TAG = "UpdateManager";

	/**
	 * 开关日志输出
	 */
	private static AtomicBoolean sDebug = new AtomicBoolean(false);

	/**
	 * 是否开启的日志调试功能
	 */
	public static boolean isDebug()
	{
		return sDebug.get();
	}

	/**
	 * 开发测试的时候才开启
	 */
	public static void setDebug(boolean debug)
	{
		sDebug.set(debug);
	}

	/**
	 * Adapts a CheckUpdateListener to ResultReceiver so the service can report back through a
	 * Bundle.
	 */
	private static class CheckUpdateResultReceiver extends ResultReceiver
	{
		private CheckUpdateListener mListener;

		public CheckUpdateResultReceiver(CheckUpdateListener listener)
		{
			// A null Handler makes ResultReceiver run onReceiveResult on whichever thread calls
			// send. This is why listener callbacks may arrive off the UI thread.
			super(null);
			mListener = listener;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData)
		{
			super.onReceiveResult(resultCode, resultData);

			try
			{
				if (mListener != null)
				{
					// A missing bundle is turned into an explicit ERROR_FAIL result, so the
					// listener always gets a non-null bundle and result false.
					if (resultData == null)
					{
						resultData = new Bundle();
						resultData.putInt(KEY_ERROR_CODE, ERROR_FAIL);
					}

					int error = resultData.getInt(KEY_ERROR_CODE);
					mListener.onResult(error == ERROR_OK, resultData);
				}
			}
			catch (Exception e)
			{
				if (isDebug())
					Log.e(TAG, "onReceiveResult", e);
				mListener.onResult(false, new Bundle());
			}
		}

	}

	/**
	 * 检测更新监听接口，用于更新接口的生命和更新结果的通知。
	 * <p>
	 * 注意：该接口会在接口调用的线程中被调用，因此接口中不要进行耗时操作，不能进行UI处理，如果有需要请启动一个线程
	 * </p>
	 */
	public interface CheckUpdateListener
	{
		/**
		 * 更新结果的通知。
		 * <p>
		 * 注意：该接口会在接口调用的线程中被调用，因此接口中不要进行耗时操作，不能进行UI处理，如果有需要请启动一个线程
		 * </p>
		 * 
		 * @param result
		 *            true标识更新成功，false标识失败
		 * @param resultData
		 *            更新结果数据，如果更新成功，则数据中会有{@link #KEY_UPDATE_INFO}，用于表示更新信息
		 *            ，请参考{@link AppInfo}。如果更新失败，则有错误信息，错误信息有可能是err =
		 *            {@link #KEY_ERROR_CODE} ，或者err={@link #KEY_ERROR_MSG}，或者有异常信息
		 *            {@link #KEY_EXCEPTION_CLASS_NAME}和
		 *            {@link #KEY_EXCEPTION_STACK_TRACE}。
		 * 
		 */
		public void onResult(boolean result, Bundle resultData);
	}

	/**
	 * 检测APP是否有更新
	 * 
	 * @param context
	 *            上下文
	 */
	public static void checkUpdate(Context context)
	{
		checkUpdate(context, false, null);
	}

	/**
	 * 检测App是否有更新
	 * 
	 * @param context 上下文
	 * @param listener 检测更新结果监听，它的onResult方法将会在请求线程中执行，可能不在UI线程
	 */
	public static void checkUpdate(Context context, CheckUpdateListener listener)
	{
		checkUpdate(context, false, listener);
	}
	
	/**
	 * 检测APP是否有更新
	 * 
	 * @param context 上下文
	 * @param notification 是否以通知方式提示
	 */
	public static void checkUpdate(Context context, boolean notification)
	{
		checkUpdate(context, notification, null);
	}

	/**
	 * 检测APP是否有更新 <b>注意:</b> 会自动启动后台线程进行网络访问, 请确认权限正常.
	 * 
	 * @param context
	 *            上下文
	 * @param notification
	 *            是否以通知方式提示
	 * @param listener
	 *            检测更新结果监听器，为null时自动显示更新提示
	 */
	static void checkUpdate(Context context, boolean notification, CheckUpdateListener listener)
	{
		try
		{
			// Without a listener the result has no receiver, so the service is asked to show the
			// update prompt itself (last argument true). With a listener, the caller handles the
			// result and no prompt is shown.
			if (listener != null)
			{
				CheckUpdateResultReceiver checkUpdateResultReceiver = new CheckUpdateResultReceiver(listener);
				CheckUpdateService.checkUpdate(context, context.getPackageName(), notification, checkUpdateResultReceiver, false);
			}
			else
				CheckUpdateService.checkUpdate(context, context.getPackageName(), notification, null, true);
		}
		catch (Exception e)
		{
			if (isDebug())
				Log.e(TAG, "checkUpdate", e);
		}
	}

	/**
	 * 检测APP是否有更新 <b>注意:</b> 会自动启动后台线程进行网络访问, 请确认权限正常.
	 * <p>
	 * 注意：该接口会在接口调用的线程中被调用，因此接口中不要进行耗时操作，不能进行UI处理，如果有需要请启动一个线程
	 * </p>
	 * 
	 * @param context
	 *            上下文
	 * @param notification
	 *            是否以通知方式提示
	 * @param autoShowDialogOrNotification
	 *            是否自动显示更新对话框或通知
	 * @param packageName
	 *            指定要更新的包名称
	 * @param listener
	 *            检测更新结果监听器
	 */
	public static void checkUpdate(Context context, boolean notification, boolean autoShowDialogOrNotification, String packageName, CheckUpdateListener listener)
	{
		try
		{
			// A null listener sends a null receiver. In that case the only visible outcome is
			// whatever autoShowDialogOrNotification makes the service display.
			CheckUpdateResultReceiver checkUpdateResultReceiver = null;
			if (listener != null)
			{
				checkUpdateResultReceiver = new CheckUpdateResultReceiver(listener);
			}
			CheckUpdateService.checkUpdate(context, packageName, notification, checkUpdateResultReceiver, autoShowDialogOrNotification);
		}
		catch (Exception e)
		{
			if (isDebug())
				Log.e(TAG, "checkUpdate", e);
		}
	}

	/**
	 * 下载监听器。
	 * <p>
	 * 注意：该接口会在接口调用的线程中被调用，因此接口中<b>不要</b>进行耗时操作，不能进行UI处理，如果<b>有需要请启动一个线程</b>
	 * </p>
	 */
	public interface DownloadListener
	{
		/**
		 * 下载开始回调
		 * <p>
		 * 注意：该接口会在接口调用的线程中被调用，因此接口中<b>不要</b>进行耗时操作，不能进行UI处理，如果<b>有需要请启动一个线程</b>
		 * </p>
		 * 
		 * @param updateInfo
		 *            升级信息，或者App信息
		 */
		public void onDownloadStart(AppInfo updateInfo);

		/**
		 * 下载进度回调
		 * <p>
		 * 注意：该接口会在接口调用的线程中被调用，因此接口中<b>不要</b>进行耗时操作，不能进行UI处理，如果<b>有需要请启动一个线程</b>
		 * </p>
		 * 
		 * @param updateInfo
		 *            升级信息，或者App信息
		 * @param progress
		 *            当前下载完成的进度
		 * @param max
		 *            总共需要下载的数据大小
		 */
		public void onDownloadProgress(AppInfo updateInfo, long progress, long max);

		/**
		 * 下载完成回调
		 * <p>
		 * 注意：该接口会在接口调用的线程中被调用，因此接口中<b>不要</b>进行耗时操作，不能进行UI处理，如果<b>有需要请启动一个线程</b>
		 * </p>
		 * 
		 * @param updateInfo
		 *            升级信息
		 * @param success
		 *            true，下载成功；false，下载失败
		 * @param resultData
		 *            结果包含很多数据，可能有：{@link #KEY_ERROR_CODE} 错误标识，
		 *            {@link #KEY_ERROR_MSG} 错误消息，通用的数据为{@link #KEY_DOWNLOAD_INFO}
		 *            下载信息
		 */
		public void onDownloadCompleted(AppInfo updateInfo, boolean success, Bundle resultData);
	}

	/**
	 * Turns the service's START, PROGRESSING and COMPLETE result codes into DownloadListener
	 * calls.
	 */
	private static class DownloadResultReceiver extends ResultReceiver implements DownloadListener
	{
		private DownloadListener mListener;

		public DownloadResultReceiver(DownloadListener listener)
		{
			super(null);
			mListener = listener;
		}

		@Override
		public void onDownloadStart(AppInfo updateInfo)
		{
			if (mListener != null)
				mListener.onDownloadStart(updateInfo);
		}

		@Override
		public void onDownloadProgress(AppInfo updateInfo, long progress, long max)
		{
			if (mListener != null)
				mListener.onDownloadProgress(updateInfo, progress, max);
		}

		@Override
		public void onDownloadCompleted(AppInfo updateInfo, boolean success, Bundle resultData)
		{
			if (mListener != null)
				mListener.onDownloadCompleted(updateInfo, success, resultData);
		}

		/**
		 * resultData must be non-null here. Progress and max are read for every result code and
		 * are 0 when the keys are absent.
		 */
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData)
		{
			AppInfo updateInfo = resultData.getParcelable(KEY_UPDATE_INFO);
			long progress = resultData.getLong(KEY_PROGRESS);
			long max = resultData.getLong(KEY_MAX);

			if (resultCode == RESULT_START)
				onDownloadStart(updateInfo);
			else if (resultCode == RESULT_PROGRESSING)
				onDownloadProgress(updateInfo, progress, max);
			else if (resultCode == RESULT_COMPLETE)
			{
				// The download counts as successful only when the error code equals ERROR_OK. A
				// missing code reads as 0 and is reported as failure.
				int errorCode = resultData.getInt(KEY_ERROR_CODE);
				onDownloadCompleted(updateInfo, errorCode == ERROR_OK, resultData);
			}
			else
			{
				if (isDebug())
					Log.e(TAG, "Unkown request code:" + resultCode);
			}
		}
	}

	/**
	 * 下载更新APP，直接在后台下载，并可配置是否安装，和显示通知
	 * <p>
	 * <b>注意：需要发布者托管下载地址</b>
	 * </p>
	 * 
	 * @param context
	 *            上下文
	 * @param updateInfo
	 *            {@link #checkUpdate(Context, boolean, UpdateManager.CheckUpdateListener)}
	 *            回调返回的{@link #KEY_UPDATE_INFO}对应的值
	 * @return true 请求的更新APP信息合法，已经启动下载APP；false 请求的更新APP信息不合法
	 */
	public static boolean doUpdate(Context context, AppInfo updateInfo)
	{
		return doUpdate(context, updateInfo, true, true, null);
	}

	/**
	 * 下载更新APP，直接在后台下载，并可配置是否安装，和显示通知
	 * <p>
	 * <b>注意：需要发布者托管下载地址</b>
	 * </p>
	 * 
	 * @param context
	 *            上下文
	 * @param updateInfo
	 *            {@link #checkUpdate(Context, boolean, UpdateManager.CheckUpdateListener)}
	 *            回调返回的{@link #KEY_UPDATE_INFO}对应的值
	 * @param autoInstall
	 *            下载完成后，是否自动安装
	 * @param showNotification
	 *            下载时，是否通知栏显示下载进度
	 * @param listener
	 *            下载监听器，此接口回调在接口功能所在的线程<b>不是UI线程</b>
	 * @return true 请求的更新APP信息合法，已经启动下载APP；false 请求的更新APP信息不合法
	 */
	public static boolean doUpdate(Context context, AppInfo updateInfo, boolean autoInstall, boolean showNotification, DownloadListener listener)
	{
		try
		{
			// An update that is not a new version is rejected before any download starts. A null
			// updateInfo throws here and is turned into false by the catch.
			if (!updateInfo.isNewVersion)
				return false;

			DownloadResultReceiver listenerResult = null;
			if (listener != null)
				listenerResult = new DownloadResultReceiver(listener);

			DownloadInfo info = new DownloadInfo(context, updateInfo);
			info.autoInstall = autoInstall;
			info.showNotification = showNotification;
			CheckUpdateService.startDownload(context.getApplicationContext(), info, listenerResult);
		}
		catch (Exception e)
		{
			if (isDebug())
				Log.w(TAG, "doDirectDownload fail ", e);
			return false;
		}

		// True only means the download request was handed to CheckUpdateService. The outcome
		// arrives later through the listener, if one was given.
		return true;
	}

	/**
	 * 下载更新APP。在本地存在或者安装助手以上的版本时进行后台补丁升级。
	 * <p>
	 * <b>注意：需要是助手的升级文件地址</b>
	 * </p>
	 * 
	 * @param context
	 *            上下文
	 * @param updateInfo
	 *            {@link #checkUpdate(Context, boolean, UpdateManager.CheckUpdateListener)}
	 *            回调返回的{@link #KEY_UPDATE_INFO}对应的值
	 * @return true 请求的更新APP信息合法，已经启动下载APP；false 请求的更新APP信息不合法
	 */
	public static boolean doPatchUpdate(Context context, AppInfo updateInfo)
	{
		return doPatchUpdate(context, updateInfo, true, true, null);
	}

	/**
	 * 下载更新APP。
	 * <p>
	 * <b>注意：需要是助手的升级文件地址</b>
	 * </p>
	 * 
	 * @param context
	 *            上下文
	 * @param updateInfo
	 *            {@link #checkUpdate(Context, boolean, UpdateManager.CheckUpdateListener)}
	 *            回调返回的{@link #KEY_UPDATE_INFO}对应的值
	 * @param autoInstall
	 *            下载完成后，是否自动安装
	 * @param showNotification
	 *            下载时，是否通知栏显示下载进度
	 * @param listener
	 *            下载监听器，此接口回调在接口功能所在的线程<b>不是UI线程</b>
	 * @return true 请求的更新APP信息合法，已经启动下载APP；false 请求的更新APP信息不合法
	 */
	public static boolean doPatchUpdate(Context context, AppInfo updateInfo, boolean autoInstall, boolean showNotification, DownloadListener listener)
	{
		try
		{
			if (!updateInfo.isNewVersion)
				return false;

			Context appContext = context.getApplicationContext();
			// When that package is installed, the update is handed to it and true is returned at
			// once. The listener, autoInstall and showNotification are not used on this path.
			if (Utils.isPackageInstalled(appContext, "com.qihoo.appstore"))
			{
				Utils.startAppStoreToUpdate(appContext, updateInfo, updateInfo.packageName, true);
				return true;
			}
			else if (!TextUtils.isEmpty(updateInfo.appStoreDownloadUrl))
			{
				DownloadResultReceiver listenerResult = null;
				if (listener != null)
					listenerResult = new DownloadResultReceiver(listener);

				DownloadInfo info = DownloadInfo.createAppStoreDownloadInfo(appContext, updateInfo);
				// Automatic install is always off here. The caller's autoInstall flag controls
				// autoInstallAndOpen instead.
				info.autoInstall = false;
				info.autoInstallAndOpen = autoInstall;
				info.showNotification = showNotification;
				CheckUpdateService.startDownload(context, info, listenerResult);

				return true;
			}
			else
			{
				if (isDebug())
					Log.e(TAG, "服务器没有返回助手下载地址，需要后台配置");
			}
		}
		catch (Exception e)
		{
			if (isDebug())
				Log.w(TAG, "doPatchDownload fail ", e);
			return false;
		}

		return false;
	}
	
	/**
	 * 是否安装了手机助手
	 */
	public static boolean isAppStoreInstalled(Context context) {
		try {
			final PackageManager pm = context.getPackageManager();
			if (pm.getApplicationInfo("com.qihoo.appstore", 0) != null)
				return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}
	
	/**
	 * 调用手机助手更新APP
	 */
	public static int startAppStoreToUpdate(Context context, String packageName, boolean autoDownload) {
		// Returns -1 without calling Utils for a null context or an empty package name. Otherwise
		// it passes a null AppInfo, so only the package name identifies the app.
		if (context == null)
			return -1;
		if (TextUtils.isEmpty(packageName))
			return -1;
		
		return Utils.startAppStoreToUpdate(context, null, packageName, autoDownload);
	}
}
