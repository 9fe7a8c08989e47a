/*
 * An AlertDialog that logs each show and dismiss call under its module tag before the normal
 * dialog behaviour runs.
 */
package com.selmerio.videoshow;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.selmerio.videoshow.log.Alog;

public class MyAlertDialog extends AlertDialog {
	private static final String TAG = Alog.registerMod("MyAlertDialog");
	
	
	protected MyAlertDialog(Context context) {
		super(context);
	}
	
	public void	dismiss()
	{
		Log.i(TAG,"dismiss");
		super.dismiss();
	}
	
	
	public void	show()
	{
		Log.i(TAG,"show");
		super.show();
	}
	
	

}
