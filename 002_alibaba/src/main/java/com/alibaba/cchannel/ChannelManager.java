/*
 * Keeps the account used for binding in the private "connection_info" preferences, delivers task
 * outcomes to RunnableCallback objects on the handler's thread, and registers broadcast receivers
 * for channel status and SID invalidation. The provider is shared with SidInvalidReceiver, which
 * reads it to fetch a new SID. When the channel reports CONNECTED, the pending tasks of
 * CloudChannel's task runner run with the same handler. registerReceivers must come before
 * unregisterReceivers.
 */
package com.alibaba.cchannel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.util.Log;

import com.alibaba.cchannel.core.task.RunnableCallback;
import com.alibaba.cchannel.push.receiver.CPushMessageReceiver;
import com.alibaba.cchannel.push.receiver.ChannelStatus;

/**
 * 通道连接管理器
 */
final class ChannelManager {
    private Context context;

    private Handler handler;

    private CPushMessageReceiver pushReceiver;

    private BroadcastReceiver sidReceiver;

    /**
     * Package-visible so SidInvalidReceiver can call init on it. The constructor rejects null, but
     * the receiver still checks for it.
     */
    CloudChannelInitializeProvider provider;

    ChannelManager(Context context, Handler uiHandler, CloudChannelInitializeProvider provider) {
        if (provider == null) throw new IllegalArgumentException("the provider is null!");
        this.context = context;
        this.handler = uiHandler;
        this.provider = provider;
    }

    /**
     * 保存账号到本地SharedPreferences. 以便下次启动时获取用于绑定的账号.
     */
    final void saveAccount(String account) {
        // A null account is ignored, so any stored value stays. commit writes synchronously on the
        // calling thread.
        if (account == null) return;
        Log.d("CCP", "save account:" + account);
        SharedPreferences sp = context.getSharedPreferences("connection_info", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("account", account);
        editor.commit();
    }

    /**
     * 获取用于绑定的账号, 没有则返回空字符串.
     */
    public final String getAccount() {
        SharedPreferences sp = context.getSharedPreferences("connection_info", Context.MODE_PRIVATE);
        String account = sp.getString("account", "");

        Log.d("CCP", "get account:" + account);
        return account;
    }

    /**
     * 删除本地保存的账号.
     */
    public final void clearAccount() {
        SharedPreferences sp = context.getSharedPreferences("connection_info", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.remove("account");
        editor.commit();
    }

    /**
     * 执行成功后，通知客户端
     */
    final void notifySuccess(final RunnableCallback callback) {
        if (callback != null) {
            // The callback runs on the handler's thread, not the caller's. If it throws, the error
            // is caught and logged so the handler's looper keeps running.
            handler.post(new Runnable() {
                public final void run() {
                    try {
                        // onSuccess receives the handler object itself.
                        callback.onSuccess(handler);
                    } catch (Throwable e) {
                        Log.e("CCP:CCHelper", "fail to call callback.onSuccess:" + callback + " by result:" + handler, e);
                    }
                }
            });
        }
    }

    /**
     * 执行失败后，通知客户端; 没有回调时抛出异常
     */
    final void notifyFailure(final RunnableCallback callback, final Exception e) {
        if (callback != null) {
            handler.post(new Runnable() {
                public final void run() {
                    try {
                        callback.onFailed(e);
                    } catch (Throwable tr) {
                        Log.e("CCP:CCHelper", "fail to call callback.onFailed:" + callback + " by exception:" + e, tr);
                    }
                }
            });
        }
        else {
            // With no callback, the failure surfaces on the caller's thread as a RuntimeException
            // wrapping the original exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * 注册广播接收器，监听 
     * 1、CPush服务状态改变(断开或连上): 需要执行pending的操作
     * 2、sid失效: 需要重新生成sid
     */
    final void registerReceivers() {
        // Each receiver is created once and reused on later register calls, so unregisterReceivers
        // always refers to the same instances.
        if (pushReceiver == null) {
            pushReceiver = new CPushMessageReceiver() {
                @Override
                protected void onChannelStatusChanged(Context context, ChannelStatus status) {
                    // All other statuses are ignored.
                    if (status == ChannelStatus.CONNECTED) {
                        // 通道连上后执行pending的任务
                        CloudChannel.getInstance().getTaskRunner().executePendingTasks(ChannelManager.this.handler);
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.alibaba.cchannel.action.CHANNEL_STATUS");
        intentFilter.addAction("com.alibaba.cchannel.action.APP_INFO_SYNC");
        context.registerReceiver(pushReceiver, intentFilter);

        if (sidReceiver == null) {
            sidReceiver = new SidInvalidReceiver(this);
        }
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.alibaba.cchannel.action.CHANNEL_SID_INVALID");
        context.registerReceiver(sidReceiver, intentFilter);
    }

    /**
     * 取消注册广播接收器
     */
    final void unregisterReceivers() {
        // Only call this after registerReceivers. Android's unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, and the null checks only
        // cover receivers that were never created.
        if (pushReceiver != null) context.unregisterReceiver(pushReceiver);
        if (sidReceiver != null) context.unregisterReceiver(sidReceiver);
    }
}
