/*
 * Declares what a push client offers: setup, device registration, tags, account binding, message
 * reports, accepted-time windows and an RPC client. Several operations come as a pair of
 * overloads. One form takes a RunnableCallback, which hears of success or failure. The other form
 * takes no callback. addTag also has a blocking form that returns a boolean or throws
 * TimeoutException or RunnableException.
 */
package com.alibaba.cchannel.plugin;

import android.content.Context;

import com.alibaba.cchannel.core.task.RunnableCallback;
import com.alibaba.cchannel.core.task.RunnableException;
import com.alibaba.cchannel.rpc.RPCServiceClient;

import java.util.concurrent.TimeoutException;

public interface CloudPushService {

	void init(Context context);

	void register(Context context);

	void register(Context context, RunnableCallback<Void> callback);

	void unregister();

	void unregister(RunnableCallback<Void> callback);

	String getDeviceID();

	void onAppStart();

	// added tags
	void addTag(String tag, RunnableCallback<Boolean> callback);

	public boolean addTag(String bizLogo) throws TimeoutException,
			RunnableException;

	// remove Tag
	void removeTag(String tag, RunnableCallback<Boolean> callback);

	// bind the account
	public void bindAccount(String account);

	public void bindAccount(String account, RunnableCallback<Void> callback);

	// unbind the account
	public void unbindAccount();

	public void unbindAccount(RunnableCallback<Void> callback);

	// report message
	public void report(long id, boolean manual, byte biz_logo);

	/**
	 * Unlike the overload above, this one takes the byte before the boolean, so callers switching
	 * between the two must reorder those arguments.
	 */
	public void report(long id, byte biz, boolean manul,
			RunnableCallback<Void> callback);

	// set the message accepted time
	public void setAcceptTime(int startHour, int startMinute, int endHour,
			int endMinute);

	public void setAcceptTime(int startHour, int startMinute, int endHour,
			int endMinute, RunnableCallback<Void> callback);

	public RPCServiceClient getTcpServiceClient();

	public void logout();

	public boolean isReadyForCommunicate();

	public void updateSID(String sid);

}
