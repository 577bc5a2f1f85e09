/*
 * Makes HTTP GET calls, each through a new AndroidHttpClient that is closed in a finally block.
 * Every call builds the client with getHttpClient and prepares the request with setHttpHeader
 * (system proxy plus a gzip request header) before executing it. One variant returns a redirect
 * target. Others return the body as a string or as a ResponseHandler result. The file variant
 * streams the body into a file, resuming from what is already there and reporting progress through
 * ProgressListener.
 */
package com.qihoo.appstore.updatelib;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class HttpHelper {

	/**
	 * Gets (curr, total) pairs. In the file download it first gets (0, 100), then byte counts, and
	 * last (100, 100) whether the download succeeded or failed.
	 */
	interface ProgressListener {
		void onProgressChanged(long curr, long total);
	}

	/**
	 * 为request配置合适的代理服务器并保证使用压缩传输数据
	 */
	private static void setHttpHeader(Context context, HttpUriRequest request, String url) {
		// 配置代理服务器
		setProxyIfNecessary(context, request, url);
		// 保证使用压缩传输数据
		AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
	}

	/**
	 * 获取重定向到的url地址
	 */
	static String getRealUrl(Context context, String url) throws IOException, TimeoutException {
		// Declared outside the try so the finally block can skip close when getHttpClient throws.
		AndroidHttpClient client = null;
		try {
			client = getHttpClient(context);
			HttpParams params = client.getParams();
			// Turns redirects off for this client, overriding the true that getHttpClient sets, so
			// a 302 comes back unfollowed and its target can be read.
			HttpClientParams.setRedirecting(params, false);

			HttpUriRequest request = new HttpGet(url);
			setHttpHeader(context, request, url);

			HttpResponse response = client.execute(request);
			//检查是否重定位
			int statusCode = response.getStatusLine().getStatusCode();
			// Only 302 counts as a redirect; any other status, such as 200 or 404, returns the
			// input url unchanged.
			if (HttpStatus.SC_MOVED_TEMPORARILY != statusCode) {
				return url;
			}

			Header header = response.getFirstHeader("location");
			// A 302 without a location header also falls back to the input url.
			if (header != null) {
				return header.getValue();
			}

			return url;
		} finally {
			// Errors from close are swallowed so they cannot replace the returned value or an
			// exception already in flight.
			try {
				if (client != null) {
					client.close();
				}
			} catch (Throwable exception) {
				//忽略该异常
			}
		}
	}

	/**
	 * 通过GET请求，返回字符串形式的服务器响应数据
	 */
	public static String get(Context context, String url) throws ClientProtocolException, IOException {
		AndroidHttpClient client = getHttpClient(context);
		try {
			// 生成请求
			HttpUriRequest request = new HttpGet(url);
			// 设置请求参数
			setHttpHeader(context, request, url);

			HttpResponse response = client.execute(request);
			//检查响应结果
			int statusCode = response.getStatusLine().getStatusCode();
			// Only 200 is accepted; 206, 304 or any error status throws.
			if (HttpStatus.SC_OK != statusCode) {
				throw new ClientProtocolException("The status code of http is not SC_OK(200):" + statusCode + ",\r\n\turl=" + url);
			} 
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				throw new ClientProtocolException("No content be send");
			}			
			// ISO-8859-1 maps each byte to one char, so the caller can get the raw bytes back with
			// getBytes("ISO-8859-1") and decode them another way.
			return EntityUtils.toString(response.getEntity(), "ISO-8859-1");
		} finally {
			try {
				client.close();
			} catch (Throwable exception) {
				//忽略该异常
			}
		}
	}

	/**
	 * 通过GET请求，从服务器获取数据到指定文件中。
	 * 可支持断点续传。
	 * @param context Context
	 * @param url 资源地址
	 * @param dstfile 指定文件
	 */
	public static String get(Context context, String url, File dstfile, HttpHelper.ProgressListener listener) throws ClientProtocolException, IOException {
		AndroidHttpClient client = getHttpClient(context);
		try {
			if (listener != null) {
				listener.onProgressChanged(0, 100);
			}
			// 生成请求
			HttpGet request = new HttpGet(url);
			// 设置请求参数
			setHttpHeader(context, request, url);
			//设置断点续传
			if (dstfile.exists() && dstfile.isFile() && dstfile.length() > 0) {
				// Resumes a partial file: with 1048576 bytes on disk the header is
				// "bytes=1048576-".
				request.addHeader("RANGE", "bytes=" + dstfile.length() + "-");
			}
			// 获取请求响应
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			//针对416尝试重新下载一次。
			if (HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE == statusCode) {
				dstfile.delete();
				request.removeHeaders("RANGE");
				//重新发起请求
				response = client.execute(request);
				statusCode = response.getStatusLine().getStatusCode();
			}
			//检查响应状态
			if (HttpStatus.SC_OK != statusCode && HttpStatus.SC_PARTIAL_CONTENT != statusCode) {
				throw new ClientProtocolException("The status code of http is not SC_OK(200) or PARTIAL_CONTENT(206):" + statusCode + ",\r\n\turl=" + url);
			}
			// A 200 carries the whole resource, so old bytes must go; otherwise the append below
			// would leave the old prefix in front of a full copy.
			if (HttpStatus.SC_OK == statusCode) {//如果是全部重新下载则删除原文件
				dstfile.delete();
			}
			//Content-Type检查
			boolean isText = false;
			HttpEntity entity = null;
			// Text is flagged if any Content-Type value contains "text", e.g. "text/html;
			// charset=utf-8".
			Header[] headers = response.getHeaders("Content-Type");
			for (Header header : headers) {
				if (header.getValue().indexOf("text") >= 0) {
					isText = true;
					break;
				}
			}
			entity = response.getEntity();
			if (entity == null) {
				throw new ClientProtocolException("No content be send");
			}			
			// 输入流
			BufferedInputStream in = null;
			// 输出流
			BufferedOutputStream out = null;
			try {
				// 获取返回数据中的长度
				long hasRead = 0;
				// After a 200 the file was deleted, so hasRead starts at 0; after a 206 it starts
				// at the bytes already on disk.
				if (dstfile.exists()) {//追加写入文件
					hasRead = dstfile.length();
				}
				// Total is existing bytes plus the remaining entity length: 1000 on disk and 4000
				// to come gives 5000.
				long totalLength = hasRead + getContentLength(response);
				if (listener != null) {
					listener.onProgressChanged(hasRead, totalLength);
				}
				// Opened in append mode so the bytes of a 206 continue after the existing ones.
				out = new BufferedOutputStream(new FileOutputStream(dstfile, true));
				// 获取返回数据
				in = new BufferedInputStream(AndroidHttpClient.getUngzippedContent(response.getEntity()));
				byte[] buffer = new byte[8192];
				int len = 0;
				// Each chunk of up to 8192 bytes is written and then reported, so the listener is
				// called once per read.
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					hasRead += len;
					if (listener != null) {
						listener.onProgressChanged(hasRead, totalLength);
					}
				}
				out.flush();				
				// A text response is rejected only when the whole file, resumed bytes included, is
				// under 5 * 1024 = 5120 bytes. A 300-byte HTML page throws; a 6000-byte one
				// returns its path.
				if (isText) {
					//检查返回是不是一个apk文件，如果下载列表为空，服务器可能会返回一个异常信息
					if (dstfile.length() < 5 * 1024) {
						throw new ClientProtocolException("服务器返回的不是一个apk文件");
					}
				}
				return dstfile.getPath();
			} finally {
				// Each stream is closed in its own try, so a failure on the input still lets the
				// output close.
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						// 忽略异常
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						// 忽略异常
					}
				}
			}
		} finally {
			try {
				client.close();
			} catch (Throwable exception) {
				//忽略异常
			}
			// Sent from the outer finally, so the listener gets (100, 100) on success and on any
			// exception.
			if (listener != null) {
				listener.onProgressChanged(100, 100);
			}
		}
	}

	/**
	 * 通过GET请求，返回指定类型的服务器响应数据
	 */
	public static <T> T get(Context context, String url, ResponseHandler<? extends T> responseHandler) throws ClientProtocolException, IOException {
		AndroidHttpClient client = getHttpClient(context);
		try {
			// 生成请求
			HttpUriRequest request = new HttpGet(url);
			// 设置请求参数
			setHttpHeader(context, request, url);
			// The handler reads the response inside execute. Unlike the other variants, an error
			// from close here reaches the caller.
			return client.execute(request, responseHandler);
		} finally {
			client.close();
		}
	}

	/**
	 * 通过HttpResponse获取返回数据的长度
	 */
	private static long getContentLength(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			// -1 when there is no entity; an entity of unknown length also reports a negative
			// value, per the HttpEntity contract.
			return -1;
		}
		return entity.getContentLength();
	}

	/**
	 * 获取HttpClient
	 */
	private static AndroidHttpClient getHttpClient(Context context) {
		// The user agent comes from the "http.agent" system property. Redirects are turned on for
		// every client; getRealUrl is the one caller that turns them off.
		String userAgent = System.getProperty("http.agent");
		AndroidHttpClient client = AndroidHttpClient.newInstance(userAgent, context);
		HttpParams params = client.getParams();
		HttpClientParams.setRedirecting(params, true);
		return client;
	}

	/**
	 * 配置合适的代理服务器给连接
	 */
	private static void setProxyIfNecessary(Context context, HttpUriRequest request, String url) {
		HttpHost proxyHost = getProxy(context, url);
		// When no system proxy is configured, getProxy returns null and that null is passed on as
		// is.
		ConnRouteParams.setDefaultProxy(request.getParams(), proxyHost);		
	}

	/**
	 * 获取代理服务器
	 */
	private static HttpHost getProxy(Context context, String url) {
		HttpHost proxy = null;
		String hostName = android.net.Proxy.getDefaultHost();
		int port = android.net.Proxy.getDefaultPort();		
		// A proxy is built only when the host is non-empty and the port is positive; its scheme is
		// always "http".
		if (!TextUtils.isEmpty(hostName) && port > 0) {
			proxy = new HttpHost(hostName, port, "http");
		}	
		return proxy;
	}

}
