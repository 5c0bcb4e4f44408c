/*
 * Extends DefaultHttpClient with a retry handler that decides, for each failed request, whether
 * the library resends it. A request whose cookie-origin path ends with one of three action names
 * is never retried. Socket, connect-timeout, read-timeout and no-response errors are retried while
 * the count is at most 3. Every other IOException is returned to the caller.
 */
package com.gardavik.utils.httpClient;

import com.gardavik.server.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class RetryHttpClient  extends DefaultHttpClient{

	private static String TAG = "RetryHttpClient";
	
	public RetryHttpClient(ClientConnectionManager conman, HttpParams params) {
		super(conman, params);
	}

	@Override
	public HttpRequestRetryHandler createHttpRequestRetryHandler() {
		return new HttpRequestRetryHandler(){
			public boolean retryRequest(IOException exception, int count,
					HttpContext context) {
				// The cookie origin comes from the request context. When it is absent, the path
				// checks are skipped and only the exception type decides.
				CookieOrigin cookie = (CookieOrigin) context
						.getAttribute(ClientContext.COOKIE_ORIGIN);
				// Login, SMS and upload requests are never retried
				if (cookie!=null&&cookie.getPath().endsWith("LoginActionForAndroid")||
						cookie!=null&&cookie.getPath().endsWith("sendSMS.do")) {
					return false;
				}
				if (cookie!=null&&cookie.getPath().endsWith("UploadAction")) {
					return false;
				}
				if(exception instanceof SocketException || exception instanceof ConnectTimeoutException 
						|| exception instanceof SocketTimeoutException || exception instanceof NoHttpResponseException){ 
					Log.d(TAG, exception.getClass().getName() + " exception get, retried " + count); 
					// The count starts at 1 for the first failure, so counts 1 to 3 retry and
					// count 4 stops, giving at most three resends.
					if(count> 3 )return false; 
					return true; 
				}else{ 
					// Other IOExceptions, such as an unknown-host error, are not retried.
					Log.d(TAG, exception.getClass().getName() + " get, check to make sure whether this one need retry");
					return false; 
				} 
			  } 
		};
	}

}
