package com.gardavik.org.apache.http.entity.mime.content;

/**
 * Describes the MIME type, charset, transfer encoding and length of a body.
 */
public interface ContentDescriptor extends org.apache.http.entity.mime.content.ContentDescriptor {
}
