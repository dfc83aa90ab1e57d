/* Stand-in for the maker's dashboard library: the frame-connection manager (opens frames, finds them, holds the password to try and the user-rights service). */
package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.OgpTcpGearFrame;
import com.tallarix.gear.urm.PermissionUtils;
import com.tallarix.urm.core.PermissionException;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.core.permission.ISimplePermissionsService;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DashboardSettings implements IPermissionsServiceConsumer {
	private static final DashboardSettings INSTANCE = new DashboardSettings();
	private final List<GearFrame> frames = new CopyOnWriteArrayList<>();
	private volatile String defaultPasswordToTry;
	private volatile IPermissionsService permissionsService;

	public static DashboardSettings getFrameConnectionManager() {
		return INSTANCE;
	}

	/** "node-id", else "address:port". */
	public static String getPrimaryIdentifier(ConnectionSettings cs) {
		if (cs == null) {
			return null;
		}
		String id = cs.getSetting("node-id");
		return id != null ? id : cs.getSetting("address") + ":" + cs.getSetting("port");
	}

	/** The frame's hardware id as last seen ("hardwareID"). */
	public static String getURMIdentifier(ConnectionSettings cs) {
		return cs == null ? null : cs.getSetting("hardwareID");
	}

	public void startup() {
	}

	/** Closes every open frame. */
	public void shutdown() {
		for (GearFrame f : frames) {
			f.closeGearFrameNewThread(GearFrame.CLOSE_FORCED);
		}
		frames.clear();
	}

	public void setTempDir(File tempDir) {
	}

	public void setDefaultPasswordToTry(String password) {
		defaultPasswordToTry = password;
	}

	public String getDefaultPasswordToTry() {
		return defaultPasswordToTry;
	}

	/**
	 * Connects to the frame at the settings' address and port and logs in with the password to try.
	 * A frame that wants its master password stays open but refused (IConnectableGearFrame.getForceType()).
	 * PermissionException when the user-rights service denies "read" on the frame.
	 */
	public GearFrame openConnection(ConnectionSettings cs) throws IOException, PermissionException {
		if (cs.getSetting("file") != null) {
			return new com.tallarix.gear.datasafe.FileGearFrame(cs);
		}
		if (cs.getSetting("address") == null || cs.getSetting("port") == null) {
			throw new IllegalArgumentException("No address or port in " + cs);
		}
		OgpTcpGearFrame frame = new OgpTcpGearFrame(cs);
		frame.open(10000);
		if (!isAllowedAtOrBelow(frame.getHardwareIdentifier(), "read")) {
			frame.closeGearFrameNewThread(GearFrame.CLOSE_PERMISSION_DENIED);
			throw new PermissionException("Reading frame " + frame.getName() + " is not allowed");
		}
		try {
			frame.tryMasterPassword(defaultPasswordToTry, false, true, 10000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		frames.add(frame);
		return frame;
	}

	/** An open frame by primary id, hardware id, backup id or "address:port". */
	public GearFrame locateFrame(String id) {
		frames.removeIf(GearFrame::isClosed);
		if (id == null) {
			return null;
		}
		for (GearFrame f : frames) {
			ConnectionSettings cs = f.getConnectionSettings();
			if (id.equals(f.getPrimaryIdentifier()) || id.equals(f.getHardwareIdentifier())
					|| id.equals(cs.getSetting("address") + ":" + cs.getSetting("port"))
					|| (f instanceof OgpTcpGearFrame && id.equals(((OgpTcpGearFrame) f).getBackupIdentifier()))) {
				return f;
			}
		}
		return null;
	}

	public ISimplePermissionsService getPermissionsService() {
		return permissionsService;
	}

	@Override
	public void setPermissionsService(IPermissionsService service) {
		permissionsService = service;
	}

	@Override
	public void unsetPermissionsService(IPermissionsService service) {
		if (permissionsService == service) {
			permissionsService = null;
		}
	}

	/** True without a user-rights service; else what the service says for the object. */
	public boolean isAllowedAtOrBelow(String hardwareIdentifier, String permission) {
		ISimplePermissionsService service = permissionsService;
		return service == null || hardwareIdentifier == null
				|| service.isAllowed(PermissionUtils.convertHardwareIdentifier(hardwareIdentifier), permission);
	}
}
