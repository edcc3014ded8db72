/*
 * Opens the request's uri through its downloader and decodes the stream with BitmapFactory,
 * closing the stream afterwards.
 */
package com.alibaba.cchannel.push.downloader.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.cchannel.push.downloader.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image from wherever its uri points.
 */
public class BitmapDecoder {

    /**
     * The bitmap, or null when the bytes are no image.
     */
    public static Bitmap decode(ImageRequest request) throws IOException {
        InputStream in = request.downloader.openStream(request.uri);
        try {
            // A null stream from openStream yields null rather than an exception, and the finally
            // block closes the stream even when decoding throws.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } finally {
            IoUtils.closeSilently(in);
        }
    }
}
