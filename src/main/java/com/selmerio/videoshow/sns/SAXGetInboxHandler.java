/*
 * Parses an inbox XML response with SAX into a list of VideoInfoInbox records plus paging values.
 * startElement raises a boolean flag for each recognised element name and reads the rc attribute
 * of response. endElement lowers that flag, and when a video closes it adds the record being built
 * to mlist and starts a new one. characters sends text to a field by checking those flags, so the
 * callbacks rely on the parser's normal order, with startDocument first to create the list and the
 * first record. The results stay in the protected fields mlist, rc, page, pageCount and item, for
 * code in the package or a subclass to read after parsing.
 */
package com.selmerio.videoshow.sns;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXGetInboxHandler extends DefaultHandler{

    /**
     * Stays null until startDocument runs; after parsing it holds one entry per closed video
     * element, in document order.
     */
    protected List<VideoInfoInbox> mlist; // 用来保存解析的数据
    // 因为SAX对xml文件采用的是语义性的解析，所以解析时不需要整个xml文件即可解析，逐字逐句的解析方式大大减少了消耗的内存资源。
    /*标记内部状态 */
    private boolean in_response         = false;
    /**
     * Each flag is true only between the start and end tags of the element it is named after, and
     * characters reads them to decide where text goes.
     */
    private boolean in_page             = false;
    private boolean in_pagecount         = false;
    private boolean in_total             = false;
    private boolean in_video             = false;
    private boolean in_title             = false;
    private boolean in_description         = false;
    private boolean in_thumbnail         = false;
    private boolean in_synstatus         = false;
    private boolean in_duration            = false;
    private boolean in_from                = false;
    private boolean in_uri                = false;
    private boolean in_user                = false;
    private boolean in_sdi                = false;
    private boolean in_vid                = false;
    private boolean in_weburi            = false;
    /**
     * Value of the rc attribute of response, or null when that attribute is absent, since
     * Attributes.getValue returns null for a missing name.
     */
    protected String rc = null;
    protected String page = null;
    protected String pageCount = null;
    /**
     * Receives the text of the total element.
     */
    protected String item = null;
    /**
     * Record being filled; it is replaced by a new object after each video closes, so the entries
     * in mlist are never shared.
     */
    private VideoInfoInbox tmp; // 临时变量保存正在解析的一条记录
    // 接口 一 : 开始解析xml文档。
    public void startDocument() throws SAXException {
        // A fresh list is created at each parse, so a reused handler does not mix records from two
        // documents.
        mlist = new ArrayList<VideoInfoInbox>();
        tmp = new VideoInfoInbox();
    }
    // 接口 二 : 结束解析xml文档。
    public void endDocument() throws SAXException {
    }
    // 接口 三 : 开始读取一个元素。
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        // Names are matched on localName, which SAX fills in when namespace processing is on, and
        // matching is case-sensitive, so syncStatus and webUri must appear with exactly that
        // casing.
        super.startElement(namespaceURI, localName, qName, atts);
        if (localName.equals("response")) {
            this.in_response = true;
            // rc is read here because it is an attribute rather than text, so characters never
            // sees it.
            String value = atts.getValue("rc");
            this.rc = value;
        }
        else if (localName.equals("page"))
            this.in_page = true;
        else if(localName.equals("pageCount"))
            this.in_pagecount = true;
        else if (localName.equals("total"))
            this.in_total = true;
        else if (localName.equals("video"))
            this.in_video = true;
        else if (localName.equals("title"))
            this.in_title = true;
        else if(localName.equals("description"))
            this.in_description=true;
        else if(localName.equals("thumbnail"))
            this.in_thumbnail=true;
        else if(localName.equals("syncStatus"))
            this.in_synstatus=true;
        else if(localName.equals("duration"))
            this.in_duration=true;
        else if(localName.equals("from"))
            this.in_from=true;
        else if(localName.equals("uri"))
            this.in_uri=true;
        else if(localName.equals("user"))
            this.in_user=true;
        else if(localName.equals("sdi"))
            this.in_sdi=true;
        else if(localName.equals("vid"))
            this.in_vid=true;
        else if(localName.equals("webUri"))
            this.in_weburi=true;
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
        else if (localName.equals("total"))
            this.in_total = false;
        else if (localName.equals("video")){
            // Closing video commits the record: the filled tmp goes into mlist and a blank one
            // takes its place for the next video.
            this.in_video = false;
            // 将该对象添加到列表中。
            mlist.add(tmp);
            tmp = new VideoInfoInbox();
        }
        else if (localName.equals("title"))
            this.in_title = false;
        else if(localName.equals("description"))
            this.in_description=false;
        else if(localName.equals("thumbnail"))
            this.in_thumbnail=false;
        else if(localName.equals("syncStatus"))
            this.in_synstatus=false;
        else if(localName.equals("duration"))
            this.in_duration=false;
        else if(localName.equals("from"))
            this.in_from=false;
        else if(localName.equals("uri"))
            this.in_uri=false;
        else if(localName.equals("user"))
            this.in_user=false;
        else if(localName.equals("sdi"))
            this.in_sdi=false;
        else if(localName.equals("vid"))
            this.in_vid=false;
        else if(localName.equals("webUri"))
            this.in_weburi=false;
    }
   // 接口 五 : 在元素内容中读取节点内的值。
   @Override
    public void characters(char[] ch, int start, int length) {
   // DefaultHandler.characters declares SAXException but this override declares none, so the
   // exception has to be caught here; the base method does nothing with the text.
   try {
            super.characters(ch, start, length);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        // Text counts only inside response, and the first matching branch wins, so page, pageCount
        // and total are checked before any video field.
        if (this.in_response) {
            if (this.in_page){
                // Paging values are assigned rather than appended, so if the parser splits one
                // element's text across several calls, the field keeps the last piece.
                String s = new String(ch, start ,length);
                this.page = s;
            }
            else if (this.in_pagecount){
                String s = new String(ch, start ,length);
                this.pageCount = s;
            }
            else if (this.in_total) {
                String s = new String(ch, start ,length);
                this.item = s;
            }
            else if(this.in_video) {
                // Video fields append each chunk because a parser may deliver one element's text
                // in several calls, for example "Hel" then "lo" joining to "Hello"; whitespace
                // between child elements is dropped because no field flag is set then.
                if (this.in_title) {
                    String s = new String(ch, start, length);
                    this.tmp.mtitle = this.tmp.mtitle + s;
                }
                else if(this.in_description){
                    String s = new String(ch, start, length);
                    this.tmp.mdescription = this.tmp.mdescription + s;
                }
                else if(this.in_thumbnail){
                    String s = new String(ch, start, length);
                    this.tmp.mthumbnail = this.tmp.mthumbnail + s;
                }
                else if(this.in_synstatus){
                    String s = new String(ch, start, length);
                    this.tmp.msynstatus = this.tmp.msynstatus + s;
                }
                else if(this.in_duration){
                    String s = new String(ch, start, length);
                    this.tmp.mduration = this.tmp.mduration + s;
                }
                else if(this.in_from){
                    String s = new String(ch, start, length);
                    this.tmp.mfrom = this.tmp.mfrom + s;
                }
                else if(this.in_uri){
                    String s = new String(ch, start, length);
                    this.tmp.muri = this.tmp.muri + s;
                }
                else if(this.in_user){
                    String s = new String(ch, start, length);
                    this.tmp.muser = this.tmp.muser + s;
                }
                else if(this.in_sdi){
                    String s = new String(ch, start, length);
                    this.tmp.msdi = this.tmp.msdi + s;
                }
                else if(this.in_vid){
                    String s = new String(ch, start, length);
                    this.tmp.mvid = this.tmp.mvid + s;
                }
                else if(this.in_weburi){
                    String s = new String(ch, start, length);
                    this.tmp.mwebUri = this.tmp.mwebUri + s;
                }
            }
        }
   }
}
