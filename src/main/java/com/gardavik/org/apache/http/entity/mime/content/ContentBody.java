package com.gardavik.org.apache.http.entity.mime.content;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A body of a content part in a multi-part MIME stream.
 * Each body has associated with it a corresponding 
 * {@link com.gardavik.org.apache.http.entity.mime.content.ContentDescriptor ContentDescriptor}.
 * A body can be written out to an output stream.
 */
public interface ContentBody extends ContentDescriptor {
	
	/**
	 * Returns the filename associated with this body 
	 * @return name of the file, may be <code>null</code>
	 */
	String getFilename();
	
	/**
	 * Writes bytes on to the given output stream.
	 * @param out the stream to write to
	 * @throws IOException if writing fails
	 */
    void writeTo(OutputStream out) throws IOException;
    
}
