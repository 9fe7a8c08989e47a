/*
 * Concrete subclass that lets the factory in TaskEngine create an engine.
 */
package com.selmerio.videoshow.engine;

final class TaskEngineWrapper extends TaskEngine{
	
	public TaskEngineWrapper(){
		super();
	}
}
