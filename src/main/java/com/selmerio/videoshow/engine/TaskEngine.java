/*
 * Singleton task engine that keeps a list of tasks and forwards start and stop calls to each task.
 * createTaskEngine builds the concrete TaskEngineWrapper for "Android" only and caches it.
 */
package com.selmerio.videoshow.engine;

import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.ITaskEngine;

import java.util.ArrayList;

abstract public class TaskEngine implements ITaskEngine{
	private static ITaskEngine mInstance = null;
	protected ArrayList<ITask> mlistTasks = new ArrayList<ITask>();  // All tasks, running and pending

	protected TaskEngine(){
	}
	
	public static ITaskEngine createTaskEngine(String strPlatName){
		// Only the first call chooses the instance: any other name on that call leaves it null,
		// and later calls return the cached engine whatever name they pass.
		if(mInstance==null){
			if(0==strPlatName.compareTo("Android")){
				mInstance = new TaskEngineWrapper();	
			}
		}
		return mInstance;
	}
	
	@Override
	public int init(){
		return 0;
	};

	@Override
	public int unInit(){
		return 0;
	};

	@Override
	public int insertTask(ITask task) {
		mlistTasks.add(task);
		return 0;
	}

	@Override
	public int removeTask(ITask task) {
		// Removes the first entry equal to the task; a task that is not in the list leaves it
		// unchanged.
		mlistTasks.remove(task);
		return 0;
	}

	@Override
	public int startTask(ITask task) {
		return task.start();
	}

	@Override
	public int stopTask(ITask task) {
		return task.stop();
	}

	@Override
	public ITask[] getTasks() {
		return null;
	}

	@Override
	public int removeTask(int index) {
		return 0;
	}
}
