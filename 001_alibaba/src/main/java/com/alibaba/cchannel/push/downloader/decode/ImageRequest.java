/*
 * Immutable pair of a uri and an ImageDownloader; its fields are package-private, so BitmapDecoder
 * reads them directly.
 */
package com.alibaba.cchannel.push.downloader.decode;

import com.alibaba.cchannel.push.downloader.ImageDownloader;

/**
 * An image to decode: its uri, and the downloader that opens it.
 */
public final class ImageRequest {
    final String uri;
    final ImageDownloader downloader;

    public ImageRequest(String uri, ImageDownloader downloader) {
        this.uri = uri;
        this.downloader = downloader;
    }
}
