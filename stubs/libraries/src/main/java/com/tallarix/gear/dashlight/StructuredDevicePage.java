/* Stand-in for the maker's device page (its OGLML renderer is not rebuilt): a Swing panel listing a card's params for editing. */
package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.IExitManager;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.elementfactories.swing.DefaultElementFactory;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.oglml.utils.IUnloadable;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.common.oglml.utils.UnloadableException;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener2;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.GlobalWidgetRegistry;
import com.tallarix.gear.style.elementfactories.WidgetDescriptor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Header (card name and status, Upload and Close buttons) above a table of the card's params. Editing a value
 * sends it to the card with Param.setValueFromString; the table follows the device's events. A page with an XML
 * layout shows the layout's elements above the table. Fires the property changes "StatusBarMessage" and
 * "unloaded". Its context closes the page elements registered with it.
 */
public class StructuredDevicePage extends JPanel implements IMustBeClosed, IUnloadable {
	private static final long serialVersionUID = 1L;

	protected final transient Device device;
	protected final transient IXMLLayoutDescriptor layout;
	protected final transient PageContext context = new PageContext();
	private final boolean locked;
	private final boolean showLoad;
	private transient ISelectionInfo lastSavedSelection;
	private transient IExitManager exitManager;
	private transient Runnable closeAction;
	private transient ActionListener uploadOverride;
	private final transient List<ActionListener> notificationListeners = new CopyOnWriteArrayList<>();
	private final transient List<Param<?>> rows = new ArrayList<>();
	private final ParamModel model = new ParamModel();
	private final JTable table = new JTable(model);
	private final JLabel title = new JLabel();
	private final JButton uploadButton = new JButton("Upload...");
	private final JButton closeButton = new JButton("Close");
	private final JPanel body = new JPanel(new BorderLayout());
	private final JPanel layoutPanel = new JPanel();
	private volatile boolean closed;
	private volatile boolean unloaded;

	private final transient DeviceListener2 deviceListener = new DeviceListener2() {
		public void deviceChanged(Device d) {
			SwingUtilities.invokeLater(() -> refreshRows());
		}

		public void deviceClosed(Device d) {
			SwingUtilities.invokeLater(() -> updateTitle());
		}

		public void statusChanged(Device d) {
			SwingUtilities.invokeLater(() -> updateTitle());
		}

		public void propertyUpdated(String name, Object oldValue, Object newValue) {
			SwingUtilities.invokeLater(() -> {
				if (Device.PARAM_VALUE.equals(name)) {
					int row = rows.indexOf(newValue);
					if (row >= 0)
						model.fireTableRowsUpdated(row, row);
				} else if (Device.PARAM_ERROR.equals(name)) {
					showStatus("Refused " + ((Param<?>) oldValue).getName() + ": " + newValue);
				} else if ("DeviceName".equals(name)) {
					updateTitle();
				}
			});
		}
	};

	protected StructuredDevicePage(Element memento, Device device, IXMLLayoutDescriptor layout, boolean locked, boolean showLoad, ISelectionInfo selection) {
		super(new BorderLayout());
		this.device = device;
		this.layout = layout;
		this.locked = locked;
		this.showLoad = showLoad;
		this.lastSavedSelection = selection;
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		uploadButton.setEnabled(false);
		uploadButton.addActionListener(e -> {
			if (uploadOverride != null)
				uploadOverride.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "upload"));
		});
		closeButton.setEnabled(false);
		closeButton.addActionListener(e -> requestClose());
		JPanel header = new JPanel(new BorderLayout());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(uploadButton);
		buttons.add(closeButton);
		header.add(title, BorderLayout.CENTER);
		header.add(buttons, BorderLayout.EAST);
		add(header, BorderLayout.NORTH);
		add(body, BorderLayout.CENTER);
		load();
	}

	private void load() {
		device.addDeviceListener(deviceListener);
		refreshRows();
		body.add(createCenter(), BorderLayout.CENTER);
		restoreSelection(lastSavedSelection);
	}

	/** The param table, below the layout's elements when the page has a layout. */
	private Component createCenter() {
		JScrollPane params = new JScrollPane(table);
		if (layout == null)
			return params;
		layoutPanel.setLayout(new BoxLayout(layoutPanel, BoxLayout.Y_AXIS));
		rebuildLayout();
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(layoutPanel), params);
		split.setResizeWeight(0.7);
		return split;
	}

	private void rebuildLayout() {
		layoutPanel.removeAll();
		Element root = layout.getLayoutElement();
		if (root != null)
			addElement(root, layoutPanel);
		layoutPanel.revalidate();
		layoutPanel.repaint();
	}

	/**
	 * A tag with a registered element factory gets the factory's components; <widget id="x"/> is built from the
	 * registered widget descriptor x; any other element is walked for its child elements.
	 */
	private void addElement(Element e, Container target) {
		NodeDataTracker.getNodeDataTracker(e).setUserData(e, "populatedContext", context);
		IStyledElementFactory factory = DefaultElementFactory.getDefault().getElementFactory(e.getTagName());
		if (factory != null) {
			try {
				Component[] components = factory.getStyledElement(e, context);
				if (components != null)
					for (Component c : components) {
						if (c instanceof JComponent)
							((JComponent) c).setAlignmentX(LEFT_ALIGNMENT);
						target.add(c);
					}
			} catch (Exception ex) {
				DebugInfoFactory.reportException("Page element <" + e.getTagName() + "> failed", ex);
				target.add(new JLabel("<" + e.getTagName() + ">: " + ex.getMessage()));
			}
			return;
		}
		WidgetDescriptor widget = "widget".equals(e.getTagName()) ? GlobalWidgetRegistry.getRegistry().getDescriptor(e.getAttribute("id")) : null;
		if (widget != null)
			e = (Element) e.getOwnerDocument().importNode(widget.getElement(), true);
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				addElement((Element) n, target);
	}

	protected JTable getTable() {
		return table;
	}

	private void refreshRows() {
		ISelectionInfo selected = currentSelection();
		rows.clear();
		for (Param<?> p : device.getParams())
			rows.add(p);
		model.fireTableDataChanged();
		restoreSelection(selected);
		updateTitle();
	}

	private void updateTitle() {
		String state = device.isClosed() ? "closed" : !device.isOnline() ? "offline" : showLoad && !device.isInitialized() ? "Loading..." : device.getStatusText();
		title.setText("  " + device.getDeviceName() + "  (slot " + device.getSlot() + ")  " + (state == null ? "" : state));
	}

	private void send(Param<?> p, String text) {
		try {
			p.setValueFromString(text);
			showStatus("Sent " + p.getName() + " = " + text);
		} catch (RuntimeException e) {
			showStatus("Not sent: " + e.getMessage());
		}
	}

	protected void showStatus(String message) {
		firePropertyChange("StatusBarMessage", null, message);
		for (ActionListener l : notificationListeners)
			l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, message));
	}

	private void requestClose() {
		if (exitManager != null)
			exitManager.exit();
		if (closeAction != null)
			closeAction.run();
	}

	private void restoreSelection(ISelectionInfo info) {
		if (!(info instanceof SimpleSelectionInfo))
			return;
		Object oid = ((SimpleSelectionInfo) info).getValue("param");
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).getOid().toString().equals(oid)) {
				table.setRowSelectionInterval(i, i);
				table.scrollRectToVisible(table.getCellRect(i, 0, true));
			}
	}

	public ISelectionInfo persistSelectionInfo(LinkedList<String> path) {
		if (!closed && !unloaded)
			lastSavedSelection = currentSelection();
		return lastSavedSelection;
	}

	private SimpleSelectionInfo currentSelection() {
		SimpleSelectionInfo info = new SimpleSelectionInfo();
		int row = table.getSelectedRow();
		if (row >= 0 && row < rows.size())
			info.putValue("param", rows.get(row).getOid().toString());
		return info;
	}

	public ISelectionInfo getLastSavedSelection() {
		return lastSavedSelection;
	}

	public void setExitManager(IExitManager exitManager) {
		this.exitManager = exitManager;
		closeButton.setEnabled(exitManager != null || closeAction != null);
	}

	public void setCloseAction(Runnable closeAction) {
		this.closeAction = closeAction;
		closeButton.setEnabled(exitManager != null || closeAction != null);
	}

	public void setUploadActionOverride(ActionListener listener) {
		uploadOverride = listener;
		uploadButton.setEnabled(listener != null);
	}

	public void addNotificationMessageListener(ActionListener listener) {
		notificationListeners.add(listener);
	}

	public GPIService getLocalGPIService() {
		return null;
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		close();
	}

	public void close() {
		if (closed)
			return;
		if (table.isEditing())
			table.getCellEditor().cancelCellEditing();
		persistSelectionInfo(new LinkedList<>());
		closed = true;
		device.removeDeviceListener(deviceListener);
		context.close();
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isUnloadable() {
		return !closed && !unloaded;
	}

	public void unload() throws UnloadableException {
		if (!isUnloadable())
			throw new UnloadableException("The page cannot be unloaded now");
		persistSelectionInfo(new LinkedList<>());
		unloaded = true;
		device.removeDeviceListener(deviceListener);
		context.close();
		body.removeAll();
		body.add(new JLabel("Page unloaded", JLabel.CENTER), BorderLayout.CENTER);
		body.revalidate();
		body.repaint();
		firePropertyChange("unloaded", false, true);
	}

	public void reload() throws UnloadableException {
		if (!unloaded)
			throw new UnloadableException("The page is not unloaded");
		unloaded = false;
		body.removeAll();
		context.closed = false;
		load();
		body.revalidate();
		body.repaint();
		firePropertyChange("unloaded", true, false);
	}

	public boolean isUnloaded() {
		return unloaded;
	}

	public boolean isEditLocked() {
		return locked || unloaded || !device.isAllowed("write");
	}

	private class ParamModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			return column == 0 ? "Parameter" : "Value";
		}

		public Object getValueAt(int row, int column) {
			Param<?> p = rows.get(row);
			return column == 0 ? p.getName() : p.getValueAsString();
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == 1 && !rows.get(row).isReadOnly() && !isEditLocked();
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			Param<?> p = rows.get(row);
			if (!String.valueOf(value).equals(p.getValueAsString()))
				send(p, String.valueOf(value));
		}
	}

	/** The context the page's elements are built in: values for ${name} tokens, cleanup on close, rebuild. */
	protected class PageContext implements IStyledElementContext<Component> {
		private final List<IMustBeClosed> toClose = new CopyOnWriteArrayList<>();
		private volatile boolean closed;

		public Object getValue(String key) {
			switch (key) {
			case "device":
				return device;
			case "deviceid":
				return device.getPrimaryIdentifier();
			case "slot":
				return device.getSlot();
			case "name":
				return device.getDeviceName();
			case "frameid":
				return device.getFrame() == null ? null : device.getFrame().getPrimaryIdentifier();
			default:
				return null;
			}
		}

		public void addElementToCleanUp(IMustBeClosed element) {
			if (closed)
				element.close();
			else
				toClose.add(element);
		}

		public boolean isClosed() {
			return closed;
		}

		public void rebuild(Container parent, RebuildEvent event) {
			if (closed)
				return;
			close();
			closed = false;
			if (layout != null)
				rebuildLayout();
		}

		void close() {
			closed = true;
			for (IMustBeClosed e : toClose)
				e.close();
			toClose.clear();
		}
	}

}
