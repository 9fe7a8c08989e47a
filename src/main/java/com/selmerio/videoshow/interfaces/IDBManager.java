/*
 * Storage side of a video manager: it searches rows, reads, inserts, updates and removes them, and
 * reports back through the IVideoCallback it registers.
 */
package com.selmerio.videoshow.interfaces;

import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.sns.VideoInfo;

import java.util.List;

public interface IDBManager
{
	/**
	 * Returns the key that unRegisterCallback later takes to drop this callback again.
	 */
	String registerCallback(IVideoCallback callback);
	void unRegisterCallback(String strKey);
	int search(int iSearchId, String strKey, int filter);
	/**
	 * Rows can be reached by list index, by table id or by file path, and each update and remove
	 * comes in the same forms.
	 */
	VideoNode getNode(int index);
	VideoNode getNodebyTableId(int id);
	VideoNode getNodeByPath(String strPath);
	int insertNode(VideoNode node);
	int updateNode(int index, VideoNode node);
	int updateNodeByPath(String strPath, VideoNode node);
	int removeNode(int index);
	int removeNodeByPath(String strPath);
	int removeNodebyTableId(int id);
	void prepareThumbnail(int pos);
	void checkDBTask();
	int doubleDownloadCheck(String url);
	int queryShareDbBySourceDdId(int sourceId, int[] outIds);
	VideoNode fileIsUploaded(String localpath);
	int updateRemotePath(String localpath, String remotepath, String thumbnailuri);
	int updateFlag(int flag);
	void releaseData();
	void insertTransaction(List<VideoInfo> vlist);
}
