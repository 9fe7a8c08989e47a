/*
 * Parses a video list XML response with SAX into a list of VideoInfo records and paging text.
 * startElement sets a boolean flag for each recognised element and keeps the rc attribute of
 * response. endElement clears the flag, and the end of each video appends the record being built
 * to mlist and begins a fresh one. characters checks the flags to decide which field, if any, gets
 * the text, and startDocument must run first to create the list and the first record.
 */
package com.selmerio.videoshow.sns;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXHandler extends DefaultHandler{

	/**
	 * Null until startDocument; afterwards it holds one VideoInfo per closed video element, in
	 * document order.
	 */
	protected List<VideoInfo> mlist; // 用来保存解析的数据
	// 因为SAX对xml文件采用的是语义性的解析，所以解析时不需要整个xml文件即可解析，逐字逐句的解析方式大大减少了消耗的内存资源。
	/*标记内部状态 */
	private boolean in_response 		= false;
	/**
	 * Each flag is true only while the parser is between that element's start and end tags.
	 */
	private boolean in_page 			= false;
	private boolean in_pagecount 		= false;
	private boolean in_video 			= false;
	private boolean in_description 		= false;
	private boolean in_duration 		= false;
	private boolean in_sdi 				= false;
	private boolean in_thumbnail		= false;
	private boolean in_title			= false;
	private boolean in_uploaddate		= false;
	private boolean in_uploadtime		= false;
	private boolean in_uri				= false;
	private boolean in_viewcount		= false;
	private boolean in_weburi			= false;
	protected String rc = null;
	protected String page = null;
	/**
	 * Holds the text of pageCount, since this handler has no total element.
	 */
	protected String item = null;
	/**
	 * Replaced after every video, so each list entry is its own object.
	 */
	private VideoInfo tmp; // 临时变量保存正在解析的一条记录
	// 接口 一 : 开始解析xml文档。
	public void startDocument() throws SAXException {
		mlist = new ArrayList<VideoInfo>();
		tmp = new VideoInfo();
	}
	// 接口 二 : 结束解析xml文档。
	public void endDocument() throws SAXException {
	}
	// 接口 三 : 开始读取一个元素。
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		// Matching uses localName and is case-sensitive; rc is taken here because attributes never
		// reach characters, and it is null when response has no rc attribute.
		if (localName.equals("response")) {
			this.in_response = true;
			String value = atts.getValue("rc");
			this.rc = value;
		}
		else if (localName.equals("page"))
			this.in_page = true;
		else if(localName.equals("pageCount"))
			this.in_pagecount = true;
		else if (localName.equals("video"))
			this.in_video = true;
		else if (localName.equals("description"))
			this.in_description = true;
		else if (localName.equals("duration"))
			this.in_duration = true;
		else if (localName.equals("sdi"))
			this.in_sdi = true;
		else if (localName.equals("thumbnail"))
			this.in_thumbnail = true;
		else if (localName.equals("title"))
			this.in_title = true;
		else if (localName.equals("uploadDate"))
			this.in_uploaddate = true;
		else if (localName.equals("uploadTime"))
			this.in_uploadtime = true;
		else if (localName.equals("uri"))
			this.in_uri = true;
		else if (localName.equals("viewCount"))
			this.in_viewcount = true;
		else if (localName.equals("webUri"))
			this.in_weburi = true;
		}

	// 接口 四 : 结束读取一个元素。
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if (localName.equals("response"))
			this.in_response = false;
		else if (localName.equals("page"))
			this.in_page = false;
		else if (localName.equals("pageCount"))
			this.in_pagecount = false;
		else if (localName.equals("video")){
			// Commits the finished record and starts a blank one, so text from the next video
			// cannot leak into it.
			this.in_video = false; 
			// 将该对象添加到列表中。
			mlist.add(tmp);
			tmp = new VideoInfo();
		}
		else if (localName.equals("description"))
			this.in_description = false;
		else if (localName.equals("duration"))
			this.in_duration = false;
		else if (localName.equals("sdi"))
			this.in_sdi = false; 
		else if (localName.equals("thumbnail"))
			this.in_thumbnail = false;
		else if (localName.equals("title"))
			this.in_title = false;
		else if (localName.equals("uploadDate"))
			this.in_uploaddate = false;
		else if (localName.equals("uploadTime"))
			this.in_uploadtime = false;
		else if (localName.equals("uri"))
			this.in_uri = false;	
		else if (localName.equals("viewCount"))
			this.in_viewcount = false;
		else if (localName.equals("webUri"))
			this.in_weburi = false;
		}
   // 接口 五 : 在元素内容中读取节点内的值。
   @Override
	public void characters(char[] ch, int start, int length) {
   // The base characters method declares SAXException, which this override cannot rethrow, so it
   // is caught and printed.
   try {
			super.characters(ch, start, length);
		} catch (SAXException e) {
			e.printStackTrace();
		} 
		// Only text inside response counts; page and pageCount are tested before the video fields,
		// and the first true branch takes the text.
		if (this.in_response) {
			if (this.in_page){
				// Assigned, not appended: if the text arrives in several calls, only the last
				// piece remains.
				String s = new String(ch, start ,length);
				this.page = s;
			}
			else if (this.in_pagecount){
				String s = new String(ch, start ,length);
				this.item = s;
			}
			else if(this.in_video) {
				// Video fields append each chunk, so text split across calls is rebuilt;
				// whitespace between child elements falls through because no field flag is set.
				if (this.in_description) {
					String s = new String(ch, start, length);
					this.tmp.mdescription = this.tmp.mdescription + s;
				}
				else if(this.in_duration){
					String s = new String(ch, start, length);
					this.tmp.mduration = this.tmp.mduration + s;
				}
				else if(this.in_sdi){
					String s = new String(ch, start, length);
					this.tmp.msdi = this.tmp.msdi + s;
				}
				else if(this.in_thumbnail){
					String s = new String(ch, start, length);
					this.tmp.mthumbnail = this.tmp.mthumbnail + s;
				}
				else if(this.in_title){
					String s = new String(ch, start, length);
					this.tmp.mtitle = this.tmp.mtitle + s;
				}
				else if(this.in_uploaddate){
					String s = new String(ch, start, length);
					this.tmp.muploadDate = this.tmp.muploadDate + s;
				}
				else if(this.in_uploadtime){
					String s = new String(ch, start, length);
					this.tmp.muploadTime = this.tmp.muploadTime + s;
				}
				else if(this.in_uri){
					String s = new String(ch, start, length);
					this.tmp.muri = this.tmp.muri + s;
				}
				else if(this.in_viewcount){
					String s = new String(ch, start, length);
					this.tmp.mviewCount = this.tmp.mviewCount + s;
				}
				else if(this.in_weburi){
					String s = new String(ch, start, length);
					this.tmp.mwebUri = this.tmp.mwebUri + s;
				}
			} 
		} 
	}
}
