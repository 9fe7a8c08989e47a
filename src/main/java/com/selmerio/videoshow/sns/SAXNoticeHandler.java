/*
 * Collects notices from a response document as a SAX handler. It reads the rc attribute of
 * response, the text of total and, for each msg element, the text of its title, description and
 * updateTime into a NoticeInfo. startElement sets an in_* flag and endElement clears it.
 * characters appends text to whatever field the flags select, and the NoticeInfo is added to mlist
 * when its msg closes. startDocument must run before any element, since it creates mlist and the
 * first NoticeInfo.
 */
package com.selmerio.videoshow.sns;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXNoticeHandler extends DefaultHandler {

	private boolean in_response = false;
	private boolean in_total = false;
	private boolean in_msg = false;
	private boolean in_title = false;
	private boolean in_description = false;
	private boolean in_updatetime = false;

	protected String rc = null;
	protected String total = null;
	protected List<NoticeInfo> mlist;

	private NoticeInfo tmp;

	public SAXNoticeHandler() {
	}

	@Override
	public void startDocument() throws SAXException {
		mlist = new ArrayList<NoticeInfo>();
		tmp = new NoticeInfo();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		super.startElement(namespaceURI, localName, qName, atts);
		// Matching uses localName, which SAX fills only when the parser is namespace-aware;
		// otherwise it can be empty and no branch matches.
		if (localName.equals("response")) {
			in_response = true;
			String attrValue = atts.getValue("rc");
			rc = attrValue;
		} else if (localName.equals("total")) {
			in_total = true;
			// Reset to empty so that chunks appended by characters start from nothing; a later
			// total element replaces the earlier text.
			total = "";
		} else if (localName.equals("msg")) {
			in_msg = true;
		} else if (localName.equals("title")) {
			in_title = true;
		} else if (localName.equals("description")) {
			in_description = true;
		} else if (localName.equals("updateTime")) {
			in_updatetime = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);

		if (localName.equals("response")) {
			in_response = false;
		} else if (localName.equals("total")) {
			in_total = false;
		} else if (localName.equals("msg")) {
			in_msg = false;
			// The filled notice is stored and a fresh one is started, so the next msg does not
			// write into an object already in the list.
			mlist.add(tmp);
			tmp = new NoticeInfo();
		} else if (localName.equals("title")) {
			in_title = false;
		} else if (localName.equals("description")) {
			in_description = false;
		} else if (localName.equals("updateTime")) {
			in_updatetime = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		try {
			super.characters(ch, start, length);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		// A parser may split one element's text over several calls, so each field is appended with
		// +=; text outside response is ignored.
		if (in_response) {
			if (in_total) {
				String strtmp = new String(ch, start, length);
				total += strtmp;
			} else if (in_msg) {
				if (in_title) {
					String strtmp = new String(ch, start, length);
					tmp.mstrTitle += strtmp;
				} else if (in_description) {
					String strtmp = new String(ch, start, length);
					tmp.mstrDescription += strtmp;
				} else if (in_updatetime) {
					String strtmp = new String(ch, start, length);
					tmp.mstrUpdateTime += strtmp;
				}
			}
		}
	}
}
