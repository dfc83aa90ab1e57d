/*
 * Turns connection settings into a tree node. Known file extensions first fill in connection type,
 * equipment type and reconnect settings. The node kind is then picked in order: null when restore
 * is disabled, a HierarchyVirtualFrame for opengear tree views, a FilePlaceholder for "ogd", "tvc"
 * and "ogjson" files, a FileFrameWrapper for "frame", an already registered tree object for a
 * frame found by node id or address, else a new DefaultFrameWrapper.
 */
package com.tallarix.gear.rice.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IUpdateableConnectable;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.OgpSlpGearFrame;
import com.tallarix.gear.device.OgpTcpGearFrame;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FrameTreeFactory implements ICSTreeObjectFactory {
	public static final String ID = "com.tallarix.gear.rice.tree.FrameTreeFactory";

	public TreeObject getTreeObject(ConnectionSettings cs) {
		if(cs != null) {
			String extension = cs.getSetting("file-extension");
			if (extension != null) {
				if ("frame".equals(extension) || "ogd".equals(extension)) {
					// Written back into cs, so the checks below see them; "frame", "ogd" and "tvc"
					// get TEST and so never take the TREEVIEW branch.
					cs.setPersistentSetting("connectionType", "TEST");
					cs.setPersistentSetting("equipmentType", "opengear");
					cs.setPersistentSetting("reconnect", "true");
				} else if ("tvc".equals(extension)) {
					cs.setPersistentSetting("connectionType", "TEST");
					cs.setPersistentSetting("equipmentType", "opengear");
					cs.setPersistentSetting("reconnect", "true");
				} else if ("ogjson".equals(extension)) {
					cs.setPersistentSetting("connectionType", "JSON_FILE");
					cs.setPersistentSetting("equipmentType", "opengear");
					cs.setPersistentSetting("reconnect", "true");
				}
			}
	
			// Checked after the extension settings are written, so cs is updated even when no node
			// is returned.
			if("false".equals(cs.getSetting("AllowCSRestore"))) return null;
			
			if("opengear".equals(cs.getSetting("equipmentType")) && "TREEVIEW".equals(cs.getSetting("connectionType"))){
				try{
					return new HierarchyVirtualFrame(cs);
				}catch(SAXException | IOException | ParserConfigurationException e){
					return null;
				}
			}else if("ogd".equals(cs.getSetting("file-extension")) || "tvc".equals(cs.getSetting("file-extension")) || "ogjson".equals(cs.getSetting("file-extension"))){
				return new FilePlaceholder(cs);
			}else if("frame".equals(cs.getSetting("file-extension"))){
				return new FileFrameWrapper(cs);
			}else{
				String ip = cs.getSetting("address");
				String port = cs.getSetting("port");
				// Address and port must both be non-empty before any lookup; otherwise a new
				// wrapper is built.
				if(ip != null && port != null && ip.length() > 0 && port.length() > 0){
					// Lookup goes first by node id, then by the "address:port" string.
					GearFrame gf = DashboardSettings.getFrameConnectionManager().locateFrame(cs.getSetting("node-id"));
					if(gf == null){
						gf = DashboardSettings.getFrameConnectionManager().locateFrame(ip + ":" + port);
					}
	
					if(gf != null){
						// If the frame's primary identifier maps to a registered TreeObject, that
						// object is returned instead of a duplicate node; a TCP frame with no
						// secondary identifiers keeps the node id as backup, and for an SLP frame
						// the existing object takes the new settings.
						Object o = IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry().findIdentifiableObject(gf.getPrimaryIdentifier());
						if(o instanceof TreeObject){
							// reuse the existing tree object, keeping the node id as backup identifier when none is known
							if(gf != null && gf instanceof OgpTcpGearFrame && gf.getSecondaryIdentifiers() == null)
								((OgpTcpGearFrame)gf).setBackupIdentifier(cs.getSetting("node-id"));
							else if(gf != null && gf instanceof OgpSlpGearFrame && o instanceof IUpdateableConnectable )
								((IUpdateableConnectable)o).updateConnectionSettings(cs);
							return (TreeObject)o;
						}
					}
				}
				// Also reached when address or port is missing or no registered node is found.
				return new DefaultFrameWrapper(cs);
			}
		}
		return null;
	}					
}
