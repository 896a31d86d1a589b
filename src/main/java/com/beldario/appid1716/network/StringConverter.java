/*
 * Turns a retrofit TypedInput into a String. The charset comes from the mime type through
 * MimeUtil.parseCharset, with UTF-8 as default. The body is read fully with IOUtils.toString and
 * always closed. Any IOException, including one from close, is rethrown as ConversionException.
 */
package com.beldario.appid1716.network;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

import retrofit.converter.ConversionException;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;

/**
 * Reads a retrofit response body as text, in the charset its mime type names (UTF-8 otherwise).
 */
public class StringConverter {

    public String fromBody(TypedInput body) throws ConversionException {
        String charset = body.mimeType() == null ? "UTF-8" : MimeUtil.parseCharset(body.mimeType(), "UTF-8");
        try {
            InputStream in = body.in();
            try {
                return IOUtils.toString(in, charset);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ConversionException(e);
        }
    }
}
