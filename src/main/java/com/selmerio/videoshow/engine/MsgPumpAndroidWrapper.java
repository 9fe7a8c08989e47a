/*
 * Android pump whose dispatch posts the message to a Handler, so handle runs later on the looper
 * of the thread that created this pump, not inside dispatch.
 */
package com.selmerio.videoshow.engine;

import android.os.Handler;
import android.os.Message;

import com.selmerio.videoshow.interfaces.IMsg;

final class MsgPumpAndroidWrapper extends MsgPump
{

	private MyHandler mHandler = new MyHandler();
	@Override
	public int dispatch(IMsg msg)
	{
		final Message m = new Message();
		m.obj = msg;
		mHandler.sendMessage(m);
		return 0;
	}

	class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			MsgPumpAndroidWrapper.this.handle((IMsg) msg.obj);
			super.handleMessage(msg);
		}
	}
}
