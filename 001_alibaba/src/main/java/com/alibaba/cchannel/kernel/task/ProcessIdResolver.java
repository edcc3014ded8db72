/*
 * Returns Process.myPid, so the answer is the pid of whichever process makes the call.
 */
package com.alibaba.cchannel.kernel.task;

import android.content.Context;
import android.os.Process;

/**
 * The id of the process that runs the kernel.
 */
public final class ProcessIdResolver {

    public static int resolveProcessId(Context context) {
        return Process.myPid();
    }
}
