package com.selmerio.videoshow.interfaces;

import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.TaskNode;

/**
 * A download, share or publish job. Progress and results reach the registered callbacks through
 * notifyProccess.
 */
public interface ITask
{
	enum TASK_TYPE { DOWNLOAD, SHARE, PUBLISH }

	int start();
	int stop();
	int pause();
	int resume();
	int importTask(TaskNode node);
	TaskNode exportTask();
	int getTaskId();
	TASK_TYPE getType();
	int getPercent();
	ITaskCallback.TASKRESULT getResultCode();
	VideoNode getVideoNode();
	String getTaskUser();
	void registerTaskCallback(ITaskCallback callback);
	void notifyProccess(ITaskCallback.TASKRESULT result, int percent, int errCode);
}
