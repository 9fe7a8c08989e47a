package com.selmerio.videoshow.interfaces;

import com.selmerio.videoshow.content.VideoNode;

import java.util.ArrayList;

/**
 * What every task shares: its id, type, user, video node and the last progress it reported. The
 * platform wrappers start, stop and resume the work itself.
 */
public abstract class MTask implements ITask
{
	private static int s_iNextTaskId = 0;

	protected TASK_TYPE mType;
	protected VideoNode mVideoNode;
	protected String mstrTaskUser;
	protected int miPercent = 0;
	protected ITaskCallback.TASKRESULT mResultCode;
	private final int miTaskId;
	private final ArrayList<ITaskCallback> mlistCallbacks = new ArrayList<ITaskCallback>();

	protected MTask()
	{
		synchronized (MTask.class)
		{
			miTaskId = ++s_iNextTaskId;
		}
	}

	/**
	 * True once the task has finished, failed or been cancelled.
	 */
	public static boolean isTaskCanbeRemoved(ITask task)
	{
		ITaskCallback.TASKRESULT result = task.getResultCode();
		return result == ITaskCallback.TASKRESULT.COMPLETE || result == ITaskCallback.TASKRESULT.FAIL
				|| result == ITaskCallback.TASKRESULT.CANCEL;
	}

	@Override
	public int getTaskId()
	{
		return miTaskId;
	}

	@Override
	public TASK_TYPE getType()
	{
		return mType;
	}

	@Override
	public int getPercent()
	{
		return miPercent;
	}

	@Override
	public ITaskCallback.TASKRESULT getResultCode()
	{
		return mResultCode;
	}

	@Override
	public VideoNode getVideoNode()
	{
		return mVideoNode;
	}

	public void setVideoNode(VideoNode node)
	{
		mVideoNode = node;
	}

	@Override
	public String getTaskUser()
	{
		return mstrTaskUser;
	}

	public void setTaskUser(String strUser)
	{
		mstrTaskUser = strUser;
	}

	@Override
	public void registerTaskCallback(ITaskCallback callback)
	{
		synchronized (mlistCallbacks)
		{
			if (!mlistCallbacks.contains(callback))
			{
				mlistCallbacks.add(callback);
			}
		}
	}

	/**
	 * Keeps the result first, so a callback that reads it back sees the new state, then tells
	 * every registered callback.
	 */
	@Override
	public void notifyProccess(ITaskCallback.TASKRESULT result, int percent, int errCode)
	{
		mResultCode = result;
		miPercent = percent;
		ArrayList<ITaskCallback> callbacks;
		synchronized (mlistCallbacks)
		{
			callbacks = new ArrayList<ITaskCallback>(mlistCallbacks);
		}
		for (ITaskCallback callback : callbacks)
		{
			callback.onProcessTask(this, result, percent, errCode);
		}
	}
}
