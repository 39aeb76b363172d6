/*
 * Every file and every issued code or token lives only in memory, so each start begins again from
 * the sample folder. Unlike Google's, a token issued here never expires.
 */
package standin;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google sign-in and the Drive v2 API, which can't be reached here: a small server
 * on 127.0.0.1. The sign-in page approves at once and sends the browser on to the redirect URI
 * with a fresh code; the token endpoint trades a code it issued for a fresh access token; Drive
 * answers requests that carry a token it issued, over the files of a sample folder, and keeps
 * what the app changes while it runs. One thread serves all requests.
 */
public class GoogleStandIn {
	private static final String FOLDER = "application/vnd.google-apps.folder";
	private static final Pattern PARENT_QUERY = Pattern.compile("'([^']*)' in parents");

	private final JsonFactory json = new GsonFactory();
	private final String base;
	private final String accountName;
	private final HttpServer server;
	private final Set<String> codes = new HashSet<String>();
	private final Set<String> tokens = new HashSet<String>();
	private final Map<String, File> files = new LinkedHashMap<String, File>();
	private final Map<String, byte[]> contents = new HashMap<String, byte[]>();
	private int lastId;

	/**
	 * Listens on the port of address (such as http://127.0.0.1:18765) and serves the files of
	 * folder; the Drive account is called accountName.
	 */
	public static GoogleStandIn start(String address, java.io.File folder, String accountName)
			throws IOException {
		return new GoogleStandIn(address, folder, accountName);
	}

	private GoogleStandIn(String address, java.io.File folder, String accountName) throws IOException {
		this.base = address;
		this.accountName = accountName;
		load(folder, "root");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(address).getPort()), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void load(java.io.File folder, String parentId) throws IOException {
		for (java.io.File sample : folder.listFiles()) {
			File file = new File().setTitle(sample.getName())
					.setModifiedDate(new DateTime(sample.lastModified()))
					.setParents(Collections.singletonList(new ParentReference().setId(parentId)));
			if (sample.isDirectory()) {
				load(sample, add(file.setMimeType(FOLDER), null).getId());
			} else {
				String type = URLConnection.guessContentTypeFromName(sample.getName());
				file.setMimeType(type == null ? "application/octet-stream" : type);
				add(file, Files.readAllBytes(sample.toPath()));
			}
		}
	}

	private File add(File file, byte[] content) {
		String id = "id" + (++lastId);
		file.setId(id).setAlternateLink(base + "/file/" + id);
		if (file.getTitle() == null) {
			file.setTitle("Untitled");
		}
		if (content != null) {
			file.setDownloadUrl(base + "/download/" + id).setFileSize((long) content.length);
			contents.put(id, content);
		}
		files.put(id, file);
		return file;
	}

	private void remove(String id) {
		files.remove(id);
		contents.remove(id);
		for (File child : children(id)) {
			remove(child.getId());
		}
	}

	private List<File> children(String parentId) {
		List<File> children = new ArrayList<File>();
		for (File file : files.values()) {
			for (ParentReference parent : file.getParents()) {
				if (parent.getId().equals(parentId)) {
					children.add(file);
				}
			}
		}
		return children;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			method = method != null ? method : exchange.getRequestMethod();
			String id = path.substring(path.lastIndexOf('/') + 1);
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (path.equals("/o/oauth2/auth")) {
				String redirect = params(exchange.getRequestURI().getRawQuery()).get("redirect_uri");
				exchange.getResponseHeaders().set("Location", redirect + "?code=" + fresh(codes));
				send(exchange, 302, "text/plain", "");
			} else if (path.equals("/o/oauth2/token")) {
				Map<String, String> form = params(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
				// Only the code is checked, and each code works once; Google's token endpoint also
				// checks the client id, the secret and the redirect URI. The 3600-second lifetime
				// is only reported and never enforced.
				if (codes.remove(form.get("code"))) {
					sendJson(exchange, new GenericJson().set("access_token", fresh(tokens))
							.set("expires_in", 3600).set("token_type", "Bearer"));
				} else {
					sendJson(exchange, 400, new GenericJson().set("error", "invalid_grant"));
				}
			} else if (path.startsWith("/file/") && files.containsKey(id)) {
				sendPage(exchange, files.get(id), contents.get(id));
			} else if (authorization == null || !tokens.contains(authorization.replace("Bearer ", ""))) {
				send(exchange, 401, "text/plain", "Unauthorized");
			} else if (path.equals("/drive/v2/about")) {
				// Only the name is given, while Drive's about also reports the user, the quota and
				// more.
				sendJson(exchange, new About().setName(accountName));
			} else if (path.equals("/drive/v2/files") && method.equals("GET")) {
				Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
				// Only a parents term is read from q, and any other term, such as trashed = false,
				// is ignored, where Drive applies the whole query.
				Matcher query = PARENT_QUERY.matcher(params.get("q"));
				List<File> items = query.find() ? children(query.group(1)) : new ArrayList<File>(files.values());
				// Pages of maxResults items (100 unless asked), as Drive does; the token is the next offset.
				int from = params.containsKey("pageToken") ? Integer.parseInt(params.get("pageToken")) : 0;
				int to = Math.min(items.size(), from + (params.containsKey("maxResults") ? Integer.parseInt(params.get("maxResults")) : 100));
				sendJson(exchange, new FileList().setItems(new ArrayList<File>(items.subList(from, to)))
						.setNextPageToken(to < items.size() ? String.valueOf(to) : null));
			} else if (path.equals("/drive/v2/files") && method.equals("POST")) {
				// Creates metadata with a new id and no content, where Drive's insert can also
				// upload the content.
				sendJson(exchange, add(json.fromInputStream(body(exchange), File.class), null));
			} else if (!files.containsKey(id)) {
				send(exchange, 404, "text/plain", "Not found");
			} else if (path.startsWith("/download/")) {
				exchange.sendResponseHeaders(200, contents.get(id).length);
				exchange.getResponseBody().write(contents.get(id));
				exchange.close();
			} else if (method.equals("PATCH")) {
				// Only the title is patched; Drive's patch also applies any other writable field
				// in the body.
				File patch = json.fromInputStream(body(exchange), File.class);
				File file = files.get(id);
				if (patch.getTitle() != null) {
					file.setTitle(patch.getTitle());
				}
				sendJson(exchange, file);
			} else if (method.equals("DELETE")) {
				remove(id);
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			} else {
				send(exchange, 404, "text/plain", "Not found");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", e.toString());
		}
	}

	private static InputStream body(HttpExchange exchange) throws IOException {
		boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
		return gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
	}

	private static String fresh(Set<String> issued) {
		String value = UUID.randomUUID().toString();
		issued.add(value);
		return value;
	}

	private static Map<String, String> params(String encoded) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			String[] parts = pair.split("=", 2);
			params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
		}
		return params;
	}

	private void sendPage(HttpExchange exchange, File file, byte[] content) throws IOException {
		String text = content == null ? "" : new String(content, StandardCharsets.UTF_8);
		send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>" + escape(file.getTitle())
				+ "</title></head><body><h1>" + escape(file.getTitle()) + "</h1><pre>" + escape(text)
				+ "</pre></body></html>");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void sendJson(HttpExchange exchange, GenericJson body) throws IOException {
		sendJson(exchange, 200, body);
	}

	private void sendJson(HttpExchange exchange, int status, GenericJson body) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", json.toString(body));
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
