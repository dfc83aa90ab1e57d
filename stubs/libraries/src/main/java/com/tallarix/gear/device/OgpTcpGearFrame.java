/* Stand-in for the maker's frame library: a frame reached over TCP, speaking our line protocol with the frame simulator. */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.IntConsumer;

public class OgpTcpGearFrame extends GearFrame implements IConnectableGearFrame {
	private Socket socket;
	private BufferedReader in;
	private Writer out;
	private final LinkedBlockingQueue<String[]> replies = new LinkedBlockingQueue<>();
	private final ReentrantLock requestLock = new ReentrantLock();
	private final Map<Integer, OgpDevice> pending = new HashMap<>();
	private volatile ConnectionResponse forceType = ConnectionResponse.None;
	private volatile String backupIdentifier;
	private volatile String[] urls = new String[3];

	public OgpTcpGearFrame(ConnectionSettings settings) {
		super(settings);
	}

	/** One protocol line: fields URL-encoded, separated by single spaces. */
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

	/** The frame's greeting (HELLO id name urmState), null when it is no frame. */
	private static String[] readGreeting(BufferedReader in) throws IOException {
		String line = in.readLine();
		String[] hello = line == null ? null : decode(line);
		return hello != null && hello.length >= 4 && "HELLO".equals(hello[0]) ? hello : null;
	}

	/** Connects, reads the frame's greeting and hangs up; null when it is no frame. */
	public static String[] readHello(String address, int port, int timeoutMs) throws IOException {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(address, port), timeoutMs);
			s.setSoTimeout(timeoutMs);
			String[] hello = readGreeting(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)));
			s.getOutputStream().write((encode("QUIT") + "\n").getBytes(StandardCharsets.UTF_8));
			return hello;
		}
	}

	/** Opens the connection and reads the greeting; DashboardSettings.openConnection then logs in. */
	public void open(int timeoutMs) throws IOException {
		String address = settings.getSetting("address");
		int port = Integer.parseInt(settings.getSetting("port").trim());
		socket = new Socket();
		socket.connect(new InetSocketAddress(address, port), timeoutMs);
		socket.setSoTimeout(timeoutMs);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		String[] hello = readGreeting(in);
		if (hello == null) {
			socket.close();
			throw new IOException("No frame answers at " + address + ":" + port);
		}
		socket.setSoTimeout(0);
		hardwareIdentifier = hello[1];
		name = hello[2];
		urmState = Integer.parseInt(hello[3]);
		settings.setPersistentSetting("hardwareID", hardwareIdentifier);
		Thread reader = new Thread(this::readLoop, "Frame " + address + ":" + port);
		reader.setDaemon(true);
		reader.start();
	}

	private void write(Object... fields) throws IOException {
		synchronized (out) {
			out.write(encode(fields) + "\n");
			out.flush();
		}
	}

	/** Sends a command; a failure shows up as a lost connection. */
	void send(Object... fields) {
		try {
			write(fields);
		} catch (IOException e) {
			System.err.println("Frame " + name + ": cannot send " + fields[0] + ": " + e);
		}
	}

	private String[] poll(long timeout) throws InterruptedException, IOException {
		String[] r = replies.poll(timeout <= 0 ? Long.MAX_VALUE : timeout, TimeUnit.MILLISECONDS);
		if (r != null && "CLOSED".equals(r[0])) {
			throw new IOException("Connection to " + name + " closed");
		}
		return r;
	}

	private ConnectionResponse login(String command, String password, long timeout) throws InterruptedException, IOException {
		requestLock.lock();
		try {
			replies.clear();
			write(command, password == null ? "" : password);
			String[] r = poll(timeout);
			if (r != null && "OK".equals(r[0])) {
				poll(timeout);
			}
			return forceType;
		} finally {
			requestLock.unlock();
		}
	}

	@Override
	public ConnectionResponse getForceType() {
		return forceType;
	}

	@Override
	public ConnectionResponse tryMasterPassword(String password, boolean force, boolean wait, long timeout) throws InterruptedException, IOException {
		String command = force ? "FORCE" : "LOGIN";
		if (!wait) {
			new Thread(() -> {
				try {
					login(command, password, timeout);
				} catch (InterruptedException | IOException e) {
					System.err.println("Frame " + name + ": " + e);
				}
			}, "Login " + name).start();
			return forceType;
		}
		return login(command, password, timeout);
	}

	@Override
	public ConnectionResponse forceConnect(boolean wait, long timeout) throws InterruptedException, IOException {
		return tryMasterPassword(DashboardSettings.getFrameConnectionManager().getDefaultPasswordToTry(), true, wait, timeout);
	}

	/** Logs in again with the password to try (after a user change or a password for all frames). */
	@Override
	public void reconnect() {
		try {
			login("LOGIN", DashboardSettings.getFrameConnectionManager().getDefaultPasswordToTry(), 10000);
		} catch (InterruptedException | IOException e) {
			System.err.println("Frame " + name + ": " + e);
		}
	}

	String upload(int slot, byte[] data, IntConsumer progress) throws IOException {
		requestLock.lock();
		try {
			replies.clear();
			write("UPLOAD", slot, data.length);
			for (int off = 0; off < data.length; off += 4096) {
				int n = Math.min(4096, data.length - off);
				write("DATA", Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, off, off + n)));
				progress.accept(off + n);
			}
			write("END");
			String[] r = poll(60000);
			if (r == null || !"UPLOADED".equals(r[0])) {
				throw new IOException("The frame did not answer the upload");
			}
			return r[2] + " " + r[3];
		} catch (InterruptedException e) {
			throw new IOException("Upload interrupted", e);
		} finally {
			requestLock.unlock();
		}
	}

	private void readLoop() {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				try {
					handle(decode(line));
				} catch (RuntimeException e) {
					System.err.println("Frame " + name + ": cannot handle \"" + line + "\"");
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			// the connection ended
		}
		replies.add(new String[] {"CLOSED"});
		if (!closed) {
			setStatus(3, "Connection lost");
			closeNow(CLOSE_CONNECTION_LOST);
		}
	}

	private Device device(int slot) {
		Device d = pending.get(slot);
		return d != null ? d : devices.get(slot);
	}

	private void handle(String[] f) {
		switch (f[0]) {
		case "OK":
			forceType = ConnectionResponse.None;
			replies.add(f);
			break;
		case "DENIED":
			forceType = ConnectionResponse.valueOf(f[1]);
			online = false;
			setStatus(3, "Permission denied: " + f[1]);
			replies.add(f);
			break;
		case "READY":
			online = true;
			fireStatusChanged();
			replies.add(f);
			break;
		case "UPLOADED":
			replies.add(f);
			break;
		case "FRAME":
			if (!f[1].equals(name)) {
				super.setName(f[1]);
			}
			urmState = Integer.parseInt(f[2]);
			urls = new String[] {f[5], f[6], f[7]};
			applyUrls(true);
			setStatus(Integer.parseInt(f[3]), f[4]);
			break;
		case "CARD": {
			int slot = Integer.parseInt(f[1]);
			OgpDevice d = (OgpDevice) device(slot);
			if (d != null && !d.type.equals(f[3])) {
				removeDevice(d);
				d = null;
			}
			if (d == null) {
				d = new OgpDevice(this, slot, f[2], f[3]);
				pending.put(slot, d);
			}
			d.update(f);
			break;
		}
		case "PARAM": {
			Device d = device(Integer.parseInt(f[1]));
			ObjectID oid = OIDUtils.getFrom(f[2]);
			Param<?> p = d.params.get(oid);
			if (p == null) {
				d.params.put(Param.create(d, oid, f[6], Integer.parseInt(f[3]), "1".equals(f[4]), Integer.parseInt(f[5]), f[7]));
			} else {
				d.applyParamValue(p, f[7]);
			}
			break;
		}
		case "CARDEND": {
			OgpDevice d = pending.remove(Integer.parseInt(f[1]));
			if (d != null) {
				d.initialized = true;
				addDevice(d);
			} else {
				device(Integer.parseInt(f[1])).fireDeviceChanged();
			}
			break;
		}
		case "VALUE": {
			Device d = device(Integer.parseInt(f[1]));
			d.applyParamValue(d.params.get(OIDUtils.getFrom(f[2])), f[3]);
			break;
		}
		case "ERROR": {
			Device d = device(Integer.parseInt(f[1]));
			d.firePropertyUpdated(Device.PARAM_ERROR, d.params.get(OIDUtils.getFrom(f[2])), f[3]);
			break;
		}
		case "ONLINE":
			((OgpDevice) device(Integer.parseInt(f[1]))).setOnline("1".equals(f[2]));
			break;
		case "REMOVED": {
			Device d = devices.get(Integer.parseInt(f[1]));
			if (d != null) {
				removeDevice(d);
			}
			break;
		}
		default:
			break;
		}
	}

	/** The frame's own URLs go into temporary settings: config-url, base-url, index-url. */
	private void applyUrls(boolean fire) {
		String[] keys = {"config-url", "base-url", "index-url"};
		for (int i = 0; i < keys.length; i++) {
			String old = settings.getSetting(keys[i]);
			settings.setTemporarySetting(keys[i], urls[i] == null || urls[i].isEmpty() ? null : urls[i]);
			String now = settings.getSetting(keys[i]);
			if (fire && now != null && !now.equals(old)) {
				firePropertyUpdated(keys[i], old, now);
			}
		}
	}

	@Override
	public void setConnectionSettings(ConnectionSettings settings) {
		super.setConnectionSettings(settings);
		applyUrls(false);
	}

	@Override
	public String[] getSecondaryIdentifiers() {
		List<String> ids = new ArrayList<>();
		if (hardwareIdentifier != null) {
			ids.add(hardwareIdentifier);
		}
		if (backupIdentifier != null) {
			ids.add(backupIdentifier);
		}
		return ids.isEmpty() ? null : ids.toArray(new String[0]);
	}

	public void setBackupIdentifier(String backupIdentifier) {
		this.backupIdentifier = backupIdentifier;
	}

	public String getBackupIdentifier() {
		return backupIdentifier;
	}

	@Override
	public String getLongName() {
		return name + " (" + settings.getSetting("address") + ":" + settings.getSetting("port") + ")";
	}

	/** Renames the frame on the frame itself (the frame controller's name param) and in "node-name". */
	@Override
	public void setName(String newName) {
		super.setName(newName);
		send("SET", 0, OID_FRAME_NAME, newName);
	}

	@Override
	public void changePasswordAndLock(boolean enableURM, boolean changePassword, String newPassword) {
		send("PASSWORD", enableURM ? 1 : 0, changePassword ? 1 : 0, newPassword == null ? "" : newPassword);
	}

	@Override
	public void closeAllDeadDevices() {
		send("REMOVEDEAD");
	}

	@Override
	protected void disconnect() {
		send("QUIT");
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
