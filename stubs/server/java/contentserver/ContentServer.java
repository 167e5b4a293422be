// Stand-in for the app's content server (its backend, which can't be had): see the comment above the class.
package contentserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/*
 * Stands in for the app's content server (its backend, which can't be had). It answers the URLs of
 * src/main/res/values/urls.xml from the sample content under stubs/content, computing every answer
 * from the files: zips, sizes, MD5, dates and the changes since a date.
 *
 * Content layout: common/ holds the files of every language, fr/ and en/ those of one language.
 * The files directly in common/ and <lang>/ make the initial zip; the files in
 * common/sentier_<id>/ and <lang>/sentier_<id>/ make the zip of trail <id>. A language's
 * date (Last-Update, lastUpdate) is the newest mtime, in seconds, of all its files, trails
 * included: the app compares a trail zip's Last-Update with the date of its content.
 *
 * GET /initial_update/<lang>                    initial zip
 * GET /check_update/<lang>/<lastUpdate>/<ids>  {"changes":[{"file":url,"size":n}],"totalSize":n,"lastUpdate":t}
 * GET /sentier/<id>/<lang>                     sentier_<id>.zip
 * GET /files/<lang>/<name>                     a changed file: sentiers.json, config.json,
 *                                               presentation.json, sentier_<id>.zip, or contenu.zip
 *                                               (the other initial files)
 * File answers carry File-Size, Last-Update and Checksum (MD5 hex). HTTP is written by hand, so
 * the header names keep their case. Anything else is a 404 without those headers.
 *
 * Run: java stubs/server/java/contentserver/ContentServer.java [port] [contentDir]
 */
public class ContentServer {

	private static final String[] JSON_FILES = { "sentiers.json", "config.json", "presentation.json" };

	private final ServerSocket serverSocket;
	private final File contentDir;
	private final Thread acceptThread;

	/** Number of coming file answers whose Checksum is wrong on purpose (tests of the client's retry). */
	public volatile int wrongChecksums = 0;

	private ContentServer(ServerSocket serverSocket, File contentDir) {
		this.serverSocket = serverSocket;
		this.contentDir = contentDir;
		this.acceptThread = new Thread(new Runnable() {
			@Override public void run() { acceptLoop(); }
		}, "ContentServer");
		this.acceptThread.setDaemon(true);
	}

	public static ContentServer start(int port, File contentDir) throws IOException {
		ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		ContentServer server = new ContentServer(socket, contentDir);
		server.acceptThread.start();
		return server;
	}

	public void stop() {
		try { serverSocket.close(); }
		catch (IOException e) { e.printStackTrace(); }
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File dir = new File(args.length > 1 ? args[1] : "stubs/content");
		ContentServer server = start(port, dir);
		System.out.println("Content server on http://127.0.0.1:" + port + "/ serving " + dir.getAbsolutePath());
		server.acceptThread.join();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				new Thread(new Runnable() {
					@Override public void run() { handle(socket); }
				}).start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			String requestLine = readLine(in);
			String host = null;
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				if (line.toLowerCase().startsWith("host:"))
					host = line.substring(5).trim();
			}
			if (requestLine == null)
				return;
			if (host == null)
				host = "127.0.0.1:" + serverSocket.getLocalPort();
			String path = requestLine.split(" ")[1];
			if (path.indexOf('?') != -1)
				path = path.substring(0, path.indexOf('?'));
			answer(socket.getOutputStream(), path, host);
			System.out.println(requestLine);
		} catch (IOException e) {
			// the client went away (DownloadService drops its header-only connection)
		} finally {
			try { socket.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r')
				sb.append((char) c);
		}
		return (c == -1 && sb.length() == 0) ? null : sb.toString();
	}

	private void answer(OutputStream out, String path, String host) throws IOException {
		String[] p = path.substring(1).split("/");
		byte[] file = null;
		if (p.length == 2 && p[0].equals("initial_update") && isLanguage(p[1])) {
			file = zip(initialFiles(p[1]));
		} else if ((p.length == 3 || p.length == 4) && p[0].equals("check_update") && isLanguage(p[1]) && p[2].matches("-?\\d+")) {
			sendJson(out, checkUpdate(p[1], Long.parseLong(p[2]), p.length == 4 ? p[3] : "", host));
			return;
		} else if (p.length == 3 && p[0].equals("sentier") && isLanguage(p[2]) && isSentier(p[2], p[1])) {
			file = zip(sentierFiles(p[2], p[1]));
		} else if (p.length == 3 && p[0].equals("files") && isLanguage(p[1])) {
			file = changedFile(p[1], p[2]);
		}
		if (file != null)
			sendFile(out, file, p[p[0].equals("sentier") ? 2 : 1]);
		else
			send(out, "404 Not Found", "text/plain", "", ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private void sendFile(OutputStream out, byte[] body, String lang) throws IOException {
		String checksum = md5(body);
		if (wrongChecksums > 0) {
			wrongChecksums--;
			checksum = md5(checksum.getBytes(StandardCharsets.US_ASCII));
		}
		String headers = "File-Size: " + body.length + "\r\n"
				+ "Last-Update: " + lastUpdate(lang) + "\r\n"
				+ "Checksum: " + checksum + "\r\n";
		send(out, "200 OK", "application/octet-stream", headers, body);
	}

	private void sendJson(OutputStream out, String json) throws IOException {
		send(out, "200 OK", "application/json; charset=utf-8", "", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(OutputStream out, String status, String contentType, String headers, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + status + "\r\n"
				+ "Content-Type: " + contentType + "\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ headers
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	// ------------------------------------------------------------------ content

	private boolean isLanguage(String lang) {
		return lang.matches("[a-z]{2}") && new File(contentDir, lang).isDirectory();
	}

	private boolean isSentier(String lang, String id) {
		return id.matches("\\d+") && !sentierFiles(lang, id).isEmpty();
	}

	/** Entry name -> file; a language's file hides a common one of the same name. */
	private TreeMap<String, File> filesIn(String... dirs) {
		TreeMap<String, File> files = new TreeMap<String, File>();
		for (String dir : dirs) {
			File[] list = new File(contentDir, dir).listFiles();
			if (list == null)
				continue;
			for (File f : list) {
				if (f.isFile())
					files.put(f.getName(), f);
			}
		}
		return files;
	}

	private TreeMap<String, File> initialFiles(String lang) {
		return filesIn("common", lang);
	}

	private TreeMap<String, File> sentierFiles(String lang, String id) {
		return filesIn("common/sentier_" + id, lang + "/sentier_" + id);
	}

	/** The initial files but the JSON ones, which the update check lists by name. */
	private TreeMap<String, File> contenuFiles(String lang) {
		TreeMap<String, File> files = initialFiles(lang);
		for (String name : JSON_FILES)
			files.remove(name);
		return files;
	}

	/** The body of /files/<lang>/<name>, or null. */
	private byte[] changedFile(String lang, String name) throws IOException {
		for (String json : JSON_FILES) {
			File f = new File(new File(contentDir, lang), json);
			if (name.equals(json) && f.isFile())
				return Files.readAllBytes(f.toPath());
		}
		if (name.equals("contenu.zip"))
			return zip(contenuFiles(lang));
		if (name.startsWith("sentier_") && name.endsWith(".zip")) {
			String id = name.substring(8, name.length() - 4);
			if (isSentier(lang, id))
				return zip(sentierFiles(lang, id));
		}
		return null;
	}

	private String checkUpdate(String lang, long since, String ids, String host) throws IOException {
		String base = "http://" + host + "/files/" + lang + "/";
		StringBuilder changes = new StringBuilder();
		long totalSize = 0;
		for (String json : JSON_FILES) {
			File f = new File(new File(contentDir, lang), json);
			if (f.isFile() && f.lastModified() / 1000 > since) {
				totalSize += addChange(changes, base + json, f.length());
			}
		}
		if (newest(contenuFiles(lang).values().toArray(new File[0])) > since) {
			totalSize += addChange(changes, base + "contenu.zip", zip(contenuFiles(lang)).length);
		}
		for (String id : ids.split("_")) {
			if (isSentier(lang, id) && newest(sentierFiles(lang, id).values().toArray(new File[0])) > since) {
				totalSize += addChange(changes, base + "sentier_" + id + ".zip", zip(sentierFiles(lang, id)).length);
			}
		}
		return "{\"changes\":[" + changes + "],\"totalSize\":" + totalSize + ",\"lastUpdate\":" + lastUpdate(lang) + "}";
	}

	private static long addChange(StringBuilder changes, String url, long size) {
		if (changes.length() > 0)
			changes.append(',');
		changes.append("{\"file\":\"").append(url).append("\",\"size\":").append(size).append('}');
		return size;
	}

	/** Newest mtime, in seconds, of all the files that the language serves. */
	private long lastUpdate(String lang) {
		return newest(new File(contentDir, "common"), new File(contentDir, lang));
	}

	private static long newest(File... files) {
		long newest = 0;
		for (File f : files) {
			if (f.isDirectory())
				newest = Math.max(newest, newest(f.listFiles()));
			else if (f.isFile())
				newest = Math.max(newest, f.lastModified() / 1000);
		}
		return newest;
	}

	/** Flat entries in name order, each dated by its file: the same files give the same bytes. */
	private static byte[] zip(Map<String, File> files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (Map.Entry<String, File> e : files.entrySet()) {
			ZipEntry entry = new ZipEntry(e.getKey());
			entry.setTime(e.getValue().lastModified());
			zip.putNextEntry(entry);
			Files.copy(e.getValue().toPath(), zip);
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
