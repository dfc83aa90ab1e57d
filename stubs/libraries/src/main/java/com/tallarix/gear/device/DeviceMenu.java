/* Stand-in for the maker's frame library: one of a card's menus (status, configuration), a list of OID menus. */
package com.tallarix.gear.device;

import com.tallarix.gear.param.OidMenu;

import java.util.Iterator;
import java.util.List;

public class DeviceMenu implements Iterable<OidMenu> {
	private final int menuID;
	private final String name;
	private final String hardwareIdentifier;
	private final List<OidMenu> menus;

	public DeviceMenu(int menuID, String name, String hardwareIdentifier, List<OidMenu> menus) {
		this.menuID = menuID;
		this.name = name;
		this.hardwareIdentifier = hardwareIdentifier;
		this.menus = menus;
	}

	public int getMenuID() {
		return menuID;
	}

	public String getName() {
		return name;
	}

	public String getHardwareIdentifier() {
		return hardwareIdentifier;
	}

	@Override
	public Iterator<OidMenu> iterator() {
		return menus.iterator();
	}
}
