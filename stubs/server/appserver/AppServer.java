// Stand-in for the app's server (learning-app API): serves lessons, attributes, progress, payments and replies
// from its data folder (users.properties, free/ORG.properties, files/ORG/COURSE/LESSON/).
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppServer implements HttpHandler {
	static final String U = "UTF-8";
	static final String[] P = {"Intro", "Words", "Phrase", "Practice"};
	final File dir;
	final HttpServer hs;
	final Map<String, List<Map<String, Object>>> prog = new HashMap<String, List<Map<String, Object>>>(), talk = new HashMap<String, List<Map<String, Object>>>();
	final Map<String, Object> paid = new ConcurrentHashMap<String, Object>();
	final List<String> recs = new CopyOnWriteArrayList<String>();

	public AppServer(File dataDir, int port) throws IOException {
		dir = dataDir;
		hs = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		hs.createContext("/", this);
	}

	public void start() {
		hs.start();
	}

	public void stop() {
		hs.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + hs.getAddress().getPort() + "/";
	}

	public void markPaid(String orderId, String role, String endTime, String balance) {
		paid.put(orderId, m("Balance", balance, "Role", role, "EndTime", endTime));
	}

	public List<Map<String, Object>> progress(String email) {
		return list(prog, email);
	}

	public List<String> practiceRecords() {
		return recs;
	}

	public static void main(String[] args) throws IOException {
		AppServer s = new AppServer(new File("stubs/server/data"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.start();
		System.out.println(s.url());
	}

	public void handle(HttpExchange x) throws IOException {
		try {
			String p = x.getRequestURI().getPath().substring(1), k = x.getRequestMethod();
			if ("GET".equals(k) && p.startsWith("files/") && p.endsWith(".zip")) {
				File d = lesson(p);
				if (d == null) {
					send(x, 404, "text/plain", "");
					return;
				}
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				ZipOutputStream z = new ZipOutputStream(b);
				File[] fs = d.listFiles();
				Arrays.sort(fs);
				for (File f : fs)
					if (f.isFile()) {
						z.putNextEntry(new ZipEntry(f.getName()));
						z.write(read(new FileInputStream(f)));
					}
				z.close();
				send(x, 200, "application/zip", b.toByteArray());
				return;
			}
			Map<String, String> a = new HashMap<String, String>();
			parse(a, x.getRequestURI().getRawQuery());
			if ("POST".equals(k))
				parse(a, new String(read(x.getRequestBody()), U));
			Object r;
			try {
				r = route(k + " " + p, a);
			} catch (IllegalArgumentException e) {
				r = fail(e.getMessage());
			}
			if (r == null)
				send(x, 404, "text/plain", "");
			else if (r instanceof String)
				send(x, 200, "text/plain; charset=utf-8", (String) r);
			else
				send(x, 200, "application/json; charset=utf-8", j(r));
		} catch (Exception e) {
			send(x, 500, "text/plain", String.valueOf(e));
		}
	}

	Object route(String k, Map<String, String> a) throws Exception {
		switch (k) {
		case "GET app/api/lesson/download":
			need(a, "cpid");
			return lesson("files/" + a.get("cpid")) == null ? "" : url() + "files/" + a.get("cpid");
		case "GET app/api/lesson/attribute": {
			need(a, "orgId");
			List<Object> l = new ArrayList<Object>();
			for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(props("free/" + a.get("orgId") + ".properties")).entrySet())
				l.add(m("Lid", e.getKey(), "Free", num(e.getValue())));
			return m("Success", true, "Records", l);
		}
		case "POST app/api/payment/result": {
			need(a, "orderId");
			Object o = paid.get(a.get("orderId"));
			return o == null ? fail("order not paid") : m("Success", true, "Result", o);
		}
		case "POST app/api/lesson/progress": {
			need(a, "organizationID", "email", "productID", "apkey");
			String em = a.get("email"), c = a.get("courseID"), ls = a.get("lessonID"), rec = a.get("record");
			if (!md5(em + a.get("productID") + "YOUR_APKEY_SALT").equals(a.get("apkey")))
				return fail("bad apkey");
			String uid = props("users.properties").getProperty(em);
			if (uid == null)
				return fail("unknown user");
			List<Map<String, Object>> l = progress(em);
			List<Object> out = new ArrayList<Object>();
			synchronized (l) {
				for (String r : (rec == null ? "" : rec).split(",")) {
					String[] v = r.split("\\|");
					if (v.length < 7)
						continue;
					int i = l.size() - 1, t = 0;
					while (i >= 0 && !(is(l.get(i), "OrganizationID", v[0]) && is(l.get(i), "CourseID", v[1]) && is(l.get(i), "LessonID", v[2])))
						i--;
					Map<String, Object> n = m("OrganizationID", v[0], "CourseID", v[1], "LessonID", v[2]);
					for (int q = 0; q < 4; q++) {
						int s = num(v[3 + q]);
						if (i >= 0)
							s = Math.max(s, num(l.get(i).get(P[q])));
						n.put(P[q], s);
						t += s;
					}
					n.put("Total", t / 4);
					if (i < 0)
						l.add(n);
					else
						l.set(i, n);
				}
				for (Map<String, Object> o : l)
					if (is(o, "OrganizationID", a.get("organizationID")) && (c == null || c.isEmpty() || is(o, "CourseID", c)) && (ls == null || ls.isEmpty() || is(o, "LessonID", ls)))
						out.add(o);
			}
			return m("Success", true, "Results", m("Uid", uid, "Records", out));
		}
		case "POST app/api/practice/record":
			need(a, "orgId", "uid", "records");
			recs.add(a.get("records"));
			return m("Success", true);
		case "POST app/api/reply/ask":
			need(a, "uid", "topicId", "content");
			String t = a.get("time");
			list(talk, a.get("uid") + "|" + a.get("topicId")).add(m("Uid", a.get("uid"), "Content", a.get("content"), "Time", t == null ? "" + System.currentTimeMillis() : t));
			// falls through: the reply is the thread
		case "GET app/api/reply/thread":
			need(a, "uid", "topicId");
			return m("Success", true, "Contents", j(list(talk, a.get("uid") + "|" + a.get("topicId"))));
		}
		return null;
	}

	File lesson(String path) {
		if (path.contains(".."))
			throw new IllegalArgumentException("bad path");
		File d = new File(dir, path).getParentFile();
		return new File(d, "practice.xml").isFile() ? d : null;
	}

	Properties props(String path) throws IOException {
		Properties p = new Properties();
		File f = new File(dir, path);
		if (!path.contains("..") && f.isFile())
			try (Reader r = new InputStreamReader(new FileInputStream(f), U)) {
				p.load(r);
			}
		return p;
	}

	static <T> List<T> list(Map<String, List<T>> s, String k) {
		synchronized (s) {
			List<T> l = s.get(k);
			if (l == null)
				s.put(k, l = new CopyOnWriteArrayList<T>());
			return l;
		}
	}

	static void need(Map<String, String> a, String... names) {
		for (String n : names)
			if (a.get(n) == null || a.get(n).isEmpty())
				throw new IllegalArgumentException("missing " + n);
	}

	static boolean is(Map<String, Object> o, String k, String v) {
		return v.equals(String.valueOf(o.get(k)));
	}

	static int num(Object o) {
		return (int) Double.parseDouble(String.valueOf(o).trim());
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	static Map<String, Object> fail(String msg) {
		return m("Success", false, "Message", msg);
	}

	static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(U))));
	}

	static String j(Object o) {
		StringBuilder b = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				b.append(b.length() > 0 ? "," : "").append(j(String.valueOf(e.getKey()))).append(':').append(j(e.getValue()));
			return "{" + b + "}";
		}
		if (o instanceof Collection) {
			for (Object e : (Collection<?>) o)
				b.append(b.length() > 0 ? "," : "").append(j(e));
			return "[" + b + "]";
		}
		if (o == null || o instanceof Number || o instanceof Boolean)
			return String.valueOf(o);
		for (char c : o.toString().toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
		return "\"" + b + "\"";
	}

	static void parse(Map<String, String> a, String s) throws IOException {
		if (s != null)
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					a.put(URLDecoder.decode(kv.substring(0, i), U), URLDecoder.decode(kv.substring(i + 1), U));
			}
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}

	static void send(HttpExchange x, int code, String type, String body) throws IOException {
		send(x, code, type, body.getBytes(U));
	}

	static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			x.getResponseBody().write(b);
		x.close();
	}
}
