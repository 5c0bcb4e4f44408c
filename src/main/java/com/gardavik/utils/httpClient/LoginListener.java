/*
 * Callback that receives the raw response body after a successful login.
 */
package com.gardavik.utils.httpClient;

public interface LoginListener {
	public void onLogin(String content);
}
