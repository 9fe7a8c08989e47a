package com.selmerio.videoshow.sns;

import android.os.Handler;
import android.os.Looper;

import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.OnlineDBManager;
import com.selmerio.videoshow.content.OnlineDBManagerAndroidWrapper;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.Msg;
import com.selmerio.videoshow.engine.OutBoxVideoManager;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.ITaskCallback;
import com.selmerio.videoshow.log.Alog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Client of the VideoBox REST server named by the "svr_name" setting. Each call queues a request;
 * one worker thread sends them, higher priority first, parses each XML reply with the SAX handlers
 * of this package and posts the result on AppEngine's pump: HPara 0 on success, else the server's
 * rc or one of Global's transport codes (501 time-out, 502 HTTP status not 200, 503 I/O error,
 * 504 unreadable reply).
 */
public class SNSManager
{
	public static final String	TAG				= Alog.registerMod("SNSManager");

	private static final String	KEY_APPKEY		= "appkey";
	private static final String	KEY_APPSIG		= "appsig";
	private static final String	APP_KEY			= "YOUR_APP_KEY";
	private static final String	APP_SECRET		= "YOUR_APP_SECRET";
	private static final int	PAGE_SIZE		= 50;
	private static final int	CONNECT_TIMEOUT	= 20 * 1000;

	private static SNSManager	mInstance		= null;

	/**
	 * Token of the signed-in account, from login or register; null after logout.
	 */
	public volatile String		mstrCurrentToken	= null;
	/**
	 * The server URL, ending in '?', copied from the setting by init().
	 */
	public String				mstrServerName		= null;

	private PriorityBlockingQueue<SNSOperator>	mQueue	= new PriorityBlockingQueue<SNSOperator>();
	private WorkThread			mWorkThread		= null;
	private long				mlNextSeq		= 0;
	private Handler				mUiHandler		= new Handler(Looper.getMainLooper());
	private volatile List<VideoInfoInbox>	mlistInbox	= null;

	// The online search: used on the UI thread only.
	private int					miSearchId		= -1;
	private int					miSearchPage	= 0;
	private String				mstrSearchTable	= null;

	public enum OPT_TYPE
	{
		LOGIN, LOGOUT, REGISTER, GETVERSION, LISTSITES, SEARCH, LIST, ADD, DELETE, SETSTATUS, ADDITEM, DELETEITEM,
		GETINBOX, GETVIDEOSOURCE, SHARE, UPLOAD
	}

	/**
	 * One request: its type, HTTP method, server and parameters. mList holds the parameters as
	 * "key=value" in the order pushed; a null value is not pushed.
	 */
	public static class SNSOperator implements Comparable<SNSOperator>
	{
		public List<String>	mList			= new ArrayList<String>();
		OPT_TYPE			mType			= null;
		String				mstrHttpMethod	= "GET";
		String				mstrServerName;
		int					miPriority		= 0;
		long				mlSeq;
		/**
		 * The search id of a search, the caller's request id of addItem.
		 */
		int					miRequestId		= 0;
		boolean				mbNextPage		= false;
		ITask				mTask			= null;

		public SNSOperator(SNSManager owner)
		{
			synchronized (owner)
			{
				mlSeq = owner.mlNextSeq++;
			}
		}

		public void setOperatorType(OPT_TYPE t)
		{
			mType = t;
		}

		public void pushHttpMethod(String m)
		{
			mstrHttpMethod = m;
		}

		public void pushServerName(String s)
		{
			mstrServerName = s;
		}

		public void pushServerMethod(String m)
		{
			pushValue("method", m);
		}

		public void pushTocken(String t)
		{
			pushValue("token", t);
		}

		public void pushValue(String k, String v)
		{
			if (null != v)
			{
				mList.add(k + "=" + v);
			}
		}

		/**
		 * The value pushed under k, or null.
		 */
		String getValue(String k)
		{
			for (String kv : mList)
			{
				if (kv.startsWith(k + "="))
				{
					return kv.substring(k.length() + 1);
				}
			}
			return null;
		}

		/**
		 * Higher priority first, then in the order made.
		 */
		@Override
		public int compareTo(SNSOperator o)
		{
			if (miPriority != o.miPriority)
			{
				return miPriority > o.miPriority ? -1 : 1;
			}
			return mlSeq < o.mlSeq ? -1 : (mlSeq == o.mlSeq ? 0 : 1);
		}
	}

	/**
	 * Keeps rc and the text of each element by its local name, for the replies that no handler of
	 * this package reads: the token of login and register, and the video source.
	 */
	static class SAXValueHandler extends DefaultHandler
	{
		protected String		rc		= null;
		HashMap<String, String>	mhmValues	= new HashMap<String, String>();
		private StringBuilder	mText	= new StringBuilder();

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
		{
			if (localName.equals("response"))
			{
				rc = atts.getValue("rc");
			}
			mText.setLength(0);
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName)
		{
			mhmValues.put(localName, mText.toString());
			mText.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			mText.append(ch, start, length);
		}

		/**
		 * The text of the element, "" when the reply has none.
		 */
		String value(String name)
		{
			String s = mhmValues.get(name);
			return null == s ? "" : s;
		}
	}

	final class WorkThread extends Thread
	{
		/**
		 * Ends at the first request without a type, which uninit() queues.
		 */
		public void run()
		{
			while (true)
			{
				SNSOperator op;
				try
				{
					op = mQueue.take();
				} catch (InterruptedException e)
				{
					return;
				}
				if (null == op.mType)
				{
					return;
				}
				execute(op);
			}
		}
	}

	protected SNSManager()
	{
	}

	public static SNSManager Instance()
	{
		if (null == mInstance)
		{
			mInstance = new SNSManager();
		}
		return mInstance;
	}

	/**
	 * Takes the server from the settings and starts the worker.
	 */
	public void init()
	{
		mstrServerName = SettingConfig.Instance().getServerName();
		if (null == mWorkThread)
		{
			mWorkThread = new WorkThread();
			mWorkThread.setName("sns thread");
			mWorkThread.setDaemon(true);
			mWorkThread.start();
		}
	}

	/**
	 * Drops the search tables and stops the worker once the requests queued before have been sent.
	 */
	public void uninit()
	{
		miSearchId = -1;
		mstrSearchTable = null;
		((OnlineDBManagerAndroidWrapper) OnlineDBManager.createDBManager("Android")).destroySearchTable();
		if (null != mWorkThread)
		{
			SNSOperator stop = new SNSOperator(this);
			stop.miPriority = Integer.MIN_VALUE;
			mQueue.add(stop);
			mWorkThread = null;
		}
	}

	private SNSOperator newOperator(OPT_TYPE type, String method, int prio)
	{
		SNSOperator op = new SNSOperator(this);
		op.setOperatorType(type);
		op.pushServerName(mstrServerName);
		op.pushServerMethod(method);
		op.pushTocken(mstrCurrentToken);
		op.miPriority = prio;
		return op;
	}

	private void dispatch(IMsg.TYPE type, int h, int l, Object data)
	{
		AppEngine.mMsgPump.dispatch(new Msg(type, h, l, data));
	}

	/**
	 * On success the token is kept, TYPE_LOGIN posted and the whole inbox fetched.
	 */
	public void login(String account, String passwd, int prio)
	{
		SNSOperator op = newOperator(OPT_TYPE.LOGIN, "user.login", prio);
		op.pushValue("account", account);
		op.pushValue("password", passwd);
		mQueue.add(op);
	}

	/**
	 * The token is dropped at once; the server is told with the highest priority.
	 */
	public void logout()
	{
		SNSOperator op = newOperator(OPT_TYPE.LOGOUT, "user.logout", Global.MAX_PRIORITY);
		mstrCurrentToken = null;
		mQueue.add(op);
	}

	/**
	 * platform may be null. On success the new account is signed in with the token of the reply.
	 */
	public void register(String account, String passwd, String region, String platform, String clientVer, int prio)
	{
		SNSOperator op = newOperator(OPT_TYPE.REGISTER, "user.register", prio);
		op.pushValue("account", account);
		op.pushValue("password", passwd);
		op.pushValue("region", region);
		op.pushValue("platform", platform);
		op.pushValue("clientVersion", clientVer);
		mQueue.add(op);
	}

	/**
	 * Asks for the notices for this client; TYPE_NOTICE carries them as a List of NoticeInfo.
	 */
	public void getVersion(String platform, String resolution, int prio)
	{
		SNSOperator op = newOperator(OPT_TYPE.GETVERSION, "client.getVersion", prio);
		op.pushValue("platform", platform);
		op.pushValue("resolution", resolution);
		mQueue.add(op);
	}

	/**
	 * TYPE_LISTSITES carries the sites as a List of SiteInfo.
	 */
	public void listSites(int prio)
	{
		mQueue.add(newOperator(OPT_TYPE.LISTSITES, "site.list", prio));
	}

	/**
	 * Asks for a page of the videos of the chosen websites whose title or description holds
	 * keyword (all videos when null): the first page for a new search or a refresh, the page after
	 * the last one for bNextPage. The reply posts TYPE_SEARCH_ONLINE_ALREADY_GET_RESULT, then its
	 * rows go into the search table (a new one unless bNextPage) and TYPE_SEARCH_ONLINE_DB_READY
	 * carries the number of rows added and searchId. A reply to a search that a later one has
	 * replaced is dropped. A failed search posts nothing: the list's search time-out reports it.
	 */
	public void search(String keyword, int searchId, boolean bRefresh, boolean bNextPage)
	{
		miSearchId = searchId;
		SNSOperator op = newOperator(OPT_TYPE.SEARCH, "video.search", Global.MAX_PRIORITY);
		op.pushValue("keyword", keyword);
		op.pushValue("sdi", SettingConfig.Instance().getWebsites());
		op.pushValue("page", String.valueOf(bNextPage ? miSearchPage + 1 : 1));
		op.pushValue("pageSize", String.valueOf(PAGE_SIZE));
		op.miRequestId = searchId;
		op.mbNextPage = bNextPage;
		mQueue.add(op);
	}

	/**
	 * Points OnlineDBManager at the table of the current search.
	 */
	public void activateCurrentTable()
	{
		((OnlineDBManagerAndroidWrapper) OnlineDBManager.createDBManager("Android")).setTableName(mstrSearchTable);
	}

	/**
	 * Runs on the UI thread, where OnlineVideoManager reads the table.
	 */
	private void onSearchResult(SNSOperator op, List<VideoInfo> list)
	{
		if (op.miRequestId != miSearchId)
		{
			Alog.i(TAG, "drop the result of search " + op.miRequestId);
			return;
		}
		OnlineDBManagerAndroidWrapper db = (OnlineDBManagerAndroidWrapper) OnlineDBManager.createDBManager("Android");
		if (!op.mbNextPage)
		{
			db.destroySearchTable();
			mstrSearchTable = "search_" + op.miRequestId;
			db.setTableName(mstrSearchTable);
			db.createTable();
		} else
		{
			db.setTableName(mstrSearchTable);
		}
		db.insertTransaction(list);
		miSearchPage = Integer.parseInt(op.getValue("page"));
		dispatch(IMsg.TYPE.TYPE_SEARCH_ONLINE_DB_READY, list.size(), op.miRequestId, null);
	}

	/**
	 * The friends of the signed-in account; TYPE_LIST carries them as a List of FriendInfo.
	 */
	public void list(int prio)
	{
		mQueue.add(newOperator(OPT_TYPE.LIST, "friend.list", prio));
	}

	public void add(String email, String nickname, String status, int prio)
	{
		SNSOperator op = newOperator(OPT_TYPE.ADD, "friend.add", prio);
		op.pushValue("email", email);
		op.pushValue("nickname", nickname);
		op.pushValue("status", status);
		mQueue.add(op);
	}

	public void delete(String email, int prio)
	{
		SNSOperator op = newOperator(OPT_TYPE.DELETE, "friend.delete", prio);
		op.pushValue("email", email);
		mQueue.add(op);
	}

	/**
	 * status "1" puts the friend on the black list, "2" on the white list.
	 */
	public void setStatus(String email, String status, int prio)
	{
		SNSOperator op = newOperator(OPT_TYPE.SETSTATUS, "friend.setStatus", prio);
		op.pushValue("email", email);
		op.pushValue("status", status);
		mQueue.add(op);
	}

	/**
	 * Adds a video to the account's inbox on the server; TYPE_ADDITEM carries requestId and the
	 * server's vid of the new item. from and description may be null.
	 */
	public void addItem(String title, String pageUri, String webUri, String thumbUri, String from, String description, String durationSec, int prio, int requestId)
	{
		SNSOperator op = newOperator(OPT_TYPE.ADDITEM, "inbox.addItem", prio);
		op.pushValue("title", title);
		op.pushValue("uri", pageUri);
		op.pushValue("webUri", webUri);
		op.pushValue("thumbnail", thumbUri);
		op.pushValue("from", from);
		op.pushValue("description", description);
		op.pushValue("duration", durationSec);
		op.miRequestId = requestId;
		mQueue.add(op);
	}

	/**
	 * Deletes the inbox item vid on the server, or all of them when bAll.
	 */
	public void deleteItem(String vid, boolean bAll, int prio)
	{
		SNSOperator op = newOperator(OPT_TYPE.DELETEITEM, "inbox.deleteItem", prio);
		if (bAll)
		{
			op.pushValue("all", "1");
		} else
		{
			op.pushValue("vid", vid);
		}
		mQueue.add(op);
	}

	/**
	 * type "1" asks for the whole inbox (and posts TYPE_START_GETINBOX_ALL now), "2" for the items
	 * not fetched before. TYPE_GETINBOX carries type; the items are then in getInboxVideo().
	 */
	public void getInbox(String type, int prio)
	{
		if ("1".equals(type))
		{
			dispatch(IMsg.TYPE.TYPE_START_GETINBOX_ALL, 0, 0, null);
		}
		SNSOperator op = newOperator(OPT_TYPE.GETINBOX, "inbox.get", prio);
		op.pushValue("type", type);
		mQueue.add(op);
	}

	/**
	 * The items of the last inbox reply, or null before one came.
	 */
	public List<VideoInfoInbox> getInboxVideo()
	{
		return mlistInbox;
	}

	/**
	 * Asks for the play URL of the video on pageUri. TYPE_GETVIDEOSOURCE carries a VideoInfo whose
	 * muri is pageUri, also on failure.
	 */
	public void getVideoSource(String pageUri, String sdi, int prio)
	{
		SNSOperator op = newOperator(OPT_TYPE.GETVIDEOSOURCE, "video.getSource", prio);
		op.pushValue("uri", pageUri);
		op.pushValue("sdi", sdi);
		mQueue.add(op);
	}

	/**
	 * Shares the video on node's page to the inboxes of the task's friends. The result goes to the
	 * task: COMPLETE, or FAIL with the error code. strExtra is unused (callers pass null).
	 */
	public void share(VideoNode node, ITask task, int prio, String strExtra)
	{
		SNSOperator op = newOperator(OPT_TYPE.SHARE, "video.share", prio);
		op.pushValue("to", ((SharerAndroidWrapper) task).mFriends);
		op.pushValue("uri", node.mstrRemotePageUri);
		op.pushValue("thumbnail", node.mstrThumbUri);
		op.pushValue("title", node.mstrTitle);
		op.pushValue("description", node.mstrDescription);
		op.pushValue("duration", String.valueOf(node.mlDuration / 1000));
		op.pushValue("webUri", node.mstrWebUri);
		op.pushValue("sdi", node.mstrSdiOnServer);
		op.pushValue("from", node.mstrShareSdiOnserver);
		op.mTask = task;
		mQueue.add(op);
	}

	public boolean videoIsValid(String file)
	{
		File f = new File(file);
		return f.isFile() && f.length() > 0;
	}

	public boolean thumbnailIsValid(String file)
	{
		File f = new File(file);
		return f.isFile() && f.length() > 0;
	}

	/**
	 * The "key=value" entries of list in String order, joined without separator: the text that
	 * the request signature is made of.
	 */
	public String sort(ArrayList list)
	{
		ArrayList<String> tmp = new ArrayList<String>(list);
		Collections.sort(tmp);
		StringBuilder sb = new StringBuilder();
		for (String s : tmp)
		{
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Deletes the thumbnail made for the task's upload.
	 */
	public void deleteTmpThumbnail(ITask task)
	{
		if (null != task && null != task.getVideoNode() && null != task.getVideoNode().mstrThumbPath)
		{
			File f = new File(task.getVideoNode().mstrThumbPath);
			if (f.exists() && f.isFile())
			{
				f.delete();
			}
		}
	}

	/**
	 * Called by UploadThread with the reply to an upload of file. Frees the upload's place in
	 * UploadService; on success keeps the server's page and thumbnail for file and shares the
	 * video, on failure fails the task with the server's code.
	 */
	public void parseUploadResponse(String resp, ITask task, String file, String token)
	{
		UploadService.Instance().mAvailable.release();
		SAXHandler h = new SAXHandler();
		int iRc = result(parse(new InputSource(new StringReader(resp)), h), h.rc);
		if (0 == iRc && h.mlist.isEmpty())
		{
			iRc = Global.FATAL_ERROR;
		}
		if (0 != iRc)
		{
			task.notifyProccess(ITaskCallback.TASKRESULT.FAIL, 0, iRc);
			return;
		}
		VideoInfo info = h.mlist.get(0);
		OutBoxVideoManager.Instance().updateRemotePath(file, info.muri, info.mthumbnail);
		VideoNode node = task.getVideoNode();
		node.mstrRemotePageUri = info.muri;
		node.mstrThumbUri = info.mthumbnail;
		node.mstrSdiOnServer = info.msdi;
		node.mstrShareSdiOnserver = Global.SHARE_SDI_SELMERIO;
		share(node, task, Global.MAX_PRIORITY, null);
	}

	/**
	 * The result of a request: the transport code if there is one, else the rc of the reply
	 * (FATAL_ERROR when it has none).
	 */
	private int result(int transport, String rc)
	{
		if (0 != transport)
		{
			return transport;
		}
		try
		{
			return Integer.parseInt(rc);
		} catch (NumberFormatException e)
		{
			return Global.FATAL_ERROR;
		}
	}

	/**
	 * Returns 0 or FATAL_ERROR. The parser is namespace aware, since the handlers match on local
	 * names.
	 */
	private int parse(InputSource is, DefaultHandler handler)
	{
		try
		{
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(true);
			f.newSAXParser().parse(is, handler);
			return 0;
		} catch (SAXException e)
		{
			Alog.e(TAG, e.toString());
		} catch (ParserConfigurationException e)
		{
			Alog.e(TAG, e.toString());
		} catch (IOException e)
		{
			Alog.e(TAG, e.toString());
		}
		return Global.FATAL_ERROR;
	}

	/**
	 * Signs and sends op, and parses the reply into handler. Returns 0, or the transport code.
	 */
	private int request(SNSOperator op, DefaultHandler handler)
	{
		op.pushValue(KEY_APPKEY, APP_KEY);
		op.pushValue(KEY_APPSIG, MD5Digest.getMD5Digest(APP_SECRET + sort((ArrayList) op.mList)));
		HttpURLConnection huc = null;
		try
		{
			StringBuilder url = new StringBuilder(op.mstrServerName);
			for (int i = 0; i < op.mList.size(); i++)
			{
				String kv = op.mList.get(i);
				int eq = kv.indexOf('=');
				url.append(0 == i ? "" : "&").append(kv.substring(0, eq + 1)).append(URLEncoder.encode(kv.substring(eq + 1), "UTF-8"));
			}
			huc = (HttpURLConnection) new URL(url.toString()).openConnection();
			huc.setRequestMethod(op.mstrHttpMethod);
			huc.setRequestProperty("User-Agent", Global.USER_AGENT);
			huc.setConnectTimeout(CONNECT_TIMEOUT);
			huc.setReadTimeout(Global.MAX_WAIT_FOR_GETVIEOSOURCE);
			if (huc.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return Global.NETWORK_ERROR;
			}
			String body = new String(readAll(huc), "UTF-8");
			return parse(new InputSource(new StringReader(body)), handler);
		} catch (SocketTimeoutException e)
		{
			Alog.e(TAG, e.toString());
			return Global.GATEWAY_TIMEOUT;
		} catch (IOException e)
		{
			Alog.e(TAG, e.toString());
			return Global.NETWORK_EXCEPTION;
		} finally
		{
			if (null != huc)
			{
				huc.disconnect();
			}
		}
	}

	private static byte[] readAll(HttpURLConnection huc) throws IOException
	{
		InputStream is = huc.getInputStream();
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) > 0)
		{
			ret.write(buffer, 0, len);
		}
		is.close();
		return ret.toByteArray();
	}

	/**
	 * Runs on the worker: sends op and hands the result to whoever waits for it.
	 */
	private void execute(final SNSOperator op)
	{
		Alog.i(TAG, "execute " + op.mType);
		switch (op.mType)
		{
		case LOGIN:
		case REGISTER:
		{
			SAXValueHandler h = new SAXValueHandler();
			int iRc = result(request(op, h), h.rc);
			if (0 == iRc)
			{
				mstrCurrentToken = h.value("token");
			}
			if (OPT_TYPE.LOGIN == op.mType)
			{
				dispatch(IMsg.TYPE.TYPE_LOGIN, iRc, 0, null);
				if (0 == iRc)
				{
					getInbox("1", op.miPriority);
				}
			} else
			{
				dispatch(IMsg.TYPE.TYPE_REGISTER, iRc, 0, null);
			}
			break;
		}
		case LOGOUT:
		{
			SAXHandler h = new SAXHandler();
			dispatch(IMsg.TYPE.TYPE_LOGOUT, result(request(op, h), h.rc), 0, null);
			break;
		}
		case GETVERSION:
		{
			SAXNoticeHandler h = new SAXNoticeHandler();
			dispatch(IMsg.TYPE.TYPE_NOTICE, result(request(op, h), h.rc), 0, h.mlist);
			break;
		}
		case LISTSITES:
		{
			SAXListSitesHandler h = new SAXListSitesHandler();
			dispatch(IMsg.TYPE.TYPE_LISTSITES, result(request(op, h), h.rc), 0, h.mlist);
			break;
		}
		case SEARCH:
		{
			final SAXHandler h = new SAXHandler();
			int iRc = result(request(op, h), h.rc);
			if (0 != iRc)
			{
				Alog.e(TAG, "search failed: " + iRc);
				break;
			}
			dispatch(IMsg.TYPE.TYPE_SEARCH_ONLINE_ALREADY_GET_RESULT, 0, op.miRequestId, null);
			mUiHandler.post(new Runnable()
			{
				public void run()
				{
					onSearchResult(op, h.mlist);
				}
			});
			break;
		}
		case LIST:
		{
			SAXListHandler h = new SAXListHandler();
			dispatch(IMsg.TYPE.TYPE_LIST, result(request(op, h), h.rc), 0, h.mlist);
			break;
		}
		case ADD:
		case SETSTATUS:
		{
			SAXHandler h = new SAXHandler();
			int iRc = result(request(op, h), h.rc);
			FriendInfo fi = new FriendInfo();
			fi.memail = op.getValue("email");
			fi.mstatus = op.getValue("status");
			if (OPT_TYPE.ADD == op.mType)
			{
				fi.mnickname = op.getValue("nickname");
				dispatch(IMsg.TYPE.TYPE_ADD, iRc, 0, fi);
			} else
			{
				dispatch(IMsg.TYPE.TYPE_SETSTATUS, iRc, 0, fi);
			}
			break;
		}
		case DELETE:
		{
			SAXHandler h = new SAXHandler();
			int iRc = result(request(op, h), h.rc);
			List<FriendInfo> deleted = new ArrayList<FriendInfo>();
			FriendInfo fi = new FriendInfo();
			fi.memail = op.getValue("email");
			deleted.add(fi);
			dispatch(IMsg.TYPE.TYPE_DELETE, iRc, 0, deleted);
			break;
		}
		case ADDITEM:
		{
			SAXGetInboxHandler h = new SAXGetInboxHandler();
			int iRc = result(request(op, h), h.rc);
			String vid = null;
			if (0 == iRc && h.mlist.isEmpty())
			{
				iRc = Global.FATAL_ERROR;
			} else if (0 == iRc)
			{
				vid = h.mlist.get(0).mvid;
			}
			dispatch(IMsg.TYPE.TYPE_ADDITEM, iRc, op.miRequestId, vid);
			break;
		}
		case DELETEITEM:
		{
			SAXHandler h = new SAXHandler();
			dispatch(IMsg.TYPE.TYPE_DELETEITEM, result(request(op, h), h.rc), 0, null);
			break;
		}
		case GETINBOX:
		{
			SAXGetInboxHandler h = new SAXGetInboxHandler();
			int iRc = result(request(op, h), h.rc);
			if (0 == iRc)
			{
				mlistInbox = h.mlist;
			}
			dispatch(IMsg.TYPE.TYPE_GETINBOX, iRc, 0, op.getValue("type"));
			break;
		}
		case GETVIDEOSOURCE:
		{
			SAXValueHandler h = new SAXValueHandler();
			int iRc = result(request(op, h), h.rc);
			VideoInfo info = new VideoInfo();
			info.muri = op.getValue("uri");
			if (0 == iRc)
			{
				info.mvideosource = h.value("videoSource");
				info.mmultiDuration = h.value("multiDuration");
				info.mstatus = h.value("status");
				info.msdi = h.value("sdi");
			}
			dispatch(IMsg.TYPE.TYPE_GETVIDEOSOURCE, iRc, 0, info);
			break;
		}
		case SHARE:
		{
			SAXHandler h = new SAXHandler();
			int iRc = result(request(op, h), h.rc);
			if (0 == iRc)
			{
				op.mTask.notifyProccess(ITaskCallback.TASKRESULT.COMPLETE, 100, 0);
			} else
			{
				op.mTask.notifyProccess(ITaskCallback.TASKRESULT.FAIL, 0, iRc);
			}
			break;
		}
		default:
			Alog.e(TAG, "no request for " + op.mType);
			break;
		}
	}
}
