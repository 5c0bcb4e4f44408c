package com.gardavik.org.apache.http.entity.mime.content;

import java.io.File;

/**
 * A body that sends a whole file.
 */
public class FileBody extends org.apache.http.entity.mime.content.FileBody implements ContentBody {

	public FileBody(final File file) {
		super(file);
	}
}
