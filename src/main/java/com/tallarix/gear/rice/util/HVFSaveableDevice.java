/*
 * Adapts a HierarchyVirtualFrame to the saveable-device interface. It writes the frame's DOM dump
 * as an XML 1.1 file to the frame's configuration file and tracks a dirty flag. A frame counts as
 * a saveable root only when it has a configuration file, and save and both mark methods do nothing
 * otherwise. Flag changes are sent as "dirty" property change events through the frame, and a
 * successful save clears the flag.
 */
package com.tallarix.gear.rice.util;

import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.rice.tree.HierarchyVirtualFrame;

import java.io.FileOutputStream;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XML11Serializer;
import org.apache.xml.serialize.XMLSerializer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HVFSaveableDevice implements ISaveableDevice {
	private static Logger cat = LoggerFactory.getLogger(HVFSaveableDevice.class);
	private HierarchyVirtualFrame frame;
	private boolean dirty = false;
	public HVFSaveableDevice(HierarchyVirtualFrame frame) {
		this.frame = frame;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean save() {
		// Without a configuration file there is nothing to write; returns false and leaves the
		// dirty flag alone.
		if (!isSaveableRoot()) { return false; }
		
		FileOutputStream outStream = null;

		try {
			// save the frame to disk
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();								
			Element elem = this.frame.dumpToElement(document, new LinkedList<>());
			// A null dump skips writing and falls through to return false, so the device stays
			// dirty.
			if (elem != null) {
				document.appendChild(elem);	

				// save the document to the frame's configuration file
				outStream = new FileOutputStream(this.frame.getConfigurationFile());
								
				// set it up
				OutputFormat format = new OutputFormat(document);
				// CRLF line endings, five-space indent, UTF-8 and a kept XML 1.1 declaration;
				// comments in the DOM are dropped.
				format.setLineSeparator("\r\n");
				format.setIndenting(true);
				format.setIndent(5);
				format.setEncoding("UTF-8");
				format.setMediaType("text/xml");
				format.setOmitComments(true);
				format.setOmitXMLDeclaration(false);
				format.setVersion("1.1");
				
				XMLSerializer serializer = new XML11Serializer(outStream, format);								
				serializer.asDOMSerializer();
				serializer.serialize(document);
				// The stream is closed and nulled before markClean, so the finally block does not
				// close it a second time and the flag clears only after a complete write.
				outStream.close();
				outStream = null;
				this.markClean();
				return true;
			}
		} catch (Exception e) {
			// Any failure in building, dumping or writing is logged and save returns false, so the
			// dirty flag stays set; the finally block still closes a partly written stream.
			cat.error("Exception saving frame to file (" + frame.getConfigurationFile().getAbsolutePath() + ").",e);
		} finally { 
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Exception e) {					
				}
			}
		}
		return false;
	}

	public boolean markClean() {
		if (this.isSaveableRoot()) {
			boolean oldDirty = this.isDirty();
			this.dirty = false;
			// True exactly when the flag really changed, so the event fires only on a transition;
			// for example, marking an already clean device clean fires nothing.
			if (!oldDirty == this.isDirty()) {
				this.frame.firePropertyChange(new PropertyChangeEvent(this,
						"dirty", oldDirty, this.dirty));
			}
			// Returns the new flag, so markClean on a root always returns false and markDirty
			// true; on a non-root both return false.
			return this.isDirty();			
		}
		return false;
	}

	public boolean markDirty() {
		if (this.isSaveableRoot()) {
			boolean oldDirty = this.isDirty();
			this.dirty = true;
			if (!oldDirty == this.isDirty()) {
				this.frame.firePropertyChange(new PropertyChangeEvent(this,
						"dirty", oldDirty, this.dirty));
			}
			return this.isDirty();			
		}
		return false;
	}

	@Override
	public boolean isSaveableRoot() {
		if (frame.getConfigurationFile() != null) { return true; }
		return false;
	}

	/**
	 * Never auto-saved and never reported as closed.
	 */
	public boolean isAutoSave() {
		return false;
	}

	public boolean isClosed() {
		return false;
	}
	
}
