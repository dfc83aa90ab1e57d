/* Stand-in for the maker's user-rights service: a few users with their rights, handed to the IPermissionsServiceConsumer services; the IUserListener services hear of user changes. */
package com.tallarix.rice.dashboardsuite.urm;

import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.userprofile.IUser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class UserRightsService implements IPermissionsService {
	/** The users and the properties (read, write, upgrade, datasafe, reboot, change master password) each has on every object; null = all. */
	private static final Map<String, Set<String>> USERS = new LinkedHashMap<>();
	static {
		USERS.put("Administrator", null);
		USERS.put("Operator", Set.of("read", "write", "datasafe", "reboot"));
		USERS.put("Guest", Set.of());
	}

	private static UserRightsService instance;
	private volatile User currentUser = new User("Administrator");
	private ServiceTracker<IPermissionsServiceConsumer, IPermissionsServiceConsumer> consumers;
	private ServiceTracker<IUserListener, IUserListener> userListeners;

	public static UserRightsService getDefault() {
		return instance;
	}

	public void start(BundleContext context) {
		instance = this;
		consumers = new ServiceTracker<>(context, IPermissionsServiceConsumer.class, null) {
			public IPermissionsServiceConsumer addingService(ServiceReference<IPermissionsServiceConsumer> reference) {
				IPermissionsServiceConsumer consumer = context.getService(reference);
				consumer.setPermissionsService(UserRightsService.this);
				return consumer;
			}

			public void removedService(ServiceReference<IPermissionsServiceConsumer> reference, IPermissionsServiceConsumer consumer) {
				consumer.unsetPermissionsService(UserRightsService.this);
				context.ungetService(reference);
			}
		};
		consumers.open();
		userListeners = new ServiceTracker<>(context, IUserListener.class, null);
		userListeners.open();
	}

	public void stop() {
		consumers.close();
		userListeners.close();
		instance = null;
	}

	public List<String> getUserNames() {
		return List.copyOf(USERS.keySet());
	}

	public IUser getCurrentUser() {
		return currentUser;
	}

	/** Makes the named user current and tells every IUserListener service. */
	public void setCurrentUser(String name) {
		if (!USERS.containsKey(name) || name.equals(currentUser.getName()))
			return;
		currentUser = new User(name);
		for (IUserListener listener : userListeners.getServices(new IUserListener[0]))
			listener.userChanged(this, currentUser);
	}

	public boolean isAllowed(String objectId, String property) {
		Set<String> rights = USERS.get(currentUser.getName());
		return rights == null || rights.contains(property);
	}

	/** The rights above cover every object, so every object is known to the service. */
	public boolean isAcknowledged(String objectId) {
		return true;
	}

	private static class User implements IUser {
		private final String name;

		User(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String toString() {
			return name;
		}
	}
}
