/*
 * Stand-in for GoodData, which can't be reached here: its REST API (/gdc) and its WebDAV upload area (/uploads),
 * as the jgooddata library and analytics-import use them. It keeps its state in memory and reads its account,
 * project-creation authorization token, TT token lifetime and one project with its datasets and reports from
 * stubs/gooddata/standin.properties (another file with -Dstandin.properties=<file>).
 *
 * Start: java stubs/gooddata/GoodDataStandIn.java [port]   (port 9080 unless given; listens on localhost only)
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GoodDataStandIn {

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static final Pattern DELETE_MAQL = Pattern.compile("\\s*DELETE\\s+FROM\\s+\\{attr\\.(\\w+)\\.factsof\\}\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

	private final Properties conf;

	private final String userId;

	private final String created = DATE_FORMAT.format(new Date());

	private final Set<String> ssTokens = new HashSet<>();

	private final Map<String, Long> ttTokens = new HashMap<>();

	private final Map<String, Project> projects = new HashMap<>();

	private final Map<String, byte[]> uploads = new HashMap<>();

	private final Map<String, String> tasks = new HashMap<>();

	/** A project: its datasets (columns and rows) and report titles. */
	static class Project {
		String title;
		String summary;
		String created;
		Map<String, List<String>> columns = new LinkedHashMap<>();
		Map<String, List<List<String>>> rows = new HashMap<>();
		List<String> reports = new ArrayList<>();
	}

	GoodDataStandIn(Properties conf) {
		this.conf = conf;
		this.userId = Integer.toHexString(conf.getProperty("login").hashCode());
		Project project = new Project();
		project.title = conf.getProperty("project.title");
		project.summary = conf.getProperty("project.summary", "");
		project.created = created;
		for (String name : conf.stringPropertyNames()) {
			if (name.startsWith("dataset.")) {
				project.columns.put(name.substring(8), Arrays.asList(conf.getProperty(name).split(",")));
				project.rows.put(name.substring(8), new ArrayList<>());
			}
		}
		if (!conf.getProperty("reports", "").isEmpty()) {
			project.reports.addAll(Arrays.asList(conf.getProperty("reports").split(",")));
		}
		projects.put(conf.getProperty("project.id"), project);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9080;
		Properties conf = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("standin.properties", "stubs/gooddata/standin.properties"))) {
			conf.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		GoodDataStandIn standIn = new GoodDataStandIn(conf);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", standIn::handle);
		server.start();
		System.out.println("GoodData stand-in em http://localhost:" + port + " (WebDAV em /uploads), projeto " + conf.getProperty("project.id"));
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/uploads")) {
				webdav(ex, path.substring("/uploads".length()), body);
			} else {
				api(ex, ex.getRequestMethod() + " " + path, body.length > 0 ? new Json(new String(body, StandardCharsets.UTF_8)).value() : null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, error(e.toString()));
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String call, Object body) throws Exception {
		Map<String, String> cookies = cookies(ex);
		if (call.equals("POST /gdc/account/login")) {
			Map<?, ?> login = (Map<?, ?>) ((Map<?, ?>) body).get("postUserLogin");
			if (!conf.getProperty("login").equals(login.get("login")) || !conf.getProperty("password").equals(login.get("password"))) {
				send(ex, 401, error("Bad login or password"));
				return;
			}
			String sst = UUID.randomUUID().toString();
			ssTokens.add(sst);
			ex.getResponseHeaders().add("Set-Cookie", "GDCAuthSST=" + sst + "; Path=/gdc/account; HttpOnly");
			send(ex, 200, json(Map.of("userLogin", Map.of("profile", "/gdc/account/profile/" + userId))));
			return;
		}
		if (call.equals("GET /gdc/account/token")) {
			if (!ssTokens.contains(cookies.get("GDCAuthSST"))) {
				send(ex, 401, error("SST token missing or ended"));
				return;
			}
			String tt = UUID.randomUUID().toString();
			ttTokens.put(tt, System.currentTimeMillis() + 1000 * Long.parseLong(conf.getProperty("tt.lifetime", "600")));
			ex.getResponseHeaders().add("Set-Cookie", "GDCAuthTT=" + tt + "; Path=/gdc; HttpOnly");
			send(ex, 200, json(Map.of("userToken", Map.of("token", tt))));
			return;
		}
		if (call.equals("DELETE /gdc/account/login/" + userId)) {
			ssTokens.remove(cookies.get("GDCAuthSST"));
			send(ex, 204, null);
			return;
		}
		Long expires = ttTokens.get(cookies.get("GDCAuthTT"));
		if (expires == null || expires < System.currentTimeMillis()) {
			send(ex, 401, error("TT token missing or expired"));
			return;
		}
		String[] part = call.split(" ")[1].split("/");
		String id = part.length > 3 ? part[3] : "";
		if (call.equals("GET /gdc/account/profile/" + userId)) {
			send(ex, 200, json(Map.of("accountSetting", Map.of("login", conf.getProperty("login"), "firstName", conf.getProperty("firstName"),
					"lastName", conf.getProperty("lastName"), "email", conf.getProperty("email"), "companyName", conf.getProperty("company"),
					"created", created, "updated", created))));
		} else if (call.equals("POST /gdc/projects")) {
			Map<?, ?> project = (Map<?, ?>) ((Map<?, ?>) body).get("project");
			Map<?, ?> meta = (Map<?, ?>) project.get("meta");
			if (!conf.getProperty("authorizationToken").equals(((Map<?, ?>) project.get("content")).get("authorizationToken"))) {
				send(ex, 403, error("Invalid authorization token"));
				return;
			}
			Project created = new Project();
			created.title = String.valueOf(meta.get("title"));
			created.summary = String.valueOf(meta.get("summary"));
			created.created = DATE_FORMAT.format(new Date());
			String newId = UUID.randomUUID().toString().replace("-", "");
			projects.put(newId, created);
			send(ex, 200, json(Map.of("uri", "/gdc/projects/" + newId)));
		} else if (call.startsWith("GET /gdc/projects/") && part.length == 4) {
			Project project = projects.get(id);
			if (project == null) {
				send(ex, 404, error("Project " + id + " not found"));
				return;
			}
			// Every project reports state ENABLED here, including one just created; in GoodData a
			// new project first reports LOADING until it is ready.
			send(ex, 200, json(Map.of("project", Map.of("meta", Map.of("title", project.title, "summary", project.summary,
					"author", "/gdc/account/profile/" + userId, "created", project.created, "updated", project.created),
					"content", Map.of("state", "ENABLED")))));
		} else if (call.startsWith("DELETE /gdc/projects/") && part.length == 4) {
			projects.remove(id);
			send(ex, 204, null);
		} else if (call.startsWith("GET /gdc/md/") && part.length >= 5 && projects.containsKey(id)) {
			get(ex, projects.get(id), part);
		} else if (call.equals("POST /gdc/md/" + id + "/etl/pull") && projects.containsKey(id)) {
			String task = String.valueOf(tasks.size() + 1);
			tasks.put(task, pull(projects.get(id), String.valueOf(((Map<?, ?>) body).get("pullIntegration"))));
			send(ex, 200, json(Map.of("pullTask", Map.of("uri", "/gdc/md/" + id + "/etl/task/" + task))));
		} else if (call.equals("POST /gdc/md/" + id + "/dml/manage") && projects.containsKey(id)) {
			String task = String.valueOf(tasks.size() + 1);
			tasks.put(task, manage(projects.get(id), String.valueOf(((Map<?, ?>) ((Map<?, ?>) body).get("manage")).get("maql"))));
			send(ex, 200, json(Map.of("uri", "/gdc/md/" + id + "/tasks/" + task + "/status")));
		} else {
			send(ex, 404, error("Not found: " + call));
		}
	}

	private void get(HttpExchange ex, Project project, String[] part) throws Exception {
		String what = String.join("/", Arrays.copyOfRange(part, 4, part.length));
		String name = part.length == 8 && part[6].startsWith("dataset.") ? part[6].substring(8) : null;
		if (what.equals("query/datasets") || what.equals("query/reports")) {
			List<Object> entries = new ArrayList<>();
			for (String title : what.endsWith("datasets") ? project.columns.keySet() : project.reports) {
				entries.add(Map.of("author", "/gdc/account/profile/" + userId, "title", title, "summary", "",
						"category", what.endsWith("datasets") ? "dataSet" : "report", "created", project.created, "updated", project.created));
			}
			send(ex, 200, json(Map.of("query", Map.of("entries", entries))));
		} else if (name != null && project.columns.containsKey(name) && what.endsWith("/manifest")) {
			send(ex, 200, json(Map.of("dataSetSLIManifest", manifest(project, name))));
		} else if (name != null && project.columns.containsKey(name) && what.endsWith("/template")) {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				out.putNextEntry(new ZipEntry("upload_info.json"));
				out.write(json(Map.of("dataSetSLIManifest", manifest(project, name))).getBytes(StandardCharsets.UTF_8));
				out.putNextEntry(new ZipEntry("dataset." + name + ".csv"));
				out.write(String.join(",", project.columns.get(name)).getBytes(StandardCharsets.UTF_8));
			}
			ex.getResponseHeaders().add("Content-Type", "application/zip");
			ex.sendResponseHeaders(200, zip.size());
			ex.getResponseBody().write(zip.toByteArray());
		} else if (what.startsWith("etl/task/") && tasks.containsKey(part[part.length - 1])) {
			send(ex, 200, json(Map.of("taskStatus", tasks.get(part[part.length - 1]))));
		} else if (what.startsWith("tasks/") && what.endsWith("/status") && tasks.containsKey(part[5])) {
			send(ex, 200, json(Map.of("taskState", Map.of("status", tasks.get(part[5])))));
		} else {
			send(ex, 404, error("Not found: " + what));
		}
	}

	private Map<String, Object> manifest(Project project, String name) {
		List<Object> parts = new ArrayList<>();
		for (String column : project.columns.get(name)) {
			parts.add(Map.of("columnName", column, "mode", "FULL"));
		}
		return Map.of("dataSet", "dataset." + name, "file", "dataset." + name + ".csv", "parts", parts);
	}

	/** Loads <dir>/upload.zip into its dataset; answers the task's status. */
	private String pull(Project project, String dir) throws Exception {
		byte[] upload = uploads.get("/" + dir + "/upload.zip");
		if (upload == null) {
			return failed("upload.zip nao encontrado em " + dir);
		}
		Map<String, byte[]> files = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(upload))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				files.put(entry.getName(), in.readAllBytes());
			}
		}
		if (!files.containsKey("upload_info.json")) {
			return failed("upload_info.json ausente em " + dir);
		}
		Map<?, ?> manifest = (Map<?, ?>) ((Map<?, ?>) new Json(new String(files.get("upload_info.json"), StandardCharsets.UTF_8)).value()).get("dataSetSLIManifest");
		String name = String.valueOf(manifest.get("dataSet")).replaceFirst("^dataset\\.", "");
		byte[] csv = files.get(String.valueOf(manifest.get("file")));
		if (!project.columns.containsKey(name) || csv == null) {
			return failed("dataset " + name + " ou arquivo " + manifest.get("file") + " inexistente");
		}
		List<List<String>> rows = csv(new String(csv, StandardCharsets.UTF_8));
		List<String> header = rows.isEmpty() ? List.of() : rows.remove(0);
		if (header.size() != project.columns.get(name).size() || !header.containsAll(project.columns.get(name))) {
			return failed("colunas de dataset." + name + " nao conferem: " + header);
		}
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).size() != header.size()) {
				return failed("dataset." + name + ", linha " + (i + 2) + ": " + rows.get(i).size() + " campos, cabecalho tem " + header.size());
			}
		}
		// Rows are always replaced, whatever mode each manifest part names; GoodData appends them
		// when a part's mode is INCREMENTAL.
		project.rows.put(name, rows);
		System.out.println("dataset." + name + ": " + rows.size() + " linhas");
		return "OK";
	}

	private String manage(Project project, String maql) {
		Matcher matcher = DELETE_MAQL.matcher(maql);
		// Only an unconditioned DELETE FROM {attr.<dataset>.factsof} is understood. Any other
		// MAQL, such as a DELETE with a WHERE clause, ends as an ERROR task here, while GoodData
		// executes it.
		if (!matcher.matches() || !project.columns.containsKey(matcher.group(1))) {
			return failed("MAQL nao suportado: " + maql);
		}
		project.rows.get(matcher.group(1)).clear();
		System.out.println("dataset." + matcher.group(1) + ": 0 linhas");
		return "OK";
	}

	private static String failed(String why) {
		System.out.println("ERROR: " + why);
		return "ERROR";
	}

	private void webdav(HttpExchange ex, String path, byte[] body) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString((conf.getProperty("login") + ":" + conf.getProperty("password")).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(auth)) {
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"GoodData\"");
			send(ex, 401, null);
		} else if (ex.getRequestMethod().equals("MKCOL")) {
			send(ex, uploads.putIfAbsent(path.replaceAll("/$", ""), new byte[0]) == null ? 201 : 405, null);
		} else if (ex.getRequestMethod().equals("PUT") && uploads.containsKey(path.substring(0, path.lastIndexOf('/')))) {
			uploads.put(path, body);
			send(ex, 201, null);
		} else {
			send(ex, 409, null);
		}
	}

	private static Map<String, String> cookies(HttpExchange ex) {
		Map<String, String> cookies = new HashMap<>();
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2) {
					cookies.putIfAbsent(pair[0], pair[1]);
				}
			}
		}
		return cookies;
	}

	private static String error(String message) {
		return json(Map.of("error", Map.of("message", message)));
	}

	private static void send(HttpExchange ex, int status, String json) {
		try {
			byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Splits a CSV text into rows of fields: comma-separated, fields optionally quoted with "" as an escaped quote. */
	static List<List<String>> csv(String text) {
		List<List<String>> rows = new ArrayList<>();
		List<String> row = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted && c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
				field.append(c);
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && (c == ',' || c == '\n')) {
				row.add(field.toString());
				field.setLength(0);
				if (c == '\n') {
					rows.add(row);
					row = new ArrayList<>();
				}
			} else if (quoted || c != '\r') {
				field.append(c);
			}
		}
		row.add(field.toString());
		rows.add(row);
		rows.removeIf(r -> r.size() == 1 && r.get(0).isEmpty());
		return rows;
	}

	static String json(Object value) {
		if (value == null) {
			return "null";
		} else if (value instanceof Map) {
			List<String> members = new ArrayList<>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				members.add(json(entry.getKey()) + ":" + json(entry.getValue()));
			}
			return "{" + String.join(",", members) + "}";
		} else if (value instanceof Collection) {
			List<String> items = new ArrayList<>();
			for (Object item : (Collection<?>) value) {
				items.add(json(item));
			}
			return "[" + String.join(",", items) + "]";
		} else if (value instanceof String) {
			StringBuilder sb = new StringBuilder("\"");
			for (char c : ((String) value).toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < ' ') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			return sb.append('"').toString();
		}
		return String.valueOf(value);
	}

	/** A small JSON reader: objects as maps, arrays as lists, strings and numbers as strings. */
	static class Json {
		private final String text;
		private int i;

		Json(String text) {
			this.text = text;
		}

		Object value() {
			skip();
			char c = text.charAt(i);
			if (c == '{' || c == '[') {
				Map<String, Object> map = new LinkedHashMap<>();
				List<Object> list = new ArrayList<>();
				i++;
				skip();
				if (text.charAt(i) == (c == '{' ? '}' : ']')) {
					i++;
				} else {
					do {
						if (c == '{') {
							skip();
							String key = string();
							skip();
							i++;
							map.put(key, value());
						} else {
							list.add(value());
						}
						skip();
					} while (text.charAt(i++) == ',');
				}
				return c == '{' ? map : list;
			}
			if (c == '"') {
				return string();
			}
			int start = i;
			while (i < text.length() && ",}] \t\r\n".indexOf(text.charAt(i)) < 0) {
				i++;
			}
			String word = text.substring(start, i);
			return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : word;
		}

		private String string() {
			StringBuilder sb = new StringBuilder();
			for (i++; text.charAt(i) != '"'; i++) {
				char c = text.charAt(i);
				if (c == '\\') {
					c = text.charAt(++i);
					if (c == 'u') {
						c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
						i += 4;
					} else {
						c = "bfnrt".indexOf(c) < 0 ? c : "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
					}
				}
				sb.append(c);
			}
			i++;
			return sb.toString();
		}

		private void skip() {
			while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
				i++;
			}
		}
	}
}
