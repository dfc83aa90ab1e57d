/* Stand-in for the maker's parameter library: a named group of a card's parameters (a menu page). */
package com.tallarix.gear.param;

public class OidMenu {
	private final int menuID;
	private final String name;
	private final String hardwareIdentifier;
	private final ObjectID[] oids;

	public OidMenu(int menuID, String name, String hardwareIdentifier, ObjectID[] oids) {
		this.menuID = menuID;
		this.name = name;
		this.hardwareIdentifier = hardwareIdentifier;
		this.oids = oids;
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

	public ObjectID[] getOids() {
		return oids;
	}
}
