/*
 * Holds the UI plugin's lifecycle and shared state. start registers the preferences locale and
 * four tree adapter factories, builds the dashboard settings through getFrameConnections,
 * publishes itself as an IUserListener service and installs a WidgetDescriptorLoader. stop undoes
 * these registrations and shuts the settings down. The static plugin field is set by the
 * constructor and cleared in stop, so getDefault returns null outside that span. The class also
 * keeps the upgrade runners still in progress, which are added and removed only on the display
 * thread. It also keeps the frame wrappers that tryPassword and userChanged walk on a single
 * permission-checking queue thread.
 */
package com.tallarix.gear.rice;

import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.oglml.elementfactories.swing.DefaultElementFactory;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.dashlight.contexts.OpenGearContextFactory;
import com.tallarix.gear.dashlight.i18n.ILocaleInfo;
import com.tallarix.gear.dashlight.i18n.LocaleManager;
import com.tallarix.gear.rice.elementfactories.WebgetElementFactorySWT;
import com.tallarix.gear.rice.help.IOpenGearHelpManager;
import com.tallarix.gear.rice.help.internal.OpenGearHelpManager;
import com.tallarix.gear.rice.i18n.PreferencesLocaleInfo;
import com.tallarix.gear.rice.stylefactory.EmbeddedEditorStyleFactory;
import com.tallarix.gear.rice.stylefactory.ExternalRevealElementFactory;
import com.tallarix.gear.rice.stylefactory.ScreenLockElementFactory;
import com.tallarix.gear.rice.tree.DeviceWrapper;
import com.tallarix.gear.rice.tree.DisconnectableFileDeviceWrapper;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.rice.tree.HierarchyVirtualFrame;
import com.tallarix.gear.rice.wizards.batchupload.progress.UpgradeProgressRunner;
import com.tallarix.gear.style.elementfactories.GlobalWidgetRegistry;
import com.tallarix.rice.dashboardsuite.advanced.tree.TreeObjectWrapperAdapterFactory;
import com.tallarix.rice.fileaccess.utils.IOUtils;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.userprofile.IUser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main plugin class to be used in the desktop.
 */
public class GearRicePlugin extends AbstractUIPlugin implements IUserListener
{
	private static Logger cat = LoggerFactory.getLogger(GearRicePlugin.class);

	public final static String PLUGIN_ID = "com.tallarix.gear.rice";

	/**
	 * Instance returned by getDefault; null before construction and after stop.
	 */
	private static GearRicePlugin plugin;

	private WidgetDescriptorLoader wdl = null;

	private IOpenGearHelpManager ogHelpManager;

	/*For globally plugged in TreeObjectAdapters */
	private TreeObjectWrapperAdapterFactory frameWrap = null;
	private TreeObjectWrapperAdapterFactory deviceWrap = null;
	private TreeObjectWrapperAdapterFactory disconnectableFileDeviceWrap = null;
	private TreeObjectWrapperAdapterFactory hierWrap = null;

	/**
	 * LinkedHashSet keeps runners in the order they were added and ignores a runner added twice.
	 */
	private Collection<UpgradeProgressRunner> upgradesInProgress = new LinkedHashSet<UpgradeProgressRunner>();

	public GearRicePlugin() {
		plugin = this;
	}

	/**
	 * Creates the help manager on the first call. If creation throws an IOException the error is
	 * logged and null is returned, and the next call tries again because the field is still null.
	 * Synchronized so two threads cannot each build one.
	 */
	public synchronized IOpenGearHelpManager getOpenGearHelpManager() {
		if(ogHelpManager == null ) {
			try {
				ogHelpManager = new OpenGearHelpManager(Platform.getInstallLocation(), true);
			} catch (IOException e) {
				if(cat.isErrorEnabled()) {
					cat.error("Error creating openGear help manager", e);
				}
			}
		}
		return ogHelpManager;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);

		populateLocaleInfo();

		// Each factory is created only on the first start and reused afterwards, so a later start
		// registers the same instances again.
		if(this.frameWrap == null) {
			this.frameWrap = new TreeObjectWrapperAdapterFactory(FrameWrapper.class, new Class[]{IPermissionObject.class}) {
			};
		}
		this.frameWrap.register();

		if(this.deviceWrap == null) {
			this.deviceWrap = new TreeObjectWrapperAdapterFactory(DeviceWrapper.class, new Class[]{IPermissionObject.class}) {
			};
		}
		this.deviceWrap.register();

		if(this.disconnectableFileDeviceWrap == null) {
			this.disconnectableFileDeviceWrap = new TreeObjectWrapperAdapterFactory(DisconnectableFileDeviceWrapper.class, new Class[]{IPermissionObject.class}) {
			};
		}
		this.disconnectableFileDeviceWrap.register();

		if(hierWrap == null) {
			// Built with the one-argument constructor, without the IPermissionObject class array
			// the other three factories pass.
			hierWrap = new TreeObjectWrapperAdapterFactory(HierarchyVirtualFrame.class) {
			};
		}
		hierWrap.register();

		// Builds and starts the dashboard settings during start; this also registers them as an
		// IPermissionsServiceConsumer service.
		getFrameConnections();
		userListenerRegistration = context.registerService(IUserListener.class.getName(), this, null);

		wdl = new WidgetDescriptorLoader();
		GlobalWidgetRegistry.registerDescriptorLoader(wdl);

	}
	/**
	 * Installs a PreferencesLocaleInfo as the LocaleManager's default locale info.
	 */
	private void populateLocaleInfo()
	{
		ILocaleInfo locale = new PreferencesLocaleInfo();
		if(locale != null)
		{
			LocaleManager.getDefault().setDefaultLocaleInfo(locale);
		}
	}
	/**
	 * Recurses into directories and passes only regular files to delete; a null or nonexistent
	 * path does nothing.
	 */
	protected void deepDelete(File file) {
		if(file != null && file.exists()) {
			if(file.isDirectory()) {
				for(File f : file.listFiles()) {
					deepDelete(f);
				}
			} else {
				file.delete();
			}
		}
	}
	/**
	 * Reverses start. When settings were built, it unregisters the context factory before shutting
	 * the settings down and closes that factory afterwards. It exits the JavaFX platform before
	 * handing over to the superclass.
	 */
	public void stop(BundleContext context) throws Exception {

		if(wdl != null) {
			wdl.close();
			wdl = null;
		}

		if(userListenerRegistration != null) {
			userListenerRegistration.unregister();
			userListenerRegistration = null;
		}

		plugin = null;
		if (permissionsListenerRegistration != null) {
			permissionsListenerRegistration.unregister();
			permissionsListenerRegistration = null;
		}
		if(frameWrap != null) {
			this.frameWrap.unregister();
		}
		if(this.deviceWrap != null) {
			this.deviceWrap.unregister();
		}
		if(this.disconnectableFileDeviceWrap != null) {
			this.disconnectableFileDeviceWrap.unregister();
		}
		if(this.hierWrap != null) {
			this.hierWrap.unregister();
		}
		if(settings != null) {
			OpenGearContextFactory.getSingleton().unregister();
			settings.shutdown();
			settings = null;
			OpenGearContextFactory.getSingleton().close();
		}
		javafx.application.Platform.exit();
		super.stop(context);
	}
	/**
	 * Volatile so that the unsynchronized first check in getFrameConnections sees a fully
	 * published value.
	 */
	private volatile DashboardSettings settings;
	private ServiceRegistration permissionsListenerRegistration = null;
	/**
	 * Copy-on-write so the permission thread can iterate while other threads register or
	 * unregister wrappers.
	 */
	private Collection<FrameWrapper> frameWrappers = new CopyOnWriteArrayList<FrameWrapper>();
	private ServiceRegistration userListenerRegistration;
	/**
	 * Lock used only to guard building the settings in getFrameConnections.
	 */
	private Object sync = new Object();
	/**
	 * Returns the settings already built. Otherwise it builds, starts and publishes them while
	 * holding sync, unless another thread built them while this one waited for it.
	 */
	public DashboardSettings getFrameConnections() {

		if(this.settings != null) {
			return settings;
		}
		synchronized (sync) {
			if(this.settings != null) {
				return this.settings;
			}
			DashboardSettings settings = DashboardSettings.getFrameConnectionManager();
			// The context factory is registered before startup; stop unregisters it before
			// shutting the settings down.
			OpenGearContextFactory.getSingleton().register();

			// A CoreException while preparing the temp directory is printed and the method carries
			// on, so the settings are still published, possibly without a temp directory.
			try {
				settings.startup();
				// Leftover files in the .temp store are deleted and the store is recreated on each
				// build, then given to the settings as their temp directory.
				IFileStore myStore = IOUtils.getGlobalPluginFileStore(".temp", this);
				File localFile = myStore.toLocalFile(EFS.NONE, null);
				if(localFile.exists()) {
					deepDelete(localFile);
				}
				myStore.mkdir(EFS.NONE, null);
				settings.setTempDir(localFile);
			} catch (CoreException ex) {
				ex.printStackTrace();
			}
			this.permissionsListenerRegistration = getBundle().getBundleContext().registerService(
					IPermissionsServiceConsumer.class.getName(), settings, null);
			// The field is assigned only after the service registration; the local variable of the
			// same name shadows it until here.
			this.settings = settings;
			// On Linux the webget tag gets the SWT-based factory; on other systems this method
			// sets no factory for that tag.
			if("linux".equals(Platform.getOS())) {
				DefaultElementFactory.getDefault().setElementFactory("webget", new WebgetElementFactorySWT());
			}
			DefaultElementFactory.getDefault().setElementFactory(EmbeddedEditorStyleFactory.TAG_NAME, new EmbeddedEditorStyleFactory());
			DefaultElementFactory.getDefault().setElementFactory(ExternalRevealElementFactory.TAG, new ExternalRevealElementFactory());
			DefaultElementFactory.getDefault().setElementFactory("lock", new ScreenLockElementFactory());
		}
		return this.settings;
	}

	public static GearRicePlugin getDefault() {
		return plugin;
	}

	/**
	 * When called off the display thread it re-posts itself with asyncExec and returns at once. A
	 * runner is tracked only while it is unfinished or still has unresolved reboots. Listeners are
	 * attached only on the first add, since add returns false for a duplicate.
	 */
	public void addUpgradeRunner(final UpgradeProgressRunner progRunner) {
		if(Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					addUpgradeRunner(progRunner);
				}
			});
			return;
		}

		if(progRunner != null && (!progRunner.isDone() || progRunner.getNumUnresolvedReboots() > 0)) {
			if(upgradesInProgress.add(progRunner)) {
				// Either event asks for removal, but removeUpgradeRunner drops the runner only
				// when it is done with zero unresolved reboots. For example, a done event with 2
				// reboots pending leaves it tracked until the reboot event reports 0.
				progRunner.addPropertyChangeListener(UpgradeProgressRunner.PROP_DONE, new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						if(Boolean.TRUE.equals(evt.getNewValue())) {
							if(evt.getSource() instanceof  UpgradeProgressRunner) {
								removeUpgradeRunner((UpgradeProgressRunner)evt.getSource());
							}
						}
					}
				});
				progRunner.addPropertyChangeListener(UpgradeProgressRunner.PROP_REBOOTS_RESOLVED, new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						if(Integer.valueOf(0).equals(evt.getNewValue())) {
							if(evt.getSource() instanceof  UpgradeProgressRunner) {
								removeUpgradeRunner((UpgradeProgressRunner)evt.getSource());
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Marshals to the display thread like addUpgradeRunner. It removes nothing while the runner is
	 * unfinished or has reboots outstanding.
	 */
	public void removeUpgradeRunner(final UpgradeProgressRunner progRunner) {
		if(Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					removeUpgradeRunner(progRunner);
				}
			});
			return;
		}

		if(progRunner != null && progRunner.isDone() && progRunner.getNumUnresolvedReboots() == 0) {
			/*The PropertyChangeListeners are responsible for calling this method, hence we don't have to remove them*/
			upgradesInProgress.remove(progRunner);
		}
	}

	/**
	 * Read-only view of the live set, so it reflects later additions and removals.
	 */
	public Collection<UpgradeProgressRunner> getUpgradeRunners() {
		return Collections.unmodifiableCollection(upgradesInProgress);
	}

	/**
	 * Null is ignored; the list accepts duplicates, so registering a wrapper twice lists it twice.
	 */
	public void registerFrameWrapper(FrameWrapper wrapper) {
		if(wrapper != null) {
			frameWrappers.add(wrapper);
		}
	}

	public void unregisterFrameWrapper(FrameWrapper wrapper) {
		if(wrapper != null) {
			frameWrappers.remove(wrapper);
		}
	}

	public Collection<FrameWrapper> getFrameWrappers() {
		return Collections.unmodifiableCollection(frameWrappers);
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Set while a permission task is queued and not yet started. tryPassword and userChanged share
	 * it, so either returns without queuing while a task from the other is pending. The task
	 * clears it as its first step.
	 */
	private volatile boolean checkingUser = false;

	private QueueThread permissionVerify
		= new QueueThread("Frame Permissions Checking", 1, true);

	/**
	 * On the permission thread, stores the password as the default to try and reconnects each
	 * wrapper whose permission was denied. Because the flag is cleared before that work begins, a
	 * request arriving during the loop can queue another run.
	 */
	public void tryPassword(final String password) {
		synchronized (this) {
			if(checkingUser) {
				return;
			}
			checkingUser = true;
		}
		permissionVerify.invokeLater(new Runnable()
		{
			@Override
			public void run() {
				checkingUser = false;
				DashboardSettings settings = getFrameConnections();
				if(settings != null) {
					settings.setDefaultPasswordToTry(password);
					for(FrameWrapper wrapper : frameWrappers) {
						if(wrapper.isPermissionDenied()) {
							wrapper.connect();
						}
					}
				}
			}
		});
	}
	@Override
	public void userChanged(final IPermissionsService service, final IUser newUser) {
		synchronized (this) {
			if(checkingUser) {
				return;
			}
			checkingUser = true;
		}
		permissionVerify.invokeLater(new Runnable()
		{
			@Override
			public void run() {
				checkingUser = false;
				for(FrameWrapper wrapper : frameWrappers) {
					wrapper.userChanged(service, newUser);
				}
			}
		});
	}
}
