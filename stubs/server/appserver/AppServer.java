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
	static final String CHARSET = "UTF-8";
	static final String[] PARTS = {"Intro", "Words", "Phrase", "Practice"};
	final File dataFolder;
	final HttpServer httpServer;
	final Map<String, List<Map<String, Object>>> progressByEmail = new HashMap<String, List<Map<String, Object>>>(), threads = new HashMap<String, List<Map<String, Object>>>();
	final Map<String, Object> paidOrders = new ConcurrentHashMap<String, Object>();
	final List<String> practiceRecords = new CopyOnWriteArrayList<String>();

	public AppServer(File dataDir, int port) throws IOException {
		dataFolder = dataDir;
		httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		httpServer.createContext("/", this);
	}

	public void start() {
		httpServer.start();
	}

	public void stop() {
		httpServer.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/";
	}

	public void markPaid(String orderId, String role, String endTime, String balance) {
		paidOrders.put(orderId, map("Balance", balance, "Role", role, "EndTime", endTime));
	}

	public List<Map<String, Object>> progress(String email) {
		return list(progressByEmail, email);
	}

	public List<String> practiceRecords() {
		return practiceRecords;
	}

	public static void main(String[] args) throws IOException {
		AppServer server = new AppServer(new File("stubs/server/data"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.start();
		System.out.println(server.url());
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(1), method = exchange.getRequestMethod();
			if ("GET".equals(method) && path.startsWith("files/") && path.endsWith(".zip")) {
				File folder = lesson(path);
				if (folder == null) {
					send(exchange, 404, "text/plain", "");
					return;
				}
				ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(zipBytes);
				File[] files = folder.listFiles();
				Arrays.sort(files);
				for (File file : files) {
					if (file.isFile()) {
						zip.putNextEntry(new ZipEntry(file.getName()));
						zip.write(read(new FileInputStream(file)));
					}
				}
				zip.close();
				send(exchange, 200, "application/zip", zipBytes.toByteArray());
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			parse(params, exchange.getRequestURI().getRawQuery());
			if ("POST".equals(method)) {
				parse(params, new String(read(exchange.getRequestBody()), CHARSET));
			}
			Object reply;
			try {
				reply = route(method + " " + path, params);
			} catch (IllegalArgumentException e) {
				reply = fail(e.getMessage());
			}
			if (reply == null) {
				send(exchange, 404, "text/plain", "");
			} else if (reply instanceof String) {
				send(exchange, 200, "text/plain; charset=utf-8", (String) reply);
			} else {
				send(exchange, 200, "application/json; charset=utf-8", json(reply));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	Object route(String request, Map<String, String> params) throws Exception {
		switch (request) {
		case "GET app/api/lesson/download":
			require(params, "cpid");
			return lesson("files/" + params.get("cpid")) == null ? "" : url() + "files/" + params.get("cpid");
		case "GET app/api/lesson/attribute": {
			require(params, "orgId");
			List<Object> attributes = new ArrayList<Object>();
			for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(properties("free/" + params.get("orgId") + ".properties")).entrySet()) {
				attributes.add(map("Lid", entry.getKey(), "Free", toInt(entry.getValue())));
			}
			return map("Success", true, "Records", attributes);
		}
		case "POST app/api/payment/result": {
			require(params, "orderId");
			Object order = paidOrders.get(params.get("orderId"));
			return order == null ? fail("order not paid") : map("Success", true, "Result", order);
		}
		case "POST app/api/lesson/progress": {
			require(params, "organizationID", "email", "productID", "apkey");
			String email = params.get("email"), courseId = params.get("courseID"), lessonId = params.get("lessonID"), recordText = params.get("record");
			if (!md5(email + params.get("productID") + "YOUR_APKEY_SALT").equals(params.get("apkey"))) {
				return fail("bad apkey");
			}
			String uid = properties("users.properties").getProperty(email);
			if (uid == null) {
				return fail("unknown user");
			}
			List<Map<String, Object>> stored = progress(email);
			List<Object> matching = new ArrayList<Object>();
			synchronized (stored) {
				for (String record : (recordText == null ? "" : recordText).split(",")) {
					String[] fields = record.split("\\|");
					if (fields.length < 7) {
						continue;
					}
					int found = stored.size() - 1, sum = 0;
					while (found >= 0 && !(matches(stored.get(found), "OrganizationID", fields[0]) && matches(stored.get(found), "CourseID", fields[1]) && matches(stored.get(found), "LessonID", fields[2]))) {
						found--;
					}
					Map<String, Object> merged = map("OrganizationID", fields[0], "CourseID", fields[1], "LessonID", fields[2]);
					for (int part = 0; part < PARTS.length; part++) {
						int score = toInt(fields[3 + part]);
						if (found >= 0) {
							score = Math.max(score, toInt(stored.get(found).get(PARTS[part])));
						}
						merged.put(PARTS[part], score);
						sum += score;
					}
					merged.put("Total", sum / PARTS.length);
					if (found < 0) {
						stored.add(merged);
					} else {
						stored.set(found, merged);
					}
				}
				for (Map<String, Object> storedProgress : stored) {
					if (matches(storedProgress, "OrganizationID", params.get("organizationID")) && (courseId == null || courseId.isEmpty() || matches(storedProgress, "CourseID", courseId)) && (lessonId == null || lessonId.isEmpty() || matches(storedProgress, "LessonID", lessonId))) {
						matching.add(storedProgress);
					}
				}
			}
			return map("Success", true, "Results", map("Uid", uid, "Records", matching));
		}
		case "POST app/api/practice/record":
			require(params, "orgId", "uid", "records");
			practiceRecords.add(params.get("records"));
			return map("Success", true);
		case "POST app/api/reply/ask":
			require(params, "uid", "topicId", "content");
			String time = params.get("time");
			list(threads, params.get("uid") + "|" + params.get("topicId")).add(map("Uid", params.get("uid"), "Content", params.get("content"), "Time", time == null ? "" + System.currentTimeMillis() : time));
			// falls through: the reply is the thread
		case "GET app/api/reply/thread":
			require(params, "uid", "topicId");
			return map("Success", true, "Contents", json(list(threads, params.get("uid") + "|" + params.get("topicId"))));
		}
		return null;
	}

	File lesson(String path) {
		if (path.contains("..")) {
			throw new IllegalArgumentException("bad path");
		}
		File folder = new File(dataFolder, path).getParentFile();
		return new File(folder, "practice.xml").isFile() ? folder : null;
	}

	Properties properties(String path) throws IOException {
		Properties properties = new Properties();
		File file = new File(dataFolder, path);
		if (!path.contains("..") && file.isFile()) {
			try (Reader reader = new InputStreamReader(new FileInputStream(file), CHARSET)) {
				properties.load(reader);
			}
		}
		return properties;
	}

	static <T> List<T> list(Map<String, List<T>> lists, String key) {
		synchronized (lists) {
			List<T> values = lists.get(key);
			if (values == null) {
				lists.put(key, values = new CopyOnWriteArrayList<T>());
			}
			return values;
		}
	}

	static void require(Map<String, String> params, String... names) {
		for (String name : names) {
			if (params.get(name) == null || params.get(name).isEmpty()) {
				throw new IllegalArgumentException("missing " + name);
			}
		}
	}

	static boolean matches(Map<String, Object> record, String key, String value) {
		return value.equals(String.valueOf(record.get(key)));
	}

	static int toInt(Object value) {
		return (int) Double.parseDouble(String.valueOf(value).trim());
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static Map<String, Object> fail(String message) {
		return map("Success", false, "Message", message);
	}

	static String md5(String text) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(CHARSET))));
	}

	static String json(Object value) {
		StringBuilder builder = new StringBuilder();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				builder.append(builder.length() > 0 ? "," : "").append(json(String.valueOf(entry.getKey()))).append(':').append(json(entry.getValue()));
			}
			return "{" + builder + "}";
		}
		if (value instanceof Collection) {
			for (Object element : (Collection<?>) value) {
				builder.append(builder.length() > 0 ? "," : "").append(json(element));
			}
			return "[" + builder + "]";
		}
		if (value == null || value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		}
		for (char character : value.toString().toCharArray()) {
			builder.append(character == '"' || character == '\\' ? "\\" + character : character < ' ' ? String.format("\\u%04x", (int) character) : "" + character);
		}
		return "\"" + builder + "\"";
	}

	static void parse(Map<String, String> params, String query) throws IOException {
		if (query != null) {
			for (String pair : query.split("&")) {
				int separator = pair.indexOf('=');
				if (separator > 0) {
					params.put(URLDecoder.decode(pair.substring(0, separator), CHARSET), URLDecoder.decode(pair.substring(separator + 1), CHARSET));
				}
			}
		}
	}

	static byte[] read(InputStream input) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = input.read(buffer)) > 0;) {
			bytes.write(buffer, 0, count);
		}
		input.close();
		return bytes.toByteArray();
	}

	static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		send(exchange, code, type, body.getBytes(CHARSET));
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
