/* Frame simulator: one simulated frame (its cards and params in memory) serving the TCP line protocol on its own port. */
package framesim;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

class Frame {
	static final int OID_VERSION = 267, OID_INDEX = 65293, OID_NAME = 4096, OID_PASSWORD = 4097, OID_ACCESS = 4098;

	static class Param {
		int oid;
		boolean isInt;
		String name;
		String value;
		int max;
		boolean ro;
		boolean auto;
	}

	static class Card {
		int slot;
		String type;
		String name;
		boolean online = true;
		boolean present = true;
		int datasafe = 1;
		String dsname;
		String compat = "";
		String upload = "ogp";
		int install;
		boolean birthday;
		String layout;
		String index;
		final Map<Integer, Param> params = new TreeMap<>();
	}

	final int number;
	String name;
	String id;
	int port;
	String password = "";
	boolean locked;
	int maxclients;
	String index;
	final Map<Integer, Card> cards = new TreeMap<>();
	private final List<Session> sessions = new CopyOnWriteArrayList<>();

	Frame(int number) {
		this.number = number;
	}

	void log(String text) {
		Main.log("frame " + number + " (" + name + "): " + text);
	}

	static String encode(Object... fields) {
		StringBuilder sb = new StringBuilder();
		for (Object f : fields) {
			sb.append(sb.length() == 0 ? "" : " ").append(URLEncoder.encode(String.valueOf(f), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	static String[] decode(String line) {
		String[] f = line.split(" ", -1);
		for (int i = 0; i < f.length; i++) {
			f[i] = URLDecoder.decode(f[i], StandardCharsets.UTF_8);
		}
		return f;
	}

	static Param param(Card card, int oid, boolean isInt, String name, String value, int max, boolean ro) {
		Param p = new Param();
		p.oid = oid;
		p.isInt = isInt;
		p.name = name;
		p.value = value;
		p.max = max;
		p.ro = ro;
		card.params.put(oid, p);
		return p;
	}

	/** The slot-0 frame controller and the automatic params, once the data file is read. */
	void complete() {
		Card mfc = new Card();
		mfc.type = "MFC";
		mfc.name = "Frame Controller";
		mfc.dsname = "MFC";
		param(mfc, OID_VERSION, false, "Software Version", "1.0", 0, true).auto = true;
		param(mfc, OID_NAME, false, "Frame Name", name, 32, false);
		param(mfc, OID_PASSWORD, false, "Master Password", password, 16, true);
		param(mfc, OID_ACCESS, true, "Access", locked ? "2" : "1", 0, true);
		cards.put(0, mfc);
		for (Card c : cards.values()) {
			if (c.index != null) {
				param(c, OID_INDEX, false, "Index URL", url("card/" + c.slot + "/index.xml"), 0, true).auto = true;
			}
		}
	}

	String url(String path) {
		return "http://127.0.0.1:" + Main.httpPort + "/frame/" + number + "/" + path;
	}

	synchronized String frameLine() {
		int offline = 0;
		for (Card c : cards.values()) {
			if (c.present && !c.online) {
				offline++;
			}
		}
		return encode("FRAME", name, locked ? 2 : 1, offline > 0 ? 1 : 0, offline > 0 ? offline + " card(s) offline" : "OK",
				url("config"), url(""), index == null ? "" : url("index.xml"));
	}

	synchronized List<String> cardLines(Card c) {
		List<String> lines = new ArrayList<>();
		String upload = "http".equals(c.upload) ? url("card/" + c.slot + "/upload") : "disabled".equals(c.upload) ? "Disabled" : "";
		lines.add(encode("CARD", c.slot, c.name, c.type, c.online ? 1 : 0, c.dsname == null ? "" : c.dsname, c.datasafe, c.compat,
				upload, c.birthday ? 1 : 0, c.online ? 0 : 2, c.online ? "OK" : "Offline"));
		for (Param p : c.params.values()) {
			lines.add(encode("PARAM", c.slot, p.oid, p.isInt ? 1 : 2, p.ro ? 1 : 0, p.max, p.name, p.value));
		}
		lines.add(encode("CARDEND", c.slot));
		return lines;
	}

	void broadcast(String line) {
		for (Session s : sessions) {
			if (s.loggedIn) {
				s.send(line);
			}
		}
	}

	void start() throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Session s = new Session(server.accept());
					sessions.add(s);
					new Thread(s, "framesim session").start();
				} catch (IOException e) {
					Main.log("accept failed: " + e);
				}
			}
		}, "framesim frame " + number);
		t.start();
		log("listening on 127.0.0.1:" + port + (locked ? " (locked)" : ""));
	}

	/** A value changed on the card (by a client, the control URL or an upload); null when fine, else why not. */
	synchronized String setValue(int slot, int oid, String value, boolean fromClient) {
		Card c = cards.get(slot);
		Param p = c == null || !c.present ? null : c.params.get(oid);
		if (p == null) {
			return "No param " + oid + " in slot " + slot;
		}
		if (fromClient && p.ro) {
			return p.name + " is read-only";
		}
		if (fromClient && !c.online) {
			return c.name + " is offline";
		}
		if (p.isInt && !value.trim().matches("-?\\d+")) {
			return p.name + ": \"" + value + "\" is not a whole number";
		}
		if (p.max > 0 && value.length() > p.max) {
			return p.name + ": at most " + p.max + " characters";
		}
		p.value = p.isInt ? value.trim() : value;
		log("slot " + slot + " " + p.name + " (" + oid + ") = " + p.value);
		broadcast(encode("VALUE", slot, oid, p.value));
		if (slot == 0 && oid == OID_NAME) {
			name = value;
			log("renamed");
			broadcast(frameLine());
		}
		return null;
	}

	synchronized void setOnline(int slot, boolean online) {
		Card c = cards.get(slot);
		if (c == null || (c.online == online && c.present)) {
			return;
		}
		c.online = online;
		log("slot " + slot + " " + c.name + (online ? " online" : " offline"));
		if (!c.present && online) {
			c.present = true;
			for (String line : cardLines(c)) {
				broadcast(line);
			}
		} else if (c.present) {
			broadcast(cardLines(c).get(0));
			broadcast(encode("ONLINE", slot, online ? 1 : 0));
		}
		broadcast(frameLine());
	}

	synchronized void remove(Card c) {
		if (c.present && !c.online) {
			c.present = false;
			log("slot " + c.slot + " " + c.name + " removed (offline)");
			broadcast(encode("REMOVED", c.slot));
			broadcast(frameLine());
		}
	}

	/** Takes an upload: a card with install= spends that many ms installing it (the frame goes on meanwhile), then applies it. */
	String upload(int slot, byte[] data) {
		Card c = cards.get(slot);
		if (c != null && c.install > 0) {
			log("slot " + slot + " installing " + data.length + " bytes");
			try {
				Thread.sleep(c.install);
			} catch (InterruptedException e) {
				return "ERROR Installation interrupted";
			}
		}
		return apply(slot, data);
	}

	/** Applies an upload file (header "key: value" lines, an empty line, then data); answers OK/WARN/ERROR + message. */
	private synchronized String apply(int slot, byte[] data) {
		Card c = cards.get(slot);
		if (c == null || !c.present || !c.online) {
			return "ERROR No card online in slot " + slot;
		}
		Map<String, String> header = new TreeMap<>();
		for (String line : new String(data, StandardCharsets.ISO_8859_1).split("\r?\n")) {
			if (line.isEmpty()) {
				break;
			}
			int colon = line.indexOf(':');
			if (colon > 0) {
				header.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		String products = header.get("products"), version = header.get("version");
		if (products == null || version == null) {
			log("slot " + slot + " upload refused: not an upload file");
			return "ERROR Not an upload file";
		}
		boolean match = false;
		for (String p : products.split(",")) {
			match |= p.trim().equalsIgnoreCase(c.type);
		}
		if (!match) {
			log("slot " + slot + " upload refused: for " + products + ", card is " + c.type);
			return "ERROR The file is for " + products + ", not for " + c.type;
		}
		String old = c.params.get(OID_VERSION).value;
		c.params.get(OID_VERSION).value = version;
		log("slot " + slot + " " + c.name + " upload of " + data.length + " bytes: version " + old + " -> " + version);
		broadcast(encode("VALUE", slot, OID_VERSION, version));
		if (compare(version, old) <= 0) {
			return "WARN Version " + version + " is not newer than " + old;
		}
		return "OK Version " + version + " installed";
	}

	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static int num(String s) {
		String d = s.replaceAll("^(\\d*).*$", "$1");
		return d.isEmpty() ? 0 : Integer.parseInt(d);
	}

	synchronized void reboot(Card c) {
		if (!c.present || !c.online) {
			return;
		}
		log("slot " + c.slot + " " + c.name + " reboots");
		setOnline(c.slot, false);
		new Thread(() -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			setOnline(c.slot, true);
		}).start();
	}

	private class Session implements Runnable {
		private final Socket socket;
		private final Writer out;
		volatile boolean loggedIn;
		private final String who;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			this.who = "client " + socket.getPort();
		}

		void send(String line) {
			try {
				synchronized (out) {
					out.write(line + "\n");
					out.flush();
				}
			} catch (IOException e) {
				// the reader side notices
			}
		}

		public void run() {
			try (socket) {
				send(encode("HELLO", id, name, locked ? 2 : 1));
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				ByteArrayOutputStream upload = null;
				int uploadSlot = 0;
				while ((line = in.readLine()) != null) {
					String[] f = decode(line);
					String cmd = f[0];
					if ("QUIT".equals(cmd)) {
						break;
					} else if ("LOGIN".equals(cmd) || "FORCE".equals(cmd)) {
						login(cmd, f.length > 1 ? f[1] : "");
					} else if (!loggedIn) {
						send(encode("DENIED", "URMRequired"));
					} else if ("SET".equals(cmd)) {
						String error = setValue(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3], true);
						if (error != null) {
							log(who + " SET refused: " + error);
							send(encode("ERROR", f[1], f[2], error));
						}
					} else if ("REFRESH".equals(cmd)) {
						Card c = cards.get(Integer.parseInt(f[1]));
						if (c != null && c.present) {
							log(who + " refreshed slot " + c.slot);
							for (String l : cardLines(c)) {
								send(l);
							}
						}
					} else if ("REMOVE".equals(cmd)) {
						Card c = cards.get(Integer.parseInt(f[1]));
						if (c != null) {
							remove(c);
						}
					} else if ("REMOVEDEAD".equals(cmd)) {
						for (Card c : new ArrayList<>(cards.values())) {
							remove(c);
						}
					} else if ("PASSWORD".equals(cmd)) {
						changePassword("1".equals(f[1]), "1".equals(f[2]), f[3]);
					} else if ("REBOOT".equals(cmd)) {
						Card c = cards.get(Integer.parseInt(f[1]));
						if (c != null) {
							reboot(c);
						}
					} else if ("UPLOAD".equals(cmd)) {
						uploadSlot = Integer.parseInt(f[1]);
						upload = new ByteArrayOutputStream();
					} else if ("DATA".equals(cmd) && upload != null) {
						upload.write(Base64.getDecoder().decode(f[1]));
					} else if ("END".equals(cmd) && upload != null) {
						String[] result = upload(uploadSlot, upload.toByteArray()).split(" ", 2);
						upload = null;
						send(encode("UPLOADED", uploadSlot, result[0], result[1]));
					}
				}
			} catch (IOException | RuntimeException e) {
				log(who + ": " + e);
			} finally {
				sessions.remove(this);
				if (loggedIn) {
					log(who + " disconnected");
				}
			}
		}

		private void login(String cmd, String pw) {
			synchronized (Frame.this) {
				int others = 0;
				for (Session s : sessions) {
					others += s != this && s.loggedIn ? 1 : 0;
				}
				String denied = null;
				if (locked && !pw.equals(password)) {
					denied = pw.isEmpty() ? "URMRequired" : "BadPassword";
				} else if ("LOGIN".equals(cmd) && maxclients > 0 && others >= maxclients) {
					denied = "Refused";
				}
				if (denied != null) {
					log(who + " " + cmd + " denied: " + denied);
					loggedIn = false;
					send(encode("DENIED", denied));
					return;
				}
				log(who + " " + cmd + " accepted");
				send(encode("OK"));
				send(frameLine());
				for (Card c : cards.values()) {
					if (c.present) {
						for (String l : cardLines(c)) {
							send(l);
						}
					}
				}
				send(encode("READY"));
				loggedIn = true;
			}
		}
	}

	synchronized void changePassword(boolean lock, boolean change, String newPassword) {
		Card mfc = cards.get(0);
		if (change) {
			password = newPassword;
			mfc.params.get(OID_PASSWORD).value = newPassword;
			broadcast(encode("VALUE", 0, OID_PASSWORD, newPassword));
		}
		locked = lock;
		mfc.params.get(OID_ACCESS).value = lock ? "2" : "1";
		broadcast(encode("VALUE", 0, OID_ACCESS, lock ? 2 : 1));
		broadcast(frameLine());
		log((change ? "master password changed to \"" + newPassword + "\", " : "") + (lock ? "locked" : "unlocked"));
	}
}
