/*
 * Receives either a decoded bitmap or a bare failure signal with no cause.
 */
package com.alibaba.cchannel.push.downloader;

import android.graphics.Bitmap;

/**
 * The outcome of loading an image.
 */
public interface DownloadCallback {

    void onSuccess(Bitmap bitmap);

    void onFailure();
}
