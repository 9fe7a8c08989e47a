package com.selmerio.videoshow.interfaces;

import com.selmerio.videoshow.content.VideoNode;

/**
 * How a DB manager reports back to its video manager.
 */
public interface IVideoCallback
{
	void onInserted(String strKey);
	void onRemoved(String strKey);
	void onSearched(int iSearchId, int index, boolean bCompleted);
	void onTaskChecked(VideoNode node, ITask.TASK_TYPE tskType, String user);
	void onThumbnailPrepared(int pos);
}
