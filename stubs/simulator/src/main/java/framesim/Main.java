/* Frame simulator: reads the frames from a plain data file, serves each on its own TCP port and their pages over HTTP, on 127.0.0.1 only. */
package framesim;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a line-based data file in which each frame line starts a new frame and the card and param
 * lines after it attach to the latest frame and card. It then starts an HTTP server on the
 * loopback address that serves each frame's state in the data-file format, an HTML config page,
 * files from the data file's folder, uploads, and a /control endpoint that sets a card's online
 * flag or a param value. Only after that are the frames started. The HTTP port defaults to
 * firstPort + 100, and a frame's port defaults to firstPort + number - 1.
 */
public class Main {
	static int httpPort;
	static File dataDir;
	static final List<Frame> frames = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java -cp <jar> framesim.Main <dataFile> <firstPort> [httpPort]");
			System.exit(2);
		}
		File dataFile = new File(args[0]).getAbsoluteFile();
		dataDir = dataFile.getParentFile();
		int firstPort = Integer.parseInt(args[1]);
		httpPort = args.length > 2 ? Integer.parseInt(args[2]) : firstPort + 100;
		read(dataFile, firstPort);
		startHttp();
		for (Frame f : frames) {
			f.start();
		}
		log("HTTP on 127.0.0.1:" + httpPort + ", " + frames.size() + " frame(s) from " + dataFile);
	}

	static synchronized void log(String text) {
		System.out.println(LocalTime.now().withNano(0) + " " + text);
		System.out.flush();
	}

	static Map<String, String> keyValues(String line) {
		Map<String, String> map = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|\\S*)").matcher(line);
		while (m.find()) {
			map.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
		}
		return map;
	}

	static void read(File dataFile, int firstPort) throws IOException {
		Frame frame = null;
		Frame.Card card = null;
		for (String raw : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			Map<String, String> kv = keyValues(line);
			if (line.startsWith("frame")) {
				frame = new Frame(frames.size() + 1);
				frame.name = kv.getOrDefault("name", "Frame " + frame.number);
				frame.port = Integer.parseInt(kv.getOrDefault("port", Integer.toString(firstPort + frame.number - 1)));
				frame.id = kv.getOrDefault("id", "FRAME-" + frame.port);
				frame.password = kv.getOrDefault("password", "");
				frame.locked = "1".equals(kv.get("locked"));
				frame.maxclients = Integer.parseInt(kv.getOrDefault("maxclients", "0"));
				frame.index = kv.get("index");
				frames.add(frame);
				card = null;
			} else if (line.startsWith("card") && frame != null) {
				card = new Frame.Card();
				card.slot = Integer.parseInt(kv.get("slot"));
				card.type = kv.get("type");
				card.name = kv.getOrDefault("name", card.type);
				card.online = !"0".equals(kv.get("online"));
				card.datasafe = Integer.parseInt(kv.getOrDefault("datasafe", "1"));
				card.dsname = kv.getOrDefault("dsname", card.type);
				card.compat = kv.getOrDefault("compat", "");
				card.upload = kv.getOrDefault("upload", "ogp");
				card.install = Integer.parseInt(kv.getOrDefault("install", "0"));
				card.birthday = "1".equals(kv.get("birthday"));
				card.layout = kv.get("layout");
				card.index = kv.get("index");
				Frame.param(card, Frame.OID_VERSION, false, "Software Version", kv.getOrDefault("version", "1.0"), 0, true).auto = true;
				frame.cards.put(card.slot, card);
			} else if (line.startsWith("param") && card != null) {
				Frame.param(card, Integer.parseInt(kv.get("oid")), "int".equals(kv.get("type")), kv.get("name"),
						kv.getOrDefault("value", ""), Integer.parseInt(kv.getOrDefault("max", "0")), "1".equals(kv.get("ro")));
			} else {
				throw new IOException("Cannot read line of " + dataFile + ": " + raw);
			}
		}
		for (Frame f : frames) {
			f.complete();
		}
	}

	/** A frame's current state in the data-file format. */
	static String state(Frame f) {
		synchronized (f) {
			StringBuilder sb = new StringBuilder();
			sb.append("frame name=\"").append(f.name).append("\" id=").append(f.id).append(" port=").append(f.port)
					.append(" password=\"").append(f.password).append("\" locked=").append(f.locked ? 1 : 0).append('\n');
			for (Frame.Card c : f.cards.values()) {
				if (c.slot == 0 || !c.present) {
					continue;
				}
				sb.append("card slot=").append(c.slot).append(" type=").append(c.type).append(" version=")
						.append(c.params.get(Frame.OID_VERSION).value).append(" name=\"").append(c.name).append("\" online=")
						.append(c.online ? 1 : 0).append(" datasafe=").append(c.datasafe).append('\n');
				for (Frame.Param p : c.params.values()) {
					if (!p.auto) {
						sb.append("param oid=").append(p.oid).append(" type=").append(p.isInt ? "int" : "string").append(" name=\"")
								.append(p.name).append("\" value=\"").append(p.value).append("\"").append(p.max > 0 ? " max=" + p.max : "")
								.append(p.ro ? " ro=1" : "").append('\n');
					}
				}
			}
			return sb.toString();
		}
	}

	static String configPage(Frame f) {
		synchronized (f) {
			StringBuilder sb = new StringBuilder("<html><head><title>").append(esc(f.name)).append("</title></head><body><h1>")
					.append(esc(f.name)).append("</h1><p>Frame ").append(esc(f.id)).append(", access ")
					.append(f.locked ? "locked" : "unlocked").append("</p><table border=\"1\"><tr><th>Slot</th><th>Card</th><th>Type</th><th>State</th><th>Params</th></tr>");
			for (Frame.Card c : f.cards.values()) {
				if (!c.present) {
					continue;
				}
				sb.append("<tr><td>").append(c.slot).append("</td><td>").append(esc(c.name)).append("</td><td>").append(esc(c.type))
						.append("</td><td>").append(c.online ? "online" : "offline").append("</td><td>");
				for (Frame.Param p : c.params.values()) {
					if (p.oid != Frame.OID_PASSWORD) {
						sb.append(esc(p.name)).append(" = ").append(esc(p.value)).append("<br>");
					}
				}
				sb.append("</td></tr>");
			}
			return sb.append("</table></body></html>").toString();
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void startHttp() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (RuntimeException e) {
				reply(ex, 400, "text/plain", "Bad request: " + e);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String[] p = path.split("/");
		if (path.startsWith("/control")) {
			control(ex);
			return;
		}
		if (path.startsWith("/files/")) {
			file(ex, path.substring(7));
			return;
		}
		int n = p.length > 2 && "frame".equals(p[1]) && p[2].matches("\\d+") ? Integer.parseInt(p[2]) : 0;
		Frame f = n > 0 && n <= frames.size() ? frames.get(n - 1) : null;
		if (f == null) {
			reply(ex, 404, "text/plain", "Not found");
		} else if (p.length == 4 && "config".equals(p[3])) {
			reply(ex, 200, "text/html; charset=utf-8", configPage(f));
		} else if (p.length == 4 && "state".equals(p[3])) {
			reply(ex, 200, "text/plain; charset=utf-8", state(f));
		} else if (p.length == 4 && "index.xml".equals(p[3])) {
			file(ex, f.index);
		} else if (p.length == 6 && "card".equals(p[3]) && f.cards.containsKey(Integer.parseInt(p[4]))) {
			Frame.Card c = f.cards.get(Integer.parseInt(p[4]));
			if ("layout.xml".equals(p[5])) {
				file(ex, c.layout);
			} else if ("index.xml".equals(p[5])) {
				file(ex, c.index);
			} else if ("upload".equals(p[5]) && "POST".equals(ex.getRequestMethod())) {
				byte[] data = ex.getRequestBody().readAllBytes();
				f.log("HTTP upload to slot " + c.slot);
				reply(ex, 200, "text/plain", f.upload(c.slot, data));
			} else {
				reply(ex, 404, "text/plain", "Not found");
			}
		} else {
			reply(ex, 404, "text/plain", "Not found");
		}
	}

	static void control(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		Frame f = frames.get(Integer.parseInt(q.get("frame")) - 1);
		int slot = Integer.parseInt(q.get("slot"));
		String error = null;
		if (q.containsKey("online")) {
			f.setOnline(slot, "1".equals(q.get("online")));
		} else if (q.containsKey("oid")) {
			error = f.setValue(slot, Integer.parseInt(q.get("oid")), q.getOrDefault("value", ""), false);
		}
		reply(ex, error == null ? 200 : 400, "text/plain", error == null ? "OK" : error);
	}

	static void file(HttpExchange ex, String name) throws IOException {
		File file = name == null ? null : new File(dataDir, name).getCanonicalFile();
		if (file == null || !file.toPath().startsWith(dataDir.getCanonicalFile().toPath()) || !file.isFile()) {
			reply(ex, 404, "text/plain", "Not found");
			return;
		}
		String type = name.endsWith(".xml") ? "text/xml" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
		reply(ex, 200, type, Files.readAllBytes(file.toPath()));
	}

	static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
