/*
 * Builds a new Apache HttpClient on each call, with fixed timeouts and its own pooling connection
 * manager over the default http and https schemes. Any failure while building is rethrown as
 * BusinessRuntimeException with a fixed message.
 */
package com.bratevex.xmds.android.utils;

import android.content.Context;

import com.bratevex.xmds.android.exception.bnexception.BusinessRuntimeException;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpClient 工具类。
 * 每次调用返回一个新的客户端，其连接池可供多个线程同时使用；
 * 不自动解压响应，调用方用 UnGzip 自行解压。
 */
public class HttpClientUtil {

	//连接超时
	private static final int CONNECTION_TIMEOUT = 15 * 1000;
	//读取超时
	private static final int SO_TIMEOUT = 30 * 1000;

	/**
	 * 获取HttpClient（支持http与https）
	 * @param ctx 可以为null
	 */
	public static HttpClient getSafeHttpClient(Context ctx) throws BusinessRuntimeException {
		try {
			HttpParams params = new BasicHttpParams();
			// Values are in milliseconds: 15 s to connect, and 30 s of read silence before a
			// timeout.
			HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
			SchemeRegistry registry = SchemeRegistryFactory.createDefault();
			PoolingClientConnectionManager manager = new PoolingClientConnectionManager(registry);
			// Allows up to 20 pooled connections in all and 10 per route, so an eleventh
			// concurrent request to one host waits for a free connection.
			manager.setMaxTotal(20);
			manager.setDefaultMaxPerRoute(10);
			return new DefaultHttpClient(manager, params);
		} catch (Exception e) {
			throw new BusinessRuntimeException("网络连接初始化失败");
		}
	}
}
