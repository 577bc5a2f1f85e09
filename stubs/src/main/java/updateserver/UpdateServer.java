// Stand-in for the update server, which cannot be had here: a plain HTTP server on this machine
// that serves a folder of APK files named <package>-<versionCode>-<versionName>.apk, each with an
// optional <same name>.txt holding its update log, and answers update checks computed from them.
//   GET /check?package=P&versionCode=N  JSON about P's newest APK: whether it is newer than N, its
//       size, its address, and, when the folder still holds version N, the size of the patch
//       between the two (the bytes between their common beginning and end); the newest app store
//       APK's address, where the folder holds one.
//   GET /<file>  the file; from an offset with "Range: bytes=N-" (206, or 416 past the end).
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

	private static final Pattern APK = Pattern.compile("([^-]+)-(\\d+)-(.+)\\.apk");
	private static final String APPSTORE_PACKAGE = "com.qihoo.appstore";

	private final File folder;
	private final HttpServer server;

	public UpdateServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/check")) {
				check(exchange);
			} else {
				serve(exchange, new File(folder, path.substring(1)));
			}
		} finally {
			exchange.close();
		}
	}

	private void check(HttpExchange exchange) throws IOException {
		String packageName = null;
		int installed = 0;
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] nameValue = pair.split("=", 2);
			String value = URLDecoder.decode(nameValue[1], "UTF-8");
			if (nameValue[0].equals("package")) {
				packageName = value;
			} else if (nameValue[0].equals("versionCode")) {
				installed = Integer.parseInt(value);
			}
		}
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		StringBuilder json = new StringBuilder("{\"packageName\":" + quote(packageName));
		Matcher newest = find(packageName, -1);
		if (newest != null) {
			File apk = new File(folder, newest.group());
			int versionCode = Integer.parseInt(newest.group(2));
			Matcher current = find(packageName, installed);
			json.append(",\"versionCode\":").append(versionCode)
					.append(",\"versionName\":").append(quote(newest.group(3)))
					.append(",\"size\":").append(apk.length())
					.append(",\"downloadUrl\":").append(quote(base + apk.getName()))
					.append(",\"isNewVersion\":").append(versionCode > installed)
					.append(",\"isPatchUpdate\":").append(current != null && versionCode > installed);
			if (current != null) {
				json.append(",\"patchUpdateSize\":").append(patchSize(new File(folder, current.group()), apk));
			}
			File log = new File(folder, apk.getName().replaceAll("\\.apk$", ".txt"));
			if (log.isFile()) {
				json.append(",\"updateLog\":").append(quote(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)));
			}
		}
		Matcher appStore = find(APPSTORE_PACKAGE, -1);
		if (appStore != null) {
			json.append(",\"appStoreDownloadUrl\":").append(quote(base + appStore.group()));
		}
		byte[] body = json.append("}").toString().getBytes(StandardCharsets.US_ASCII);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	/** The APK of packageName with versionCode, or its newest for -1; null when there is none. */
	private Matcher find(String packageName, int versionCode) {
		Matcher found = null;
		String[] names = folder.list();
		for (String name : names == null ? new String[0] : names) {
			Matcher m = APK.matcher(name);
			if (m.matches() && m.group(1).equals(packageName)) {
				int code = Integer.parseInt(m.group(2));
				if (code == versionCode || (versionCode == -1 && (found == null || code > Integer.parseInt(found.group(2))))) {
					found = m;
				}
			}
		}
		return found;
	}

	private static long patchSize(File from, File to) throws IOException {
		byte[] a = Files.readAllBytes(from.toPath());
		byte[] b = Files.readAllBytes(to.toPath());
		int same = Math.min(a.length, b.length);
		int head = 0;
		while (head < same && a[head] == b[head]) {
			head++;
		}
		int tail = 0;
		while (tail < same - head && a[a.length - 1 - tail] == b[b.length - 1 - tail]) {
			tail++;
		}
		return b.length - head - tail;
	}

	/** A JSON string in ASCII: the client reads the answer as ISO-8859-1. */
	private static String quote(String text) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				quoted.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				quoted.append(String.format("\\u%04x", (int) c));
			} else {
				quoted.append(c);
			}
		}
		return quoted.append('"').toString();
	}

	private void serve(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile() || !APK.matcher(file.getName()).matches()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		long length = file.length();
		long from = 0;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			from = Long.parseLong(range.substring(6, range.length() - 1));
			if (from >= length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		exchange.sendResponseHeaders(status, length - from);
		try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
			in.skip(from);
			in.transferTo(out);
		}
	}
}
