/*
 * Picks a custom device node factory for a device from configuration elements contributed to the
 * "com.tallarix.gear.rice.CustomDeviceNodeFactories" extension point. One shared registry wraps
 * each contributed element in a matcher when it is built, and rebuilds that list whenever the
 * platform extension registry changes. Each matcher checks a device's params against the element's
 * attribute rules. getTreeObjectFactory runs all matchers, keeps the matching element with the
 * highest priority and instantiates its class. Reload and lookup are both synchronized on the
 * registry, so a lookup never walks a list that is half rebuilt.
 */
package com.tallarix.gear.rice.util;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.rice.tree.ICustomDeviceNodeFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.Platform;

// maintains a registry of custom device node factories for given conditions
public class CustomDeviceNodeFactoryRegistry {
	/**
	 * Built eagerly when the class loads, so the platform extension registry must already be
	 * available at that point.
	 */
	private static CustomDeviceNodeFactoryRegistry defaultRegistry = new CustomDeviceNodeFactoryRegistry();
	
	public static CustomDeviceNodeFactoryRegistry getDefault() {
		return defaultRegistry;
	}
	
	private CustomDeviceNodeFactoryRegistry() {
		reloadExtensions();
		// The listener reloads on any registry change, not only on changes to this extension
		// point.
		Platform.getExtensionRegistry().addRegistryChangeListener(new IRegistryChangeListener() {
			public void registryChanged(IRegistryChangeEvent event) {
				reloadExtensions();
			}
			
		});
	}
	
	/**
	 * Instance field initializers run before the constructor body, so this list exists before the
	 * constructor's first reloadExtensions call.
	 */
	private Collection<DeviceNodeFactoryMatcher> factories = new LinkedList<DeviceNodeFactoryMatcher>();
	private synchronized void reloadExtensions() {
		// The list is rebuilt from scratch on each reload, so matchers from removed or repeated
		// extensions do not pile up.
		factories.clear();
		IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint("com.tallarix.gear.rice.CustomDeviceNodeFactories");
		IExtension[] extensions = ep.getExtensions();
		for (int i = 0; i < extensions.length; i++) {
			IConfigurationElement[] elems = extensions[i].getConfigurationElements();
			for (int j = 0; j < elems.length; j++) {
				// Every configuration element becomes one matcher, whatever its element name.
				factories.add(new DeviceNodeFactoryMatcher(elems[j]));
			}
		}
	}
	
	/**
	 * Compare modes read from the "compare" attribute; a missing or unrecognised value falls back
	 * to COMPARE_EQUAL.
	 */
	private static final int COMPARE_EQUAL = 0;
	private static final int COMPARE_GREATER = 1;
	private static final int COMPARE_LESS = 2;
	private static final int COMPARE_REGEX = 3;
	private class DeviceNodeFactoryMatcher {
		private IConfigurationElement elem;
		public DeviceNodeFactoryMatcher(IConfigurationElement elem) {
			this.elem = elem;
		}
		
		// if the device matches the settings in the configuration element, return the configuration element.
		// otherwise return null
		public IConfigurationElement checkFor(Device device) {
			IConfigurationElement attributesSingle[] = elem.getChildren("attributes");
			// Exactly one "attributes" child is required; none or several means the element never
			// matches.
			if (attributesSingle == null || attributesSingle.length != 1) {
				return null;
			}
			IConfigurationElement attributes[] = attributesSingle[0].getChildren("attribute");
			if (attributes != null) {
				// Rules are ANDed: the first failing rule returns null. An "attributes" element
				// with no "attribute" children matches every device.
				for (int i = 0; i < attributes.length; i++) {					
					ObjectID attribOid = OIDUtils.getFrom(attributes[i].getAttribute("oid"));
					String attribValue = attributes[i].getAttribute("value");
					// Only the literal "true" makes a rule required; a non-required rule whose
					// param is absent or has a null value is simply skipped.
					boolean isRequired = "true".equals(attributes[i].getAttribute("required"));
					int compareType = COMPARE_EQUAL;
					String compareStr = attributes[i].getAttribute("compare");
					if ("greater".equals(compareStr)) { 
						compareType = COMPARE_GREATER;
					} else if ("less".equals(compareStr)) {
						compareType = COMPARE_LESS;
					} else if ("regex".equals(compareStr)) {
						compareType = COMPARE_REGEX;
					}
					
					// look up the device param for this oid and compare its value
					Param<?> param = device.getParams().get(attribOid);
					if (param != null) {
						String settingValue = param.getValueAsString();
						if (settingValue != null) {
							// we have a setting for it...
							switch (compareType) {
							case COMPARE_EQUAL:
								if (!attribValue.equals(settingValue)) { return null; }
								break;
							case COMPARE_GREATER:
								// Comparison is lexicographic String.compareTo, not numeric, and
								// "greater" passes when the configured value sorts at or after the
								// device value. For example, configured "5" with device "10"
								// passes, because '5' sorts after '1'.
								if (attribValue.compareTo(settingValue) < 0) { return null; }
								break;
							case COMPARE_LESS:
								// "less" passes when the configured value sorts at or before the
								// device value.
								if (attribValue.compareTo(settingValue) > 0) { return null; }
								break;
							case COMPARE_REGEX:
								// The configured value is the pattern, and String.matches needs it
								// to match the whole device string.
								if (!settingValue.matches(attribValue)) { return null; }
								break;
							}
							
						} else if (isRequired) {
							// no match when the value is not defined but required
							return null;
						}
					} else if (isRequired) {
						// no match when the param doesn't exist but is required
						return null;
					}					
				}
				
				return elem;
			}
			return null;
		}
	}

	public synchronized ICustomDeviceNodeFactory getTreeObjectFactory(Device device) throws CoreException {
		IConfigurationElement retElem = null;
		for (Iterator<DeviceNodeFactoryMatcher> it = factories.iterator(); it.hasNext();) {
			IConfigurationElement tmpElem = it.next().checkFor(device);
			// priority is parsed only once a second match appears, so a single match needs no
			// priority, but competing matches must carry integer priorities. Because of >=, on
			// equal priority the later match in list order wins.
			if (tmpElem != null && (retElem == null || Integer.parseInt(tmpElem.getAttribute("priority")) >= Integer.parseInt(retElem.getAttribute("priority")))) {
				retElem = tmpElem;
			}
		}
		
		if (retElem != null) {		
			// Instantiates the element's "class" attribute; null is returned when no element
			// matches.
			return (ICustomDeviceNodeFactory) retElem.createExecutableExtension("class");
		} else {
			return null;
		}
	}
}
