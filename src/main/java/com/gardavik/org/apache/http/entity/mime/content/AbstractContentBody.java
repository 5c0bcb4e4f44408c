package com.gardavik.org.apache.http.entity.mime.content;

/**
 * A body of a given MIME type; httpmime's multipart entity takes it as a part.
 */
public abstract class AbstractContentBody extends org.apache.http.entity.mime.content.AbstractContentBody
		implements ContentBody {

	public AbstractContentBody(final String mimeType) {
		super(mimeType);
	}
}
