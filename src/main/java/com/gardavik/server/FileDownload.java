/*
 * Downloads one URL into a local directory on its own thread and reports through the callback. The
 * saved file is named after the text following the URL's last slash. run sends a GET with a
 * 5-second connect timeout. On HTTP 200 it streams the body to disk in 1024-byte chunks, calling
 * onProgress once before the first chunk and after every chunk, then calls onSuccess(null). A
 * non-200 status or any exception calls onFailure instead.
 */
package com.gardavik.server;

import com.gardavik.api.BaseApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownload extends Thread {

	private String mUrl;
	private String mPath;
	private BaseApi.OperateFileCallback mCallback;
	
	public FileDownload(String url, String path, BaseApi.OperateFileCallback callback) {
		mUrl = url;
		mPath = path;
		mCallback = callback;
	}	
	
	public void run() {
		String filename = mUrl.substring(mUrl.lastIndexOf("/")+1);
		int downloadSize = 0;
		int fileSize = 0;		
		try {
			URL url = new URL(mUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		    conn.setConnectTimeout(5000);
		    conn.setRequestMethod("GET");
		    conn.setDoInput(true);
		    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
		    	File file = new File(mPath);
		    	if (!file.exists()) {
		    		// mkdir creates only the last directory level. If it cannot, opening the
		    		// output stream below throws, and the catch reports failure.
		    		file.mkdir();
		    	}
		    	File saveFile = new File(mPath, filename);
		    	InputStream is = conn.getInputStream();
		    	// This is -1 when the server sends no length, so totals passed to onProgress can
		    	// be -1.
		    	fileSize = conn.getContentLength();
	    	    Log.d("Download", "filesize="+fileSize);
	    	    mCallback.onProgress(downloadSize, fileSize);
		    	// Both streams are closed, also when a read or write fails; closing the input releases the connection.
		    	try (is; FileOutputStream fos = new FileOutputStream(saveFile)) {
		    		byte[] buffer = new byte[1024];
		    		int len = 0;
		    		while ((len = is.read(buffer)) != -1) {
		    			fos.write(buffer, 0, len);
		    			downloadSize += len;
		    			mCallback.onProgress(downloadSize, fileSize);
		    		}
		    	}
                // Runs only after the try-with-resources has closed both streams.
                mCallback.onSuccess(null);
		    } else {
		    	mCallback.onFailure("下载失败");
		    }
		} catch (Exception e) {
			mCallback.onFailure("下载失败");	
		}	    		
	}
	
	public static void Download(String url, String path, BaseApi.OperateFileCallback callback) {
		(new FileDownload(url, path, callback)).start();
	}				

}
