/*
 * Holds one friend's email, nickname, usage factor and status text, all starting as empty strings.
 * The two static helpers scan the shared friend list in Inst and pick friends by status: "2" for
 * GetWhiteNumber and "1" for GetBlackNumber.
 */
package com.selmerio.videoshow.sns;

import com.selmerio.videoshow.config.Inst;

import java.util.List;

public class FriendInfo {
	public String memail;
	public String mnickname;
	public String musageFactor;
	public String mstatus;
	public FriendInfo(){
		memail = new String();
		mnickname = new String();
		musageFactor = new String();
		mstatus = new String();
	}
	/**
	 * Appends matches to the caller's list without clearing it and returns only this call's count;
	 * a missing shared list gives 0.
	 */
	public static int GetWhiteNumber(List<FriendInfo> wList){
		int iCount = 0;
		int iIndex = 0;
		if(Inst.Instance().mInstConfig.mlistFriends!=null)
		{
			int iSize = Inst.Instance().mInstConfig.mlistFriends.size();
			for(iIndex=0 ; iIndex<iSize ; iIndex++){
				FriendInfo f = Inst.Instance().mInstConfig.mlistFriends.get(iIndex);
				if(f!=null && f.mstatus.compareTo("2")==0){
					iCount++;
					wList.add(f);
				}
			}
		}
		return iCount;
	}
	/**
	 * Works like GetWhiteNumber but matches status "1".
	 */
	public static int GetBlackNumber(List<FriendInfo> bList){
		int iCount = 0;
		int iIndex = 0;
		if(Inst.Instance().mInstConfig.mlistFriends!=null)
		{
			int iSize = Inst.Instance().mInstConfig.mlistFriends.size();
			for(iIndex=0 ; iIndex<iSize ; iIndex++){
				FriendInfo f = Inst.Instance().mInstConfig.mlistFriends.get(iIndex);
				if(f!=null && f.mstatus.compareTo("1")==0){
					iCount++;
					bList.add(f);
				}
			}
		}
		return iCount;
	}
}
