/*
 * MTask.notifyProccess stores the result and percent before it calls onProcessTask on each
 * registered callback.
 */
package com.selmerio.videoshow.interfaces;

public interface ITaskCallback
{
	enum TASKRESULT { START, PROCESSING, COMPLETE, FAIL, CANCEL }

	void onProcessTask(ITask task, TASKRESULT result, int percent, int errCode);
}
