/* Stand-in for the maker's dashboard suite: fetches a node's index XML by URL on a timer and adds, keeps or removes its children from it. */
package com.tallarix.rice.dashboardsuite.tree.xmlbased;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IUpdateableConnectable;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.CSTreeObjectFactoriesRegistry;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Index XML: the root element's attributes are settings of the owner; each child element {@code <node>} is one
 * child node whose attributes are its connection settings (node-id, node-name, equipmentType, config-url,
 * node-image-url, index-url, ...); nested {@code <node>} elements are the children of that child.
 */
public class SelfUpdatingXMLTreeHelper {
	private static final ScheduledExecutorService TIMER = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "Index XML refresh");
		t.setDaemon(true);
		return t;
	});

	private final TreeParent owner;
	private final IAcceptsXMLChildren acceptor;
	private final ISelfUpdateListener listener;
	private final ICacheableInfoFactory cache;
	private volatile long interval;
	private volatile String indexURL;
	private volatile boolean stopped;
	private ScheduledFuture<?> task;
	private final Map<String, TreeObject> xmlChildren = new LinkedHashMap<>();
	private Set<String> seen;
	private boolean childrenChanged;

	public SelfUpdatingXMLTreeHelper(TreeParent owner, IAcceptsXMLChildren acceptor, ISelfUpdateListener listener, long intervalMs, ICacheableInfoFactory cache) {
		this.owner = owner;
		this.acceptor = acceptor;
		this.listener = listener;
		this.interval = intervalMs;
		this.cache = cache;
	}

	public String getIndexURL() {
		return indexURL;
	}

	/** A new URL is fetched at once and then refreshed on the timer (until stopRefreshThread). */
	public synchronized void setIndexURL(String url) {
		boolean fresh = url != null && !url.equals(indexURL);
		indexURL = url;
		if (fresh && !stopped) {
			TIMER.execute(this::update);
			schedule();
		}
	}

	public synchronized void setUpdateInterval(long ms) {
		if (ms <= 0 || ms == interval)
			return;
		interval = ms;
		if (task != null) {
			task.cancel(false);
			task = null;
			schedule();
		}
	}

	/** Takes "index-url" (resolved against the settings) and starts refreshing again. */
	public void initFromConnectionSettings(ConnectionSettings cs) throws MalformedURLException {
		String index = cs != null ? cs.getSetting("index-url") : null;
		setIndexURL(index != null && !index.trim().isEmpty() ? ConnectionSettings.toURLStr(cs, index) : null);
		synchronized (this) {
			stopped = false;
			schedule();
		}
	}

	/** Fetches the index now (in the background unless wait) and keeps refreshing; nothing after stopRefreshThread. */
	public synchronized void refresh(boolean wait) {
		if (stopped || indexURL == null)
			return;
		if (wait)
			update();
		else
			TIMER.execute(this::update);
		schedule();
	}

	private synchronized void schedule() {
		if (task == null && indexURL != null && !stopped)
			task = TIMER.scheduleWithFixedDelay(this::update, interval, interval, TimeUnit.MILLISECONDS);
	}

	public synchronized void stopRefreshThread() {
		stopped = true;
		if (task != null)
			task.cancel(false);
		task = null;
	}

	/** Closes every child made from the XML. */
	public void closeAll() {
		List<TreeObject> children;
		synchronized (xmlChildren) {
			children = new ArrayList<>(xmlChildren.values());
			xmlChildren.clear();
		}
		for (TreeObject child : children)
			child.close();
	}

	private void update() {
		String url = indexURL;
		if (url == null || stopped)
			return;
		synchronized (xmlChildren) {
			try (InputStream in = open(url)) {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
				listener.updateComplete(!stopped && acceptor.initFromXML(root));
			} catch (Exception e) {
				listener.updateException(e);
			}
		}
	}

	private InputStream open(String url) throws Exception {
		if (cache != null && !url.startsWith("http"))
			return cache.getCacheableInfo(url).attemptConnection(true).getInputStream();
		URLConnection c = new URL(url).openConnection();
		c.setUseCaches(false);
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		return c.getInputStream();
	}

	/** The element's attributes as settings. */
	public Map<String, String> getPropsFromElement(Element element) {
		Map<String, String> props = new LinkedHashMap<>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr a = (Attr) attributes.item(i);
			props.put(a.getName(), a.getValue());
		}
		return props;
	}

	/** Adds or updates a child for each {@code <node>} element and closes those no longer listed; true when the children changed. */
	public boolean initChildElements(TreeParent parent, Element element) {
		synchronized (xmlChildren) {
			seen = new HashSet<>();
			childrenChanged = false;
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && "node".equals(((Element) n).getTagName()))
					acceptor.addOrGetChild((Element) n);
			List<TreeObject> gone = new ArrayList<>();
			xmlChildren.entrySet().removeIf(e -> {
				if (seen.contains(e.getKey()))
					return false;
				gone.add(e.getValue());
				return true;
			});
			seen = null;
			for (TreeObject child : gone)
				child.close();
			return childrenChanged || !gone.isEmpty();
		}
	}

	public TreeObject addOrGetChild(ConnectionSettings parentSettings, Object unused, Element childNode, boolean addToOwner) throws CoreException {
		return addOrGetChild(null, parentSettings, unused, childNode, addToOwner);
	}

	/** The child for the element: settings from its attributes, "base-url" from the parent or the index URL, "parent-id" from parentId. */
	public TreeObject addOrGetChild(String parentId, ConnectionSettings parentSettings, Object unused, Element childNode, boolean addToOwner) throws CoreException {
		ConnectionSettings cs = new ConnectionSettings();
		cs.addPersistentSettings(getPropsFromElement(childNode));
		if (!cs.hasSetting("base-url")) {
			String base = parentSettings != null ? parentSettings.getSetting("base-url") : null;
			cs.setTemporarySetting("base-url", base != null ? base : indexURL);
		}
		if (parentId != null && !cs.hasSetting("parent-id"))
			cs.setTemporarySetting("parent-id", parentId);
		String key = cs.getSetting("node-id");
		if (key == null)
			key = cs.getSetting("node-name") + "|" + cs.getSetting("config-url");
		TreeObject child;
		synchronized (xmlChildren) {
			child = xmlChildren.get(key);
			if (child != null && child.getParent() == null && addToOwner) {
				xmlChildren.remove(key);
				child = null;
			}
			if (child != null) {
				if (child instanceof IUpdateableConnectable)
					((IUpdateableConnectable) child).updateConnectionSettings(cs);
			} else {
				child = createTreeObjectFromSettings(cs);
				if (child == null)
					return null;
				xmlChildren.put(key, child);
				childrenChanged = true;
				if (addToOwner)
					owner.addChild(child);
			}
			if (seen != null)
				seen.add(key);
		}
		if (child instanceof IAcceptsXMLChildren)
			((IAcceptsXMLChildren) child).initFromXML(childNode);
		return child;
	}

	protected TreeObject createTreeObjectFromSettings(ConnectionSettings settings) {
		return CSTreeObjectFactoriesRegistry.getDefault().getTreeObject(settings);
	}
}
