/*
 * Stand-in for the app's own server (www.app-server.example, www.service.example and
 * www.notice-server.example), which can't be had. It keeps accounts, sessions, SMS codes,
 * uploads, points and the check log in memory, seeded with events and property records from
 * seed.json beside it. The SMS gateway is not rebuilt: each code is printed on the output.
 * Points are bought, and this stand-in never grants any: only a test's own call sets them.
 * start() serves on a free loopback port and makes it the JVM's HTTP proxy, so the app's URLs
 * reach it unchanged.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {

	static final File DIR = new File("stubs/server");
	static final String[] USER_FIELDS = { "real_name", "mobile", "gender", "points", "valid_date", "invite_code",
			"business_card", "id_card" };

	/** Seed data, newest event first; a test may trim it. */
	public final JSONArray events = new JSONArray();
	public final JSONArray records;
	/** Accounts by mobile; only a test's own call may set their points and valid_date. */
	public final Map<String, JSONObject> accounts = new HashMap<>();
	/** The last code sent by SMS to each mobile. */
	public final Map<String, String> codes = new HashMap<>();

	private final Map<String, String> sessions = new HashMap<>();
	/** Uploaded pictures by name. */
	public final Map<String, byte[]> uploads = new HashMap<>();
	private final List<JSONObject> checks = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer http;

	public static AppServer start() throws Exception {
		AppServer server = new AppServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.http.getAddress().getPort()));
		return server;
	}

	private AppServer() throws Exception {
		JSONObject seed = new JSONObject(Files.readString(new File(DIR, "seed.json").toPath()));
		List<JSONObject> sorted = list(seed.getJSONArray("events"), e -> true);
		sorted.sort((a, b) -> b.optString("createtime").compareTo(a.optString("createtime")));
		sorted.forEach(events::put);
		records = seed.getJSONArray("records");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			byte[] body = in.readAllBytes();
			String path = ex.getRequestURI().getPath();
			if (ex.getRequestMethod().equals("GET")) {
				byte[] file = path.startsWith("/upload/") ? uploads.get(path.substring(8))
						: path.startsWith("/pictures/") ? read(new File(DIR, path)) : null;
				reply(ex, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
				return;
			}
			String sid;
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (cookie != null && cookie.startsWith("SID=") && sessions.containsKey(cookie.substring(4))) {
				sid = cookie.substring(4);
			} else {
				sid = Long.toHexString(random.nextLong());
				sessions.put(sid, "");
				ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
			}
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			JSONObject answer = path.equals("/uploadC") ? upload(type, body)
					: answer(path, sid, form(new String(body, StandardCharsets.UTF_8)));
			reply(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException | RuntimeException e) {
			reply(ex, 500, "text/plain; charset=UTF-8", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject answer(String path, String sid, Map<String, String> form) throws JSONException {
		String mobile = form.getOrDefault("mobile", "");
		JSONObject user = accounts.get(sessions.get(sid));
		switch (path) {
		case "/loginSubmit": {
			JSONObject account = accounts.get(mobile);
			if (account == null || !account.getString("password").equals(form.get("password"))) {
				return msg("手机号或密码错误");
			}
			sessions.put(sid, mobile);
			return msg("ok");
		}
		case "/appSignOut":
			sessions.remove(sid);
			return msg("ok");
		case "/getUserFromSession":
			return user == null ? msg("请先登录") : new JSONObject(user, USER_FIELDS);
		case "/validateTelephone":
			return msg(accounts.containsKey(mobile) ? "该手机号已注册" : "ok");
		case "/authCode/getAuthcode": {
			boolean register = "1".equals(form.get("type"));
			if (!mobile.matches("1\\d{10}")) {
				return msg("手机号格式不正确");
			} else if (register == accounts.containsKey(mobile)) {
				return msg(register ? "该手机号已注册" : "该手机号尚未注册");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(mobile, code);
			System.out.println("SMS to " + mobile + ": " + code);
			return msg("ok");
		}
		case "/appFindPswd": {
			JSONObject account = accounts.get(mobile);
			String password = form.getOrDefault("shal_password", "");
			if (account == null || password.isEmpty()) {
				return msg("error");
			} else if (!useCode(mobile, form.get("authcode"))) {
				return msg("authError");
			}
			account.put("password", password);
			return msg("ok");
		}
		case "/signSubmit":
			return signSubmit(form.getOrDefault("formData", ""));
		case "/uploadC/removePics": {
			String src = form.getOrDefault("src", "");
			return msg(uploads.remove(src.substring(src.lastIndexOf('/') + 1)) == null ? "图片不存在" : "ok");
		}
		case "/initEvent":
			return latest(4);
		case "/initNotice":
			return latest(5);
		case "/getEventList":
			return page(list(events, e -> true), form);
		case "/getEventDetail":
			return byId(events, form.get("id"), "活动不存在");
		case "/searchFanginfo": {
			String conditions = form.getOrDefault("conditions", "");
			JSONObject filter = new JSONObject(conditions.isEmpty() ? "{}" : conditions);
			return page(list(records, r -> {
				for (String key : filter.keySet()) {
					if (!r.optString(key).contains(filter.optString(key))) {
						return false;
					}
				}
				return true;
			}), form);
		}
		case "/getFanginfoDetail":
			return byId(records, form.get("id"), "记录不存在");
		case "/saveQuerylog":
			return saveQuerylog(user, byId(records, form.get("userdata_id"), "记录不存在"));
		case "/myQuerylogApp": {
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject check : checks) {
				if (user != null && check.get("mobile").equals(user.get("mobile"))) {
					mine.add(0, check);
				}
			}
			return page(mine, form);
		}
		default:
			return msg("未知请求：" + path);
		}
	}

	private JSONObject signSubmit(String formData) throws JSONException {
		Map<String, String> data = new HashMap<>();
		for (String pair : formData.split("&")) {
			String[] kv = pair.split("=", 2);
			data.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String mobile = data.getOrDefault("mobile", "");
		for (String required : new String[] { "mobile", "real_name", "gender", "firstpwd", "business_card", "id_card" }) {
			if (data.getOrDefault(required, "").isEmpty()) {
				return msg("error");
			}
		}
		if (accounts.containsKey(mobile) || !data.get("gender").matches("[01]")) {
			return msg("error");
		} else if (!useCode(mobile, data.get("authcode"))) {
			return msg("authError");
		}
		JSONObject account = new JSONObject().put("password", data.get("firstpwd")).put("points", 0).put("valid_date", "")
				.put("gender", Integer.parseInt(data.get("gender")));
		for (String field : new String[] { "mobile", "real_name", "invite_code", "business_card", "id_card" }) {
			account.put(field, data.getOrDefault(field, ""));
		}
		accounts.put(mobile, account);
		return msg("ok");
	}

	private JSONObject saveQuerylog(JSONObject user, JSONObject record) throws JSONException {
		if (user == null) {
			return msg("请先登录");
		} else if (!record.has("id")) {
			return record;
		} else if (user.getInt("points") <= 0) {
			return msg("您的点数不足，请先购买点数");
		} else if (user.getString("valid_date").compareTo(LocalDate.now().toString()) < 0) {
			return msg("您的账户已过期，请续费");
		}
		user.put("points", user.getInt("points") - 1);
		checks.add(new JSONObject(record, new String[] { "surname", "telephone", "address" }).put("mobile", user.get("mobile"))
				.put("id", checks.size() + 1).put("create_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
		return msg("ok");
	}

	private JSONObject upload(String type, byte[] body) throws JSONException {
		// bytes as ISO-8859-1 chars, so that string offsets are byte offsets
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int b = type == null ? -1 : type.indexOf("boundary=");
		int name = text.indexOf("filename=\"");
		int start = text.indexOf("\r\n\r\n", Math.max(name, 0));
		if (b < 0 || name < 0 || start < 0) {
			return new JSONObject().put("error", 1).put("message", "请选择图片");
		}
		String fileName = text.substring(name + 10, text.indexOf('"', name + 10));
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		int end = text.indexOf("\r\n--" + type.substring(b + 9), start + 4);
		if (!ext.matches("jpe?g|png|gif|bmp") || end <= start + 4) {
			return new JSONObject().put("error", 1).put("message", "只能上传图片");
		}
		String src = Long.toHexString(random.nextLong()) + "." + ext;
		uploads.put(src, text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1));
		return new JSONObject().put("error", 0).put("src", src);
	}

	private boolean useCode(String mobile, String code) {
		boolean ok = code != null && code.equals(codes.get(mobile));
		if (ok) {
			codes.remove(mobile);
		}
		return ok;
	}

	private JSONObject latest(int count) throws JSONException {
		return new JSONObject().put("list", new JSONArray(list(events, e -> true).subList(0, Math.min(count, events.length()))));
	}

	private static JSONObject page(List<JSONObject> rows, Map<String, String> form) throws JSONException {
		int now = Math.max(1, Integer.parseInt(form.getOrDefault("nowPage", "1")));
		List<JSONObject> shown = rows.subList(Math.min(rows.size(), (now - 1) * 10), Math.min(rows.size(), now * 10));
		return new JSONObject().put("size", new JSONObject().put("rowcount", rows.size())).put("list", new JSONArray(shown));
	}

	private static JSONObject byId(JSONArray rows, String id, String missing) throws JSONException {
		List<JSONObject> found = list(rows, r -> r.optString("id").equals(id));
		return found.isEmpty() ? msg(missing) : found.get(0);
	}

	private static List<JSONObject> list(JSONArray rows, Predicate<JSONObject> keep) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) {
			if (keep.test(rows.optJSONObject(i))) {
				list.add(rows.optJSONObject(i));
			}
		}
		return list;
	}

	private static JSONObject msg(String msg) throws JSONException {
		return new JSONObject().put("msg", msg);
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static byte[] read(File file) throws IOException {
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
