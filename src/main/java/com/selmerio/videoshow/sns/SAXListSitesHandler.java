/*
 * Parses a site list XML response with SAX into SiteInfo records. Start tags raise one flag per
 * known element and keep the rc attribute of response. End tags lower the flags, and each closing
 * site adds the record under construction to mlist and creates a new one. characters appends text
 * to a field only while both response and site are open.
 */
package com.selmerio.videoshow.sns;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXListSitesHandler extends DefaultHandler{

	/**
	 * Null until startDocument; after parsing it holds one SiteInfo per closed site element, in
	 * document order.
	 */
	protected List<SiteInfo> mlist; // 用来保存解析的数据
	// 因为SAX对xml文件采用的是语义性的解析，所以解析时不需要整个xml文件即可解析，逐字逐句的解析方式大大减少了消耗的内存资源。
	/*标记内部状态 */
	private boolean in_response 		= false;
	private boolean in_site 			= false;
	private boolean in_name 			= false;
	private boolean in_sdi 				= false;
	private boolean in_logo				= false;
	private boolean in_smalllogo		= false;
	private boolean in_biglogo			= false;
	protected String rc = null;
	/**
	 * Replaced after each site, so every list entry is its own object.
	 */
	private SiteInfo tmp; // 临时变量保存正在解析的一条记录
	// 接口 一 : 开始解析xml文档。
	@Override
	public void startDocument() throws SAXException {
		mlist = new ArrayList<SiteInfo>();
		tmp = new SiteInfo();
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
		// Matching is on localName and is case-sensitive, so smallLogo and bigLogo need that exact
		// casing; rc is null when the attribute is absent.
		if (localName.equals("response")) {
			this.in_response = true;
			String value = atts.getValue("rc");
			this.rc = value;
		}
		else if (localName.equals("site")) {
			this.in_site = true; 
		}
		else if (localName.equals("name"))
			this.in_name = true;
		else if (localName.equals("sdi"))
			this.in_sdi = true;
		else if (localName.equals("logo"))
			this.in_logo = true;
		else if (localName.equals("smallLogo"))
			this.in_smalllogo = true;
		else if (localName.equals("bigLogo"))
			this.in_biglogo = true;
	}

	// 接口 四 : 结束读取一个元素。
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if (localName.equals("response"))
			this.in_response = false;
		else if (localName.equals("site")) {
			// The record goes into the list even if it has no children, and then a fresh one
			// replaces it.
			this.in_site = false;
			// 将该对象添加到列表中。
			mlist.add(tmp);
			tmp = new SiteInfo();
		}
		else if (localName.equals("name")) 
			this.in_name = false;
		else if (localName.equals("sdi"))
			this.in_sdi = false; 
		else if (localName.equals("logo"))
			this.in_logo = false; 
		else if (localName.equals("smallLogo"))
			this.in_smalllogo = false; 
		else if (localName.equals("bigLogo"))
			this.in_biglogo = false; 
	}
   // 接口 五 : 在元素内容中读取节点内的值。
	@Override
    public void characters(char[] ch, int start, int length) {
   // The base method's SAXException cannot be rethrown from this override, so it is caught and
   // printed.
   try {
			super.characters(ch, start, length);
		} catch (SAXException e) {
			e.printStackTrace();
		} 
		// Only site children inside response are read; the first true flag, in the order name,
		// sdi, logo, smallLogo, bigLogo, gets the text, and split text is joined by appending.
		if(this.in_response && this.in_site) {
			if (this.in_name){
				String s = new String(ch, start ,length);
				this.tmp.mstrName = this.tmp.mstrName + s;
			}
			else if(this.in_sdi){
				String s = new String(ch, start, length);
				this.tmp.mstrSdi = this.tmp.mstrSdi + s;
			}
			else if(this.in_logo){
				String s = new String(ch, start, length);
				this.tmp.mstrLogoUri = this.tmp.mstrLogoUri + s;
			}
            else if(this.in_smalllogo){
                 String s = new String(ch, start, length);
                 this.tmp.mstrSmallLogoUri = this.tmp.mstrSmallLogoUri + s;
             }
            else if(this.in_biglogo){
                 String s = new String(ch, start, length);
                 this.tmp.mstrBigLogoUri = this.tmp.mstrBigLogoUri + s;
             } 
		} 
	}
   
}
