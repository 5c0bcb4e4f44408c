package com.gardavik.org.apache.http.entity.mime;

/**
 * Possible values of the HttpMultipartMode type.
 */
public enum HttpMultipartMode {
	/** Strict mode */
    STRICT,
    
    /**
     * Legacy mode for backward-compatibility.
     */
    BROWSER_COMPATIBLE
    
};
