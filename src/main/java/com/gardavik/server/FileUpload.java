/*
 * Uploads one local file on a worker thread through an auto-login HTTP client and reports through
 * the callback. run picks the path from uploadType. Images and voice go out as a raw octet-stream
 * POST to UploadDataAction under a random name that keeps the original suffix. Video goes out as a
 * multipart POST to UploadAction with its metadata in the query string; before each attempt it
 * asks the server to delete a same-named file, and it retries on I/O errors and non-200 replies.
 * BlockStreamBody streams the file and forwards byte counts to onProgress. The constructors call
 * init, which derives fileName and the base URL used later.
 */
package com.gardavik.server;

import android.os.Build;

import com.gardavik.api.BaseApi;
import com.gardavik.api.ConfigureHelper;
import com.gardavik.org.apache.http.entity.mime.MultipartEntity;
import com.gardavik.org.apache.http.entity.mime.content.AbstractContentBody;
import com.gardavik.utils.httpClient.AutoLoginHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

// 单个上传文件。
public class FileUpload extends Thread {
	
	private static final String TAG = "FileUpaod";
	
	/**
	 * This is the total number of attempts, not the number of extra retries.
	 */
	private static final int RETRY_TIMES = 5;
	/**
	 * Pause used only after a non-200 video reply, before the next attempt.
	 */
	private static final int RETRY_INTERVAL = 1000;		//初始重试间隔时间，毫秒
	/**
	 * Base delay after an I/O error. It grows by 10 s each time, giving sleeps of 5, 15, 25 and 35
	 * s before the fifth failure ends the upload.
	 */
	private static final int RETRY_INTERVAL5 = 5*1000;	//初始重试间隔时间5S，毫秒

	/**
	 * Multipart body that sends the file from byte uploadedSize to the end. It advances
	 * uploadedSize as it writes, so a second writeTo on the same instance sends nothing; that is
	 * why each attempt builds a new one.
	 */
	class BlockStreamBody extends AbstractContentBody {
	
		private static final int BUFSIZE = 1024;
	
		private File localFile;
		private String remoteName;
		private long fileSize;
		private long uploadedSize;
	
		private BlockStreamBody( final String mimeType ) {
			super( mimeType );
		}
		
		public BlockStreamBody( final String name, long offset, File file) {
			this( "application/octet-stream" );
			localFile = file;
			// The length is taken once here, so bytes appended to the file later are not counted
			// in the content length.
			fileSize = localFile.length();
			uploadedSize = offset;
			remoteName = name;
		}
		
		public String getCharset() {
			return null;
		}
	
		/**
		 * Remaining bytes. For example, a 1000-byte file with offset 200 reports 800.
		 */
		public long getContentLength() {
			return fileSize - uploadedSize;
		}
	
		public String getFilename() {
			return remoteName;
		}
	
		public String getTransferEncoding() {
			return "binary";
		}
	
		public void writeTo( final OutputStream out ) throws IOException {
	        if (uploadedSize >= fileSize) {
	        	Log.d(TAG, "all uploaded");
	        	return;
	        }
	        // 打开一个随机访问文件流，按只读方式
	        RandomAccessFile localFile = new RandomAccessFile(this.localFile, "r");
	        // 定位文件指针到uploadedSize位置
	        if (uploadedSize > 0) {
	        	localFile.seek(uploadedSize);
	        }
	        int n = 0;
	        byte[] b = new byte[BUFSIZE];
	        try {
	            while ((n = localFile.read(b)) != -1) {
	                out.write(b, 0, n);
	                uploadedSize += n;
	                // The casts wrap to negative numbers for files over Integer.MAX_VALUE bytes.
	                onProgress(this.localFile, (int) uploadedSize, (int) fileSize);
	            }
	        } finally {
	            localFile.close();
	        }
		}
	}
	
	//服务器url
	private String UploadURL;
	
	/**
	 * Type codes compared by run. Any other value makes run do nothing and call no callback.
	 */
	public static int UPLOAD_IMAGE = 0; 
	public static int UPLOAD_VIDEO = 1; 
    public static int UPLOAD_VOICE = 2; 
    
	//待上传的文件的本地全路径名
	private String localPath;
	
	private String title;
	private int uploadType;
	private String fileName;
	private BaseApi.OperateFileCallback mCallback;
	
	private AutoLoginHttpClient mAutoLoginHttpClient;
	
	public FileUpload(int type/*上传类型*/, String path/*文件全路径*/, String title/*文件标题名*/, BaseApi.OperateFileCallback callback) {
		uploadType = type;
		this.title = title;
		localPath = path;
		mCallback = callback;
		fileName = "";
		mAutoLoginHttpClient = AutoLoginHttpClient.getInstance();
		init();
	}
	
	/**
	 * A null client falls back to the shared instance, as in the other constructor.
	 */
	public FileUpload(AutoLoginHttpClient autoLoginHttpClient, int type/*上传类型*/, String path/*文件全路径*/, String title/*文件标题名*/, BaseApi.OperateFileCallback callback) {
		uploadType = type;
		this.title = title;
		localPath = path;
		mCallback = callback;
		fileName = "";
		if(autoLoginHttpClient != null){
			mAutoLoginHttpClient = autoLoginHttpClient;
		}else{
			mAutoLoginHttpClient = AutoLoginHttpClient.getInstance();
		}

		init();
	}	
	
	/**
	 * For example, "/a/b.jpg" gives ".jpg" and a path with no dot is returned whole. A dot only in
	 * a directory name, as in "/x.d/file", gives ".d/file".
	 */
	private String suffixOfFile(String path) {
		int index = path.lastIndexOf(".");
		String suf;
		if (index >= 0) {
			suf = path.substring(index);
		}
		else {
			suf = path;
		}
		return suf;
	}
	
	/**
	 * Must run before run(): it sets fileName and UploadURL. UploadURL ends with "FileType=" so
	 * the type can be appended later.
	 */
	private void init() {
		// 取得文件名。
		int index = localPath.lastIndexOf("/");
		// 取得最后一个"/"后的部分，即为文件名。
		if (index >= 0) {
			fileName = localPath.substring(index + 1);
		}
		else {
			fileName = localPath;
		}
		
		UploadURL = ConfigureHelper.getObjectValue(ConfigureHelper.BASEURL) +
		"UploadDataAction?FileType=";
	}
	
	private void uploadVideo() {
		File file = null;
		long fileSize = 0;
		file = new File(localPath);
		// 文件不存在，退出。
		if (!(file.exists() && file.isFile())) {
			mCallback.onFailure("file not exist");
			return;
		}
		// 取得文件长度。
		fileSize = file.length();
		
		// 生成访问url，参数用urlencode编码。
		String urlString = ConfigureHelper.getObjectValue(ConfigureHelper.BASEURL) + 
				"UploadAction?title=" + 
				URLEncoder.encode(title) + "&filesize=" +
				URLEncoder.encode(fileSize + "") + "&model=" +
				URLEncoder.encode(Build.MODEL) + "&shareMode=" + 
				URLEncoder.encode("2") + "&description=" +
				URLEncoder.encode("No") + "&longitude=" +
				URLEncoder.encode("1") + "&latitude=" +
				URLEncoder.encode("1");

		// The reply is parsed as JSON below, so this flag is needed.
		urlString += "&jsonFlag=true";
		HttpPost post = null;
		HttpResponse result = null;
		int retry = RETRY_TIMES;
		int retry_time = 0; 
		// Each pass builds a fresh request and body. Every exit path calls onFailure or onSuccess
		// exactly once.
		while (retry > 0) {
			// The server-side file is cleared first so each attempt starts again from offset 0;
			// the result is not checked.
			removeUploadedFile(fileName);
			post = new HttpPost(urlString);
			MultipartEntity me = new MultipartEntity();
			me.addPart(fileName, new BlockStreamBody(fileName, 0, file));
			post.setEntity(me);
			try {
				// ClientProtocolException is a subclass of IOException, so it must be caught
				// first. Protocol errors are not retried.
				result = mAutoLoginHttpClient.execute(post);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mCallback.onFailure("upload failed");
				return;
			} catch (IOException e) {
				e.printStackTrace();
				if (--retry <= 0) {
					mCallback.onFailure("upload failed");
					return;
				}
				try {
					// 等待后重试，每次间隔递增
					Thread.sleep(RETRY_INTERVAL5+retry_time);
					retry_time += RETRY_INTERVAL5*2;
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}
			// null when the session is gone and logging in again fails
			if (result == null) {
				mCallback.onFailure("upload failed");
				return;
			}
			
			if (result.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String tempStr = null;
				JSONObject obj = null;
				String vid = null;
				String URL = null;
				String previewPic = null;
				String time = null;
				String viewed = null;
				String liveFlag = null;
				try {
					// ISO-8859-1 applies only when the response declares no charset.
					tempStr = EntityUtils.toString(result.getEntity(), "ISO-8859-1").trim();
					Log.d(TAG, "responese content is " + tempStr);
					obj = new JSONObject(tempStr);
					URL = obj.getString("URL");
					previewPic = obj.getString("previewPic");
					vid = obj.getString("videoId");
					time = obj.getString("webDispTime");
					liveFlag = obj.getString("liveFlag");
					// A missing key makes getString throw; the generic catch then reports failure.
					viewed = obj.getString("viewed");
				} catch (ParseException e) {
					e.printStackTrace();
					mCallback.onFailure("upload failed");
					return;
				} catch (Exception e) {
					e.printStackTrace();
					mCallback.onFailure("upload failed");
					return;
				}
				
				// A videoId of "-1" or "-2" is reported as a transcode failure, with no retry.
				if (!vid.equals("-1") && !vid.equals("-2")) {
					removeUploadedFile(fileName);
					Map<String,String> params = new HashMap<String,String>();
					params.put("vid", vid);
					params.put("url", URL);
					// substring(16) keeps the final slash: "/LiveVideoServer/a.jpg" becomes
					// "/a.jpg".
					if(previewPic!=null && previewPic.startsWith("/LiveVideoServer/")){
						previewPic = previewPic.substring(16);
					}
					params.put("preview", previewPic);
					mCallback.onSuccess(params);
				}
				else {
					mCallback.onFailure("transcode failed");
				}
				break;
			}
			else {
				// Releases the connection before the next attempt reuses the client.
				EntityUtils.consumeQuietly(result.getEntity());
				if (--retry <= 0) {
					mCallback.onFailure("upload failed");	
					break;
				}
				else {
					Log.e(TAG, "post return: " + result.getStatusLine().getStatusCode() + ", retry");
				}
			}
			// Reached only on the non-200 retry path; the success path and I/O-error path leave
			// the loop earlier.
			try {
				Thread.sleep(RETRY_INTERVAL);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void uploadImageOrVoice(String type) {
		// 生成访问url，文件名随机生成并保留原后缀。
		String uploadPicurl = UploadURL + type + "&FileName=" + UUID.randomUUID().toString() + suffixOfFile(localPath);
		Log.d(TAG, "uploadPicurl:" + uploadPicurl);
        try {
        	HttpPost httpUploadPicRequest = new HttpPost(uploadPicurl);
			// The whole file is sent as one body, so no progress is reported while it is sent.
			httpUploadPicRequest.setEntity(new FileEntity(new File(localPath), "application/octet-stream"));
			HttpResponse httpPicResp = mAutoLoginHttpClient.execute(httpUploadPicRequest);
			if (httpPicResp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, "uploadJPG(), response is not 200 from server.");
				httpPicResp.getEntity().consumeContent();
				mCallback.onFailure("server failed");
				return;
			}
			// Progress jumps straight to 99 of 100 once the server returns 200.
			mCallback.onProgress(99, 100);
			String respPicResult = EntityUtils.toString(httpPicResp.getEntity(), "ISO-8859-1").trim();
			Log.d(TAG, "run: respPicResult:" + respPicResult);
			JSONObject obj;
			obj = new JSONObject(respPicResult);
			Map<String,String> result = new HashMap<String,String>();
			result.put("url", obj.getString("url"));
			// A missing "prev_url" fails only image uploads. A voice upload still succeeds without
			// a preview.
			try{
			    result.put("preview", obj.getString("prev_url")); 
			}catch(JSONException e){
				//如果图片类型的文件，必须生成缩略图，否则当做失败处理
				if(type.equals("PIC")){
					mCallback.onFailure("服务器无法生成缩略图");
					return;
				}
			}
	        mCallback.onSuccess(result);
        }
        catch (Exception e) {
        	// Covers a missing local file, network errors, and a reply with no "url" key.
        	mCallback.onFailure("server");
        }
	}
	
	public void run() {
		if (uploadType == UPLOAD_IMAGE) {
			uploadImageOrVoice("PIC");
		}
		else if (uploadType == UPLOAD_VIDEO) {
			uploadVideo();
		}
		else if (uploadType == UPLOAD_VOICE) {
			uploadImageOrVoice("AUDIO");
		}
	}
			
	// 请求服务器删除已上传的同名文件，成功返回true。
	private boolean removeUploadedFile(String uploadFilename) {
		boolean ok;
		try {
			HttpGet get = new HttpGet();
			StringBuilder builder = new StringBuilder();
			// 生成访问url。
			builder.append(ConfigureHelper.getObjectValue(ConfigureHelper.BASEURL) + "");
			builder.append("UploadAction?filename=");
			builder.append(URLEncoder.encode(uploadFilename));
			builder.append("&delete=true");
			get.setURI(new URI(builder.toString()));
			HttpResponse response = mAutoLoginHttpClient.execute(get);
			// The body is consumed before the status is read, so the connection is released on
			// both outcomes.
			response.getEntity().consumeContent();

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ok = true;
			}
			else {
			    ok = false;
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Only the byte counts reach the callback; currentFile is not passed on.
	 */
	private void onProgress(File currentFile, int current, int total) {
		mCallback.onProgress(current, total);
	}
}
