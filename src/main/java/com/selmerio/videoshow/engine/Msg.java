/*
 * Plain message value with a type, two integer parameters named high and low and any data object;
 * it is filled by the four-argument constructor or the setters and read by the callbacks it is
 * delivered to.
 */
package com.selmerio.videoshow.engine;

import com.selmerio.videoshow.interfaces.IMsg;

public class Msg implements IMsg 
{
	private TYPE mTYPE;
	private int msHPara;
	private int msLPara;
	private Object moData;

	public Msg()
	{
		
	}

	public Msg(TYPE type, int h, int l, Object data)
	{
		mTYPE = type;
		msHPara	= h;
		msLPara	= l;
		moData = data;
	}
	
	
	@Override
	public int getHPara() {
		return msHPara;
	}

	@Override
	public int getLPara() {
		return msLPara;
	}

	@Override
	public TYPE getTye() {
		return mTYPE;
	}

	@Override
	public void setHPara(int para) {
		msHPara = para;
	}

	@Override
	public void setLPara(int para) {
		msLPara = para;
	}

	@Override
	public void setType(TYPE type) {
		mTYPE = type;
	}
	
	@Override
	public void setData(Object data)
	{
		moData = data;
	}
	@Override
	public Object getData()
	{
		return moData;
	}

}
