/*
 * A list of videos, addressed by position, together with the download, share and publish tasks on
 * them.
 */
package com.selmerio.videoshow.interfaces;

import com.selmerio.videoshow.content.VideoNode;

public interface IVideoManager
{
	ITask share(VideoNode videoNode, String strFriends, boolean bReShare);
	/**
	 * A returned task is not running yet; reDownload inserts it into the task engine and starts
	 * it, and skips both when null comes back.
	 */
	ITask download(VideoNode videoNode);
	int cancelTask(ITask task);
	int insert(VideoNode videoNode);
	int rename(int index, String strNewName);
	/**
	 * RenameVideo passes node.miId as the index and takes a result above zero as success.
	 */
	int update(int index, VideoNode videoNode);
	int getCount();
	ITask[] getTasks(ITask.TASK_TYPE tskType);
	ITask getTask(String key, ITask.TASK_TYPE tskType);
	VideoNode getNode(int seq);
	int search(String strKeyword, int iFilter);
	int remove(int seq);
	ITask publish(VideoNode videoNode, int iSns);
	void releaseData();
	int revertTask(ITask.TASK_TYPE tskType);
	void prepareThumbnail(int pos);
	int doubleDownloadCheck(String url);
}
