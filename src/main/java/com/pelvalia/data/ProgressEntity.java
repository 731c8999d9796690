/*
 * Multipart HTTP entity that reports upload progress to a listener as its body is written out.
 */
package com.pelvalia.data;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressEntity extends MultipartEntity {

    private final ProgressListener listener;

    public ProgressEntity(ProgressListener listener) {
        this.listener = listener;
    }


    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // The content length is read when writing starts, after all parts are added, and passed on
        // as the total.
        super.writeTo(new ProgressOutputStream(outputStream, listener, getContentLength()));
    }

}
