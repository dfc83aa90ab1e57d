package com.tallarix.gear.rice.editors;

import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

/**
 * Element factory that saves and restores {@link ISelectionInfo} values
 * using an {@link IMemento}.
 *
 */
public class SelectionElementFactory implements IElementFactory {
	
	/**
	 * The ID of this factory.
	 */
	public static final String ID = "com.tallarix.gear.rice.SelectionElementFactory"; //$NON-NLS-1$

	/*
	 * Used to dump serialized ISelectionInfo to an IMemento -- restored by this class.
	 */
	@SuppressWarnings("unchecked") //$NON-NLS-1$
	public static void dumpToMemento(ISelectionInfo info, IMemento memento) {
		if(info instanceof SimpleSelectionInfo) {
			Map<String,Object> values = ((SimpleSelectionInfo)info).getAllValues();
			if(values != null) {
				for(Iterator<Entry<String,Object>>it = values.entrySet().iterator(); it.hasNext(); ) {
					Entry<String,Object> entry = it.next();
					IMemento mem = memento.createChild("value"); //$NON-NLS-1$
					mem.putString("key", entry.getKey()); //$NON-NLS-1$
					if(entry.getValue() instanceof String) {
						mem.putString("type", "String"); //$NON-NLS-1$ //$NON-NLS-2$
						mem.putString("value", (String)entry.getValue()); //$NON-NLS-1$
					} else if(entry.getValue() instanceof Double) {
						mem.putString("type", "Double"); //$NON-NLS-1$ //$NON-NLS-2$
						mem.putString("value", entry.getValue().toString()); //$NON-NLS-1$
					} else if(entry.getValue() instanceof Float) {
						mem.putString("type", "Float"); //$NON-NLS-1$ //$NON-NLS-2$
						mem.putFloat("value", (Float)entry.getValue()); //$NON-NLS-1$
					} else if(entry.getValue() instanceof Integer) {
						mem.putString("type", "Integer"); //$NON-NLS-1$ //$NON-NLS-2$
						mem.putInteger("value", (Integer)entry.getValue()); //$NON-NLS-1$
					} else if(entry.getValue() instanceof Short) {
						mem.putString("type", "Short"); //$NON-NLS-1$ //$NON-NLS-2$
						mem.putInteger("value", (Short)entry.getValue()); //$NON-NLS-1$
					} else if(entry.getValue() instanceof Byte) {
						mem.putString("type", "Byte"); //$NON-NLS-1$ //$NON-NLS-2$
						mem.putInteger("value", (Byte)entry.getValue()); //$NON-NLS-1$
					} else if(entry.getValue() instanceof Boolean) {
						mem.putString("type", "Boolean"); //$NON-NLS-1$ //$NON-NLS-2$
						mem.putBoolean("value", (Boolean)entry.getValue()); //$NON-NLS-1$
					}
				}
			}
			Map<String,ISelectionInfo> children = ((SimpleSelectionInfo)info).getAllChildInfos();
			if(children != null) {
				for(Iterator<Entry<String, ISelectionInfo>>it = children.entrySet().iterator(); it.hasNext(); ) {
					Entry<String, ISelectionInfo> entry = it.next();
					IMemento mem = memento.createChild("child"); //$NON-NLS-1$
					mem.putString("childID", entry.getKey()); //$NON-NLS-1$
					dumpToMemento(entry.getValue(), mem);
				}
			}
		}		
	}
	
	/**
	 * Restore the {@link ISelectionInfo} values from the {@link IMemento}.
	 * 
	 * @param memento is restoring the values.
	 * @return the selection information.
	 */
	public static ISelectionInfo restoreInfo(IMemento memento) {
		if(memento == null) {
			return null;
		}
		
		SimpleSelectionInfo retInfo = new SimpleSelectionInfo();

		IMemento children[] = memento.getChildren("child"); //$NON-NLS-1$
		for(IMemento child : children) {
			String myID = child.getString("childID"); //$NON-NLS-1$
			if(myID != null) {
				ISelectionInfo childInfo = restoreInfo(child);
				if(childInfo != null) {
					retInfo.put(myID, childInfo);
				}
			}
		}
		
		children = memento.getChildren("value"); //$NON-NLS-1$
		for(IMemento child : children) {
			String type = child.getString("type"); //$NON-NLS-1$
			String id = child.getString("key"); //$NON-NLS-1$
			if(type != null && id != null) {
				Object theValue = null;
				if("String".equals(type)) { //$NON-NLS-1$
					theValue = child.getString("value"); //$NON-NLS-1$
				} else if("Double".equals(type)) { //$NON-NLS-1$
					theValue = Double.valueOf(child.getString("value")); //$NON-NLS-1$
				} else if("Float".equals(type)) { //$NON-NLS-1$
					theValue = child.getFloat("value"); //$NON-NLS-1$
				} else if("Integer".equals(type)) { //$NON-NLS-1$
					theValue = child.getInteger("value"); //$NON-NLS-1$
				} else if("Short".equals(type)) { //$NON-NLS-1$
					theValue = child.getInteger("value").shortValue(); //$NON-NLS-1$
				} else if("Byte".equals(type)) { //$NON-NLS-1$
					theValue = child.getInteger("value").byteValue(); //$NON-NLS-1$
				} else if("Boolean".equals(type)) { //$NON-NLS-1$
					theValue = child.getBoolean("value"); //$NON-NLS-1$
				}
				
				if(theValue != null) {
					retInfo.putValue(id, theValue);
				}
			}
		}
		
		return retInfo;
	}
	
	public IAdaptable createElement(IMemento memento) {
		final ISelectionInfo info = restoreInfo(memento);
		if(info != null) {
			return new IAdaptable() {
				@SuppressWarnings("unchecked") //$NON-NLS-1$
				public Object getAdapter(Class adapter) {
					if(ISelectionInfo.class.equals(adapter)) {
						return info;
					}
					return null;
				}
			};
		}
		return null;
	}
}
