package com.gardavik.org.apache.http.entity.mime;

/**
 * A multipart/form-data entity; httpmime writes its parts.
 */
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

	public MultipartEntity() {
		super();
	}
}
