/*
 * Gives a default null action and leaves connection callbacks abstract; the identity getters stay
 * abstract too.
 */
package com.alibaba.cchannel.core;

import android.content.ComponentName;
import android.os.IBinder;

public abstract class SharedServiceConnectionAdapter implements
		SharedServiceConnection {

	@Override
	public String getAction() {
		return null;
	}

	
	@Override
	public abstract void onServiceConnected(ComponentName name, IBinder service);

	@Override
	public abstract void onServiceDisconnected(ComponentName name);

}
