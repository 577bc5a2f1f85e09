/*
 * Builds a DefaultHttpClient with 20-second connect and read timeouts and an optional User-Agent.
 * Two static helpers work as a pair: one asks the server for gzip, and the other unwraps the
 * response body when its Content-Encoding says gzip.
 */
package com.qihoo.appstore.updatelib;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HttpHelper的HttpClient：设置User-Agent和超时，可请求压缩传输数据
 */
class AndroidHttpClient extends DefaultHttpClient {

	/**
	 * Milliseconds, used for both the connection timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 20 * 1000;

	private AndroidHttpClient(HttpParams params) {
		super(params);
	}

	static AndroidHttpClient newInstance(String userAgent, Context context) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		// A null userAgent leaves the library's default User-Agent in place.
		if (userAgent != null) {
			HttpProtocolParams.setUserAgent(params, userAgent);
		}
		return new AndroidHttpClient(params);
	}

	/**
	 * 请求服务器使用gzip压缩传输数据
	 */
	static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}

	/**
	 * 返回解压后的数据流
	 */
	static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream in = entity.getContent();
		Header encoding = entity.getContentEncoding();
		// Any Content-Encoding value containing "gzip" is unwrapped. Without that header, or when
		// the entity has no content stream, the raw stream is returned unchanged, so the result
		// can be null.
		if (in != null && encoding != null && encoding.getValue().contains("gzip")) {
			in = new GZIPInputStream(in);
		}
		return in;
	}
}
