/* Stand-in for the maker's dashboard suite: writes a tree of folders, frames and cards as XML, and gathers the save options of a tree. */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.rice.dashboardsuite.advanced.tree.MovableTreeObjectWrapper;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.swingbean.chooser.IFileChooserParamProvider;
import com.tallarix.swingbean.chooser.IFileChooserParameter;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Layout written into target: attributes name and savedate ("yyyy-MM-dd H:mm:s Z", UTC); per child a
 * {@code <folder name>} (a child that dumps itself), {@code <frame sourceid [nameprefix]>} or
 * {@code <card sourceid sourceframe [nameprefix]>}. The first reference to a frame or card holds, as its only
 * child element, what that object's dumpToElement wrote; dumpData collects the objects already written.
 */
public class ConfigDumpUtils {
	public static boolean dumpTreeParent(TreeParent parent, Document document, Collection<Object> dumpData, Element target) {
		target.setAttribute("name", parent.getDisplayName() != null ? parent.getDisplayName() : "");
		SimpleDateFormat format = new SimpleDateFormat("yyyy'-'MM'-'dd' 'H':'mm':'s' 'Z");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		target.setAttribute("savedate", format.format(new Date()));
		for (TreeObject child : parent.getChildren()) {
			String prefix = null;
			TreeObject obj = child;
			if (child instanceof MovableTreeObjectWrapper) {
				prefix = ((MovableTreeObjectWrapper) child).getNameOverride();
				obj = ((MovableTreeObjectWrapper) child).getWrapped();
			}
			if (!(obj instanceof IConfigDumpObject) || !((IConfigDumpObject) obj).isXmlDumpEnabled())
				continue;
			if (!(obj instanceof IIdentifiableObject)) {
				Element e = ((IConfigDumpObject) obj).dumpToElement(document, dumpData);
				if (e != null)
					target.appendChild(e);
				continue;
			}
			TreeParent frame = obj.getParent();
			boolean card = frame instanceof IIdentifiableObject;
			Element ref = document.createElement(card ? "card" : "frame");
			ref.setAttribute("sourceid", ((IIdentifiableObject) obj).getPrimaryIdentifier());
			if (card)
				ref.setAttribute("sourceframe", ((IIdentifiableObject) frame).getPrimaryIdentifier());
			if (prefix != null)
				ref.setAttribute("nameprefix", prefix);
			if (!dumpData.contains(obj)) {
				Element data = ((IConfigDumpObject) obj).dumpToElement(document, dumpData);
				dumpData.add(obj);
				if (data != null)
					ref.appendChild(data);
			}
			target.appendChild(ref);
		}
		return true;
	}

	/** The save options of the nodes below the root (a node that gives options speaks for its own subtree), one per id (the first found wins), after the given ones. */
	public static IFileChooserParameter[] collectParameters(TreeObject root, IFileChooserParameter[] initial) {
		Map<String, IFileChooserParameter> params = new LinkedHashMap<>();
		if (initial != null)
			for (IFileChooserParameter p : initial)
				params.putIfAbsent(p.getId(), p);
		collect(root, params, true);
		return params.values().toArray(new IFileChooserParameter[0]);
	}

	private static void collect(TreeObject node, Map<String, IFileChooserParameter> params, boolean isRoot) {
		if (node instanceof MovableTreeObjectWrapper)
			node = ((MovableTreeObjectWrapper) node).getWrapped();
		if (!isRoot && node instanceof IFileChooserParamProvider) {
			IFileChooserParameter[] own = ((IFileChooserParamProvider) node).getConfigDumpParameters();
			if (own != null)
				for (IFileChooserParameter p : own)
					params.putIfAbsent(p.getId(), p);
		} else if (node instanceof TreeParent) {
			for (TreeObject child : ((TreeParent) node).getChildren())
				collect(child, params, false);
		}
	}
}
