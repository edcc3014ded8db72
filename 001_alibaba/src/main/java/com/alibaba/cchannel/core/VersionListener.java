/*
 * Callback by which the kernel hands over the download url of a newer kernel.
 */
package com.alibaba.cchannel.core;

/**
 * Told by the kernel where a newer kernel can be downloaded.
 */
public interface VersionListener {

    void onVersionChanged(String url);
}
