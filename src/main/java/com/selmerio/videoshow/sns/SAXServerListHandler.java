/*
 * Turns a serverlist document into a list of VideoNode entries as a SAX handler. startElement
 * raises an in_* flag per element, characters appends text to the matching field of the node being
 * filled, and endElement clears the flag. When a videonode closes, that node is added to mlist.
 * Duration text is buffered as a string and converted to a number only when its element ends.
 * startDocument must run first, as it creates mlist and the first node.
 */
package com.selmerio.videoshow.sns;

import com.selmerio.videoshow.content.VideoNode;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXServerListHandler extends DefaultHandler {
	private boolean in_serverlist = false;
	private boolean in_videonode = false;
	private boolean in_title = false;
	private boolean in_pageurl = false;
	private boolean in_duration = false;
	private boolean in_receivefrom = false;
	private boolean in_thumbnailurl = false;
	private boolean in_thumbnailpath = false;
	private boolean in_description = false;
	private boolean in_sdi = false;
	private boolean in_vid = false;
	private boolean in_weburl = false;

	/**
	 * The node receiving text for the current videonode; it is replaced after each videonode ends.
	 */
	private VideoNode tmp;
	/**
	 * Raw duration text for the current duration element, cleared to empty at its start.
	 */
	private String mstrDuration;
	private int count = 0;
	/**
	 * Rebuilt by every startDocument, so after a parse it holds only that document's nodes, in
	 * document order.
	 */
	public List<VideoNode> mlist;

	public SAXServerListHandler() {
	}

	@Override
	public void startDocument() throws SAXException {
		mlist = new ArrayList<VideoNode>();
		tmp = new VideoNode();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		super.startElement(namespaceURI, localName, qName, atts);
		if (localName.equals("serverlist")) {
			in_serverlist = true;
			String attrValue = atts.getValue("size");
			// Integer.valueOf throws NumberFormatException when size is missing or not a number,
			// which stops the parse.
			count = Integer.valueOf(attrValue);
		} else if (localName.equals("videonode")) {
			in_videonode = true;
		} else if (localName.equals("title")) {
			in_title = true;
		} else if (localName.equals("pageurl")) {
			in_pageurl = true;
		} else if (localName.equals("duration")) {
			in_duration = true;
			mstrDuration = "";
		} else if (localName.equals("receivefrom")) {
			in_receivefrom = true;
		} else if (localName.equals("thumbnailurl")) {
			in_thumbnailurl = true;
		} else if (localName.equals("thumbnailpath")) {
			in_thumbnailpath = true;
		} else if (localName.equals("description")) {
			in_description = true;
		} else if (localName.equals("sdi")) {
			in_sdi = true;
		} else if (localName.equals("vid")) {
			in_vid = true;
		} else if (localName.equals("weburl")) {
			in_weburl = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);

		if (localName.equals("serverlist")) {
			in_serverlist = false;
		} else if (localName.equals("videonode")) {
			// The finished node is stored and a new one is started, so later text cannot change a
			// node already in the list.
			mlist.add(tmp);
			tmp = new VideoNode();
			in_videonode = false;
		} else if (localName.equals("title")) {
			in_title = false;
		} else if (localName.equals("pageurl")) {
			in_pageurl = false;
		} else if (localName.equals("duration")) {
			in_duration = false;
			// Trim drops surrounding whitespace, so " 125 " gives 125; empty or non-numeric text
			// throws NumberFormatException.
			tmp.mlDuration = Integer.valueOf(mstrDuration.trim());
		} else if (localName.equals("receivefrom")) {
			in_receivefrom = false;
		} else if (localName.equals("thumbnailurl")) {
			in_thumbnailurl = false;
		} else if (localName.equals("thumbnailpath")) {
			in_thumbnailpath = false;
		} else if (localName.equals("description")) {
			in_description = false;
		} else if (localName.equals("sdi")) {
			in_sdi = false;
		} else if (localName.equals("vid")) {
			in_vid = false;
		} else if (localName.equals("weburl")) {
			in_weburl = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		try {
			super.characters(ch, start, length);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		// Text counts only inside both serverlist and videonode; the else-if chain sends each
		// chunk to the first field whose flag is set.
		if (in_serverlist) {
			if (in_videonode) {
				if (in_title) {
					String strtmp = new String(ch, start, length);
					// The first chunk is assigned rather than appended, because appending to a
					// null String in Java would prefix the text with "null".
					if (tmp.mstrTitle != null) {
						tmp.mstrTitle += strtmp;
					} else {
						tmp.mstrTitle = strtmp;
					}
				} else if (in_pageurl) {
					String strtmp = new String(ch, start, length);
					if (tmp.mstrRemotePageUri != null) {
						tmp.mstrRemotePageUri += strtmp;
					} else {
						tmp.mstrRemotePageUri = strtmp;
					}
				} else if (in_weburl) {
					String strtmp = new String(ch, start, length);
					if (tmp.mstrWebUri != null) {
						tmp.mstrWebUri += strtmp;
					} else {
						tmp.mstrWebUri = strtmp;
					}
				} else if (in_duration) {
					// Gathered here and read when the element ends, as it may come in pieces.
					mstrDuration += new String(ch, start, length);
				} else if (in_receivefrom) {
					String strtmp = new String(ch, start, length);
					if (tmp.mstrReceiveFrom != null) {
						tmp.mstrReceiveFrom += strtmp;
					} else {
						tmp.mstrReceiveFrom = strtmp;
					}
				} else if (in_thumbnailurl) {
					String strtmp = new String(ch, start, length);
					if (tmp.mstrThumbUri != null) {
						tmp.mstrThumbUri += strtmp;
					} else {
						tmp.mstrThumbUri = strtmp;
					}
				} else if (in_thumbnailpath) {
					String strtmp = new String(ch, start, length);
					if (tmp.mstrThumbPath != null) {
						tmp.mstrThumbPath += strtmp;
					} else {
						tmp.mstrThumbPath = strtmp;
					}
				} else if (in_description) {
					String strtmp = new String(ch, start, length);
					if (tmp.mstrDescription != null) {
						tmp.mstrDescription += strtmp;
					} else {
						tmp.mstrDescription = strtmp;
					}
				} else if (in_sdi) {
					String strtmp = new String(ch, start, length);
					if (tmp.mstrSdiOnServer != null) {
						tmp.mstrSdiOnServer += strtmp;
					} else {
						tmp.mstrSdiOnServer = strtmp;
					}
				} else if (in_vid) {
					String strtmp = new String(ch, start, length);
					if (tmp.mstrVidOnServer != null) {
						tmp.mstrVidOnServer += strtmp;
					} else {
						tmp.mstrVidOnServer = strtmp;
					}
				} 
			}
		}
	}

}
