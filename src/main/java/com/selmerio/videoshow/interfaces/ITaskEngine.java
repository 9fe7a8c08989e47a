/*
 * Runs tasks: a task is inserted first and then started, as reDownload does with a new download.
 */
package com.selmerio.videoshow.interfaces;

public interface ITaskEngine
{
	int init();
	int unInit();
	int insertTask(ITask task);
	int removeTask(ITask task);
	int removeTask(int index);
	int startTask(ITask task);
	int stopTask(ITask task);
	ITask[] getTasks();
}
