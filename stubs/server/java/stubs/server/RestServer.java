/*
 * Stand-in for the VideoBox app's own REST server (the one the "svr_name" setting names), not the
 * real server, which cannot be had. It speaks the protocol that sns.SNSManager, UploadThread and
 * the downloader use, on 127.0.0.1, and keeps its state while it runs:
 *   GET  /videobox/rest?method=...&...   accounts, friends, sites, notices, search, inboxes, shares
 *   POST /videobox/rest                  video.upload (multipart: method, token, title, duration,
 *                                        description, thumbnail and file parts)
 *   GET  /videobox/thumb/<id>.jpg        thumbnail: the uploaded one, or a small JPEG made here
 *   GET  /videobox/media/<id>.<ext>      video: the uploaded file, or for a catalog video a
 *                                        minimal MP4 (ftyp, moov/mvhd with the catalog duration,
 *                                        mdat) made here; "Range: bytes=N-" is honoured
 *   GET  /videobox/media/<id>.<n>.mp4    segment n of a catalog video the catalog gives in segments
 * Every reply is HTTP 200 with <response rc="N">; rc 0 is success, the errors are codes of the
 * client's r_e_* strings (see the RC_ constants). appkey and appsig are accepted unchecked.
 * Sites, notices and videos come from stubs/server/catalog.txt (relative to the working folder);
 * video.getSource also takes a YouTube or Vimeo page link whose id is a catalog video of that site;
 * addNotice posts a notice as the server's operator would.
 * Start: new RestServer(port) (0 = any free port, see getPort()), or
 *   java -cp target/test-classes stubs.server.RestServer <port>
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class RestServer {
	public static final String CATALOG = "stubs/server/catalog.txt";

	static final int RC_OK = 0;
	static final int RC_UNKNOWN_METHOD = 1002;
	static final int RC_BAD_PARAMETER = 1002;
	static final int RC_NO_ACCOUNT = 1100;
	static final int RC_WRONG_PASSWORD = 1101;
	static final int RC_ACCOUNT_EXISTS = 1103;
	static final int RC_NOT_SIGNED_IN = 1107;
	static final int RC_NO_FRIEND = 1330;
	static final int RC_FRIEND_EXISTS = 1201;
	static final int RC_NO_VIDEO = 1416;

	static final String SDI_ON_SERVER = "1100";
	static final int MDAT_SIZE = 32 * 1024;
	static final String SEPARATOR = "[=]";	// between the sources and durations of a video in segments

	static class Video {
		String id, sdi, date, time, title, description;
		int duration, views;
		int[] segments;		// durations of the parts a catalog video is served in, or null for one
		byte[] media, thumb;	// null for catalog videos: made on request
		String mediaName;
	}

	static class Account {
		String email, password;
		Map<String, Friend> friends = new LinkedHashMap<>();	// by lower-case e-mail
	}

	static class Friend {
		String email, nickname, status;
		int usage;
	}

	static class Item {
		String vid, title, description, thumbnail, duration, from, uri, user, sdi, webUri, syncStatus;
	}

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final String mBase;

	private final Map<String, String> mSites = new LinkedHashMap<>();		// sdi -> name
	private final List<String[]> mNotices = new ArrayList<>();			// title, description, time
	private final Map<String, Video> mVideos = new LinkedHashMap<>();		// catalog and uploads, by id
	private final Map<String, Account> mAccounts = new HashMap<>();		// by lower-case e-mail
	private final Map<String, Account> mTokens = new HashMap<>();
	private final Map<String, List<Item>> mInboxes = new HashMap<>();		// by lower-case e-mail, newest first
	private int mNextVid = 1;
	private int mNextUpload = 1;

	public RestServer(int port) throws IOException {
		for (String line : Files.readAllLines(new File(CATALOG).toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f[0].equals("site")) {
				mSites.put(f[1], f[2]);
			} else if (f[0].equals("notice")) {
				mNotices.add(new String[] { f[1], f[2], f[3] });
			} else if (f[0].equals("video")) {
				Video v = new Video();
				v.id = f[1];
				v.sdi = f[2];
				v.duration = Integer.parseInt(f[3]);
				v.date = f[4];
				v.time = f[5];
				v.views = Integer.parseInt(f[6]);
				v.title = f[7];
				v.description = f[8];
				v.segments = f.length > 9 ? Arrays.stream(f[9].split(",")).mapToInt(Integer::parseInt).toArray() : null;
				mVideos.put(v.id, v);
			}
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mServer.createContext("/videobox/rest", ex -> handle(ex, "rest"));
		mServer.createContext("/videobox/thumb/", ex -> handle(ex, "thumb"));
		mServer.createContext("/videobox/media/", ex -> handle(ex, "media"));
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "rest server");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The value for the "svr_name" setting, e.g. http://127.0.0.1:8080/videobox/rest? */
	public String getServerName() {
		return mBase + "/videobox/rest?";
	}

	/** Posts a notice that client.getVersion returns from now on. */
	public void addNotice(String title, String description, String updateTime) {
		mNotices.add(new String[] { title, description, updateTime });
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdown();
	}

	public static void main(String[] args) throws IOException {
		RestServer s = new RestServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("VideoBox stand-in REST server: svr_name=" + s.getServerName());
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex, String what) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (what.equals("rest")) {
				Map<String, String> params = query(ex.getRequestURI().getRawQuery());
				Map<String, byte[]> files = new HashMap<>();
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.startsWith("multipart/form-data")) {
					multipart(ex.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9), params, files);
				}
				String xml;
				synchronized (this) {
					xml = call(params, files);
				}
				send(ex, 200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
				return;
			}
			String name = path.substring(path.lastIndexOf('/') + 1);
			Video v;
			synchronized (this) {
				v = mVideos.get(name.indexOf('.') < 0 ? name : name.substring(0, name.indexOf('.')));
			}
			if (v == null) {
				send(ex, 404, "text/plain", new byte[0]);
			} else if (what.equals("thumb")) {
				send(ex, 200, "image/jpeg", v.thumb != null ? v.thumb : jpeg(v.id));
			} else {
				byte[] data = v.media != null ? v.media : catalogMedia(v, name);
				if (data == null) {
					send(ex, 404, "text/plain", new byte[0]);
					return;
				}
				String type = URLConnection.guessContentTypeFromName(v.media != null ? v.mediaName : name);
				type = type != null ? type : "application/octet-stream";
				String range = ex.getRequestHeaders().getFirst("Range");
				int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
				if (from > 0 && from < data.length) {
					ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
					send(ex, 206, type, Arrays.copyOfRange(data, from, data.length));
				} else {
					send(ex, 200, type, data);
				}
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return m;
	}

	/** Puts the text fields of a multipart/form-data body into params, the file parts into files (and their file names into params as "<field>.name"). */
	private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
			int headers = pos + delim.length + 2;
			int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers) + 4;
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), content);
			if (content < 4 || next < 0) {
				return;
			}
			String head = new String(body, headers, content - 4 - headers, StandardCharsets.UTF_8);
			String name = headerAttribute(head, "name");
			String filename = headerAttribute(head, "filename");
			byte[] value = Arrays.copyOfRange(body, content, next);
			if (filename == null) {
				params.put(name, new String(value, StandardCharsets.UTF_8));
			} else {
				files.put(name, value);
				params.put(name + ".name", filename);
			}
			pos = next + 2;
		}
	}

	private static String headerAttribute(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- replies ----

	private static String rc(int code) {
		return "<response rc=\"" + code + "\"/>";
	}

	private static String ok(String content) {
		return "<response rc=\"0\">" + content + "</response>";
	}

	private static String el(String name, Object value) {
		String s = value == null ? "" : value.toString();
		return "<" + name + ">" + s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	private String pageUri(Video v) {
		return mBase + "/videobox/page/" + v.id;
	}

	private String thumbUri(Video v) {
		return mBase + "/videobox/thumb/" + v.id + ".jpg";
	}

	/** The video whose page URI this server gave out, or null. */
	private Video byPage(String uri) {
		String prefix = mBase + "/videobox/page/";
		return uri != null && uri.startsWith(prefix) ? mVideos.get(uri.substring(prefix.length())) : null;
	}

	/** The catalog video of YouTube (1003) or Vimeo (1010) that a link to its page there names, or null. */
	private Video byLink(String uri) {
		Matcher m = Pattern.compile("youtube\\.com/watch\\?(?:.*&)?v=([\\w-]+)|vimeo\\.com/(\\d+)").matcher(uri == null ? "" : uri);
		Video v = m.find() ? mVideos.get(m.group(1) != null ? m.group(1) : m.group(2)) : null;
		return v != null && v.sdi.equals(m.group(1) != null ? "1003" : "1010") ? v : null;
	}

	private List<Item> inbox(String email) {
		return mInboxes.computeIfAbsent(email.toLowerCase(), k -> new ArrayList<>());
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	// ---- methods ----

	private String call(Map<String, String> p, Map<String, byte[]> files) {
		String method = p.getOrDefault("method", "");
		Account me = mTokens.get(p.getOrDefault("token", ""));
		switch (method) {
		case "user.register":
		case "user.login": {
			String account = p.get("account");
			if (empty(account) || empty(p.get("password"))) {
				return rc(RC_BAD_PARAMETER);
			}
			Account a = mAccounts.get(account.toLowerCase());
			if (method.equals("user.register")) {
				if (a != null) {
					return rc(RC_ACCOUNT_EXISTS);
				}
				a = new Account();
				a.email = account;
				a.password = p.get("password");
				mAccounts.put(account.toLowerCase(), a);
			} else if (a == null) {
				return rc(RC_NO_ACCOUNT);
			} else if (!a.password.equals(p.get("password"))) {
				return rc(RC_WRONG_PASSWORD);
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			mTokens.put(token, a);
			return ok(el("token", token));
		}
		case "client.getVersion": {
			StringBuilder sb = new StringBuilder(el("total", mNotices.size()));
			for (String[] n : mNotices) {
				sb.append("<msg>").append(el("title", n[0])).append(el("description", n[1])).append(el("updateTime", n[2])).append("</msg>");
			}
			return ok(sb.toString());
		}
		case "site.list": {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : mSites.entrySet()) {
				sb.append("<site>").append(el("name", e.getValue())).append(el("sdi", e.getKey())).append("</site>");
			}
			return ok(sb.toString());
		}
		case "video.search":
			return search(p);
		case "video.getSource": {
			Video v = byPage(p.get("uri"));
			v = v != null ? v : byLink(p.get("uri"));
			if (v == null) {
				return rc(RC_NO_VIDEO);
			}
			String media = mBase + "/videobox/media/" + v.id + (v.media != null ? v.mediaName.substring(v.mediaName.lastIndexOf('.')) : ".mp4");
			String durations = String.valueOf(v.duration);
			if (v.segments != null) {
				List<String> parts = new ArrayList<>();
				for (int i = 0; i < v.segments.length; i++) {
					parts.add(mBase + "/videobox/media/" + v.id + "." + (i + 1) + ".mp4");
					durations += SEPARATOR + v.segments[i];
				}
				media = String.join(SEPARATOR, parts);
			}
			return ok("<video>" + el("uri", p.get("uri")) + el("sdi", v.sdi) + el("videoSource", media) + el("multiDuration", durations) + el("status", "1") + "</video>");
		}
		case "":
			return rc(RC_BAD_PARAMETER);
		default:
			break;
		}
		if (!Arrays.asList("user.logout", "friend.list", "friend.add", "friend.delete", "friend.setStatus", "inbox.addItem", "inbox.deleteItem", "inbox.get", "video.share", "video.upload").contains(method)) {
			return rc(RC_UNKNOWN_METHOD);
		}
		if (me == null) {
			return rc(RC_NOT_SIGNED_IN);
		}
		return signedIn(method, me, p, files);
	}

	/** Methods that need the token of a signed-in account. */
	private String signedIn(String method, Account me, Map<String, String> p, Map<String, byte[]> files) {
		String email = p.get("email");
		Friend friend = email == null ? null : me.friends.get(email.toLowerCase());
		String status = p.get("status");
		switch (method) {
		case "user.logout":
			mTokens.remove(p.get("token"));
			return rc(RC_OK);
		case "friend.list": {
			StringBuilder sb = new StringBuilder();
			for (Friend f : me.friends.values()) {
				sb.append("<friend>").append(el("email", f.email)).append(el("friendNickname", f.nickname)).append(el("usageFactor", f.usage)).append(el("status", f.status)).append("</friend>");
			}
			return ok(sb.toString());
		}
		case "friend.add":
			if (empty(email) || (status != null && !status.equals("1") && !status.equals("2"))) {
				return rc(RC_BAD_PARAMETER);
			}
			if (friend != null) {
				return rc(RC_FRIEND_EXISTS);
			}
			friend = new Friend();
			friend.email = email;
			friend.nickname = p.getOrDefault("nickname", "");
			friend.status = status != null ? status : "2";
			me.friends.put(email.toLowerCase(), friend);
			return rc(RC_OK);
		case "friend.delete":
		case "friend.setStatus":
			if (friend == null) {
				return rc(RC_NO_FRIEND);
			}
			if (method.equals("friend.delete")) {
				me.friends.remove(email.toLowerCase());
				return rc(RC_OK);
			}
			if (!"1".equals(status) && !"2".equals(status)) {
				return rc(RC_BAD_PARAMETER);
			}
			friend.status = status;
			return rc(RC_OK);
		case "inbox.addItem": {
			if (empty(p.get("uri"))) {
				return rc(RC_BAD_PARAMETER);
			}
			Item item = item(p, me.email, "1");
			inbox(me.email).add(0, item);
			return ok("<video>" + el("vid", item.vid) + "</video>");
		}
		case "inbox.deleteItem": {
			List<Item> items = inbox(me.email);
			if ("1".equals(p.get("all"))) {
				items.clear();
				return rc(RC_OK);
			}
			return items.removeIf(i -> i.vid.equals(p.get("vid"))) ? rc(RC_OK) : rc(RC_NO_VIDEO);
		}
		case "inbox.get": {
			boolean recent = "2".equals(p.get("type"));
			StringBuilder sb = new StringBuilder();
			int total = 0;
			for (Item i : inbox(me.email)) {
				if (recent && !i.syncStatus.equals("0")) {
					continue;
				}
				total++;
				sb.append("<video>").append(el("title", i.title)).append(el("description", i.description)).append(el("thumbnail", i.thumbnail))
						.append(el("syncStatus", i.syncStatus)).append(el("duration", i.duration)).append(el("from", i.from)).append(el("uri", i.uri))
						.append(el("user", i.user)).append(el("sdi", i.sdi)).append(el("vid", i.vid)).append(el("webUri", i.webUri)).append("</video>");
				i.syncStatus = "1";
			}
			return ok(el("page", 1) + el("pageCount", 1) + el("total", total) + sb);
		}
		case "video.share": {
			if (empty(p.get("to")) || empty(p.get("uri"))) {
				return rc(RC_BAD_PARAMETER);
			}
			for (String to : p.get("to").split(",")) {
				to = to.trim();
				if (to.length() == 0) {
					continue;
				}
				Friend mine = me.friends.get(to.toLowerCase());
				if (mine != null) {
					mine.usage++;
				}
				Account recipient = mAccounts.get(to.toLowerCase());
				Friend sender = recipient == null ? null : recipient.friends.get(me.email.toLowerCase());
				if (sender == null || !sender.status.equals("1")) {
					inbox(to).add(0, item(p, me.email, "0"));
				}
			}
			return rc(RC_OK);
		}
		default: { // video.upload
			if (files.get("file") == null || empty(p.get("file.name"))) {
				return rc(RC_BAD_PARAMETER);
			}
			Video v = new Video();
			v.id = "up" + mNextUpload++;
			v.sdi = SDI_ON_SERVER;
			v.title = p.getOrDefault("title", "");
			v.description = p.getOrDefault("description", "");
			v.duration = p.getOrDefault("duration", "").matches("\\d+") ? Integer.parseInt(p.get("duration")) : 0;
			v.date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			v.time = new SimpleDateFormat("HH:mm:ss").format(new Date());
			v.media = files.get("file");
			v.mediaName = p.get("file.name").indexOf('.') < 0 ? p.get("file.name") + ".mp4" : p.get("file.name");
			v.thumb = files.get("thumbnail");
			mVideos.put(v.id, v);
			return ok("<video>" + el("uri", pageUri(v)) + el("thumbnail", thumbUri(v)) + el("sdi", v.sdi) + "</video>");
		}
		}
	}

	/** A new inbox item from the request's video fields, sent by user; its sdi is the video's own when this server gave out its page. */
	private Item item(Map<String, String> p, String user, String syncStatus) {
		Item i = new Item();
		i.vid = String.valueOf(mNextVid++);
		i.title = p.getOrDefault("title", "");
		i.description = p.getOrDefault("description", "");
		i.thumbnail = p.getOrDefault("thumbnail", "");
		i.duration = p.getOrDefault("duration", "").matches("\\d+") ? p.get("duration") : "";
		i.from = p.getOrDefault("from", "");
		i.uri = p.get("uri");
		i.user = user;
		Video v = byPage(i.uri);
		i.sdi = v != null ? v.sdi : p.getOrDefault("sdi", "");
		i.webUri = p.getOrDefault("webUri", "");
		i.syncStatus = syncStatus;
		return i;
	}

	/** Videos of the sites in "sdi" (all when absent) whose title or description holds "keyword" (ignoring case; all when absent), one page of "pageSize" (at most 50). */
	private String search(Map<String, String> p) {
		String keyword = p.getOrDefault("keyword", "").toLowerCase();
		List<String> sites = p.get("sdi") == null ? null : Arrays.asList(p.get("sdi").split(","));
		String page = p.getOrDefault("page", "1");
		String size = p.getOrDefault("pageSize", "50");
		if (!page.matches("[1-9]\\d*") || !size.matches("[1-9]\\d*")) {
			return rc(RC_BAD_PARAMETER);
		}
		int pageSize = Math.min(50, Integer.parseInt(size));
		List<Video> found = new ArrayList<>();
		for (Video v : mVideos.values()) {
			if ((sites == null ? mSites.containsKey(v.sdi) : sites.contains(v.sdi))
					&& (v.title.toLowerCase().contains(keyword) || v.description.toLowerCase().contains(keyword))) {
				found.add(v);
			}
		}
		StringBuilder sb = new StringBuilder(el("page", page) + el("pageCount", (found.size() + pageSize - 1) / pageSize));
		int first = (Integer.parseInt(page) - 1) * pageSize;
		for (int i = first; i < found.size() && i < first + pageSize; i++) {
			Video v = found.get(i);
			sb.append("<video>").append(el("title", v.title)).append(el("description", v.description)).append(el("duration", v.duration))
					.append(el("sdi", v.sdi)).append(el("thumbnail", thumbUri(v))).append(el("uri", pageUri(v))).append(el("webUri", pageUri(v)))
					.append(el("uploadDate", v.date)).append(el("uploadTime", v.time)).append(el("viewCount", v.views)).append("</video>");
		}
		return ok(sb.toString());
	}

	// ---- media made here ----

	/** The media of a catalog video: the whole video for "<id>.mp4", its segment n for "<id>.<n>.mp4"; null for no such segment. */
	private static byte[] catalogMedia(Video v, String name) {
		String[] part = name.split("\\.");
		if (part.length < 3) {
			return mp4(v.id, v.duration);
		}
		int n = part[1].matches("\\d{1,4}") ? Integer.parseInt(part[1]) : 0;
		return v.segments != null && n >= 1 && n <= v.segments.length ? mp4(v.id + "." + n, v.segments[n - 1]) : null;
	}

	/** A minimal MP4: ftyp, moov holding only mvhd (timescale 1000, the duration), and an mdat of MDAT_SIZE bytes that depend on id. */
	public static byte[] mp4(String id, int seconds) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			d.writeInt(24);
			d.writeBytes("ftypisom");
			d.writeInt(0x200);
			d.writeBytes("isommp41");
			d.writeInt(8 + 108);
			d.writeBytes("moov");
			d.writeInt(108);
			d.writeBytes("mvhd");
			d.writeInt(0);				// version 0, flags
			d.writeInt(0);				// creation time
			d.writeInt(0);				// modification time
			d.writeInt(1000);			// timescale: units per second
			d.writeInt(seconds * 1000);	// duration in those units
			d.writeInt(0x00010000);		// rate 1.0
			d.writeShort(0x0100);		// volume 1.0
			d.write(new byte[10]);		// reserved
			for (int m : new int[] { 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000 }) {
				d.writeInt(m);			// unity matrix
			}
			d.write(new byte[24]);		// pre-defined
			d.writeInt(2);				// next track id
			byte[] data = new byte[MDAT_SIZE];
			new Random(id.hashCode()).nextBytes(data);
			d.writeInt(8 + data.length);
			d.writeBytes("mdat");
			d.write(data);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A 120x90 JPEG: a colour taken from id with a white play triangle. */
	static byte[] jpeg(String id) {
		BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(new Random(id.hashCode()).nextInt(0xffffff)));
		g.fillRect(0, 0, 120, 90);
		g.setColor(Color.WHITE);
		g.fillPolygon(new int[] { 48, 48, 76 }, new int[] { 30, 60, 45 }, 3);
		g.dispose();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
