/*
 * Parses a friend list XML response with SAX into FriendInfo records. Start and end tags toggle
 * one flag per known element, and the rc attribute of response is kept. Each closing friend moves
 * the record being built into mlist and starts another. characters appends text to the matching
 * field only while both response and friend are open.
 */
package com.selmerio.videoshow.sns;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXListHandler extends DefaultHandler{

	/**
	 * Null until startDocument; then one entry per closed friend element, in document order.
	 */
	protected List<FriendInfo> mlist; // 用来保存解析的数据
	// 因为SAX对xml文件采用的是语义性的解析，所以解析时不需要整个xml文件即可解析，逐字逐句的解析方式大大减少了消耗的内存资源。
	/*标记内部状态 */
	private boolean in_response 		= false;
	private boolean in_friend 			= false;
	private boolean in_email 			= false;
	private boolean in_friendnickname 	= false;
	private boolean in_usagefactor 		= false;
	private boolean in_status 			= false;
	protected String rc = null;
	/**
	 * Replaced after each friend, so list entries are separate objects.
	 */
	private FriendInfo tmp; // 临时变量保存正在解析的一条记录
	// 接口 一 : 开始解析xml文档。
	@Override
	public void startDocument() throws SAXException {
		mlist = new ArrayList<FriendInfo>();
		tmp = new FriendInfo();
	}
	// 接口 二 : 结束解析xml文档。
	@Override
	public void endDocument() throws SAXException {
	}
	// 接口 三 : 开始读取一个元素。
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		// rc is null when response has no such attribute.
		if (localName.equals("response")) {
			this.in_response = true;
			String value = atts.getValue("rc");
			this.rc = value;
		}
		else if (localName.equals("friend")) {
			this.in_friend = true; 
		}
		else if (localName.equals("email"))
			this.in_email = true;
		else if (localName.equals("friendNickname"))
			this.in_friendnickname = true;
		else if (localName.equals("usageFactor"))
			this.in_usagefactor = true;
		else if (localName.equals("status"))
			this.in_status = true;
	}

	// 接口 四 : 结束读取一个元素。
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if (localName.equals("response"))
			this.in_response = false;
		else if (localName.equals("friend")) {
			// The record is added whether or not any child fields were found, so an empty friend
			// element still yields an entry.
			this.in_friend = false;
			// 将该对象添加到列表中。
			mlist.add(tmp);
			tmp = new FriendInfo();
		}
		else if (localName.equals("email")) 
			this.in_email = false;
		else if (localName.equals("friendNickname"))
			this.in_friendnickname = false; 
		else if (localName.equals("usageFactor"))
			this.in_usagefactor = false; 
		else if (localName.equals("status"))
			this.in_status = false;
	}
   // 接口 五 : 在元素内容中读取节点内的值。
	@Override
    public void characters(char[] ch, int start, int length) {
   // Caught because the overridden method declares SAXException and this one does not.
   try {
			super.characters(ch, start, length);
		} catch (SAXException e) {
			e.printStackTrace();
		} 
		// Text outside friend, including whitespace between friends, is ignored; inside friend,
		// chunks are appended, so text split across several calls is joined.
		if(this.in_response && this.in_friend) {
			if (this.in_email){
				String s = new String(ch, start ,length);
				this.tmp.memail = this.tmp.memail + s;
			}
			else if(this.in_friendnickname){
				String s = new String(ch, start, length);
				this.tmp.mnickname = this.tmp.mnickname + s;
			}
			else if(this.in_usagefactor){
				String s = new String(ch, start, length);
				this.tmp.musageFactor = this.tmp.musageFactor + s;
			}
			else if(this.in_status){
				String s = new String(ch, start, length);
				this.tmp.mstatus = this.tmp.mstatus + s;
			} 
		} 
	}
   
}
