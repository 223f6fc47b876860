/*
 * These are client-side helpers for folder browsing: update checks, delete, refresh and the map of
 * display name to class name offered for creation. getCreateableClasses fetches that map once by
 * asking the method server to run HashMapServer.getCreateHashMap, carrying the client locale. It
 * then edits the map with add and remove entries from a menu resource bundle and caches the result
 * in a static field. The bundle and its name separator are also static and shared by the parsing
 * helpers. processResourceEntries must therefore set the separator before extractClassName or
 * extractDisplayName run.
 */
package wt.clients.folderexplorer;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.clients.vc.CheckInOutTaskLogic;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.folder.Cabinet;
import wt.folder.CabinetBased;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.locks.LockException;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.session.SessionMgr;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.wip.Workable;

public class WindchillExplorerTaskLogic {
	/**
	 * This is the cached display-name to class-name map. It stays null until the first successful
	 * fetch and goes back to null if the overrides empty it.
	 */
	private static HashMap classesHashmap = null;

	private static String MENU_RESOURCES = "wt.clients.folderexplorer.FolderExplorerMenuRB";

	/**
	 * The bundle is loaded lazily with the context locale by initResources and reused by every
	 * later call.
	 */
	private static ResourceBundle menuResources = null;

	/**
	 * processResourceEntries sets this from key "1", and both extract methods split entries on it.
	 */
	private static String nameSeparator = null;

	private final static String CLASSNAME = WindchillExplorerTaskLogic.class
			.getName();

	private static boolean DEBUG = false;

	static {
		// Reading the debug flag must not stop class loading, so any failure leaves it false.
		try {
			DEBUG = WTProperties.getLocalProperties().getProperty(
					"wt.clients.folderexplorer.debug", false);
		} catch (Exception ex) {
			ex.printStackTrace();
			DEBUG = false;
		}
	}

	/**
	 * Update is allowed unless the object is both Workable and Ownable and is not a working copy;
	 * in that case only an owner matching the session principal may update. A working copy, or an
	 * object of just one of those two types, gets true with no further check.
	 */
	public static boolean isUpdateAllowed(CabinetBased cabinetBased)
			throws LockException, WTException {
		boolean updateAllowed = true;

		if (cabinetBased instanceof Workable
				&& cabinetBased instanceof Ownable) {
			if (!CheckInOutTaskLogic.isWorkingCopy((Workable) cabinetBased)) {
				updateAllowed = OwnershipHelper.isOwnedBy(
						(Ownable) cabinetBased, SessionMgr.getPrincipal());
			}
		}

		return updateAllowed;
	}

	public static boolean isUpdateAllowed(Cabinet cabinet) throws WTException {
		// Cabinets skip the ownership rule: the answer is only whether the access manager grants
		// MODIFY on the cabinet.
		if (AccessControlHelper.manager.hasAccess(cabinet,
				AccessPermission.MODIFY))
			return true;
		return false;
	}

	public static void delete(CabinetBased cabinetBased) throws WTException {
		PersistenceHelper.manager.delete(cabinetBased);
	}

	/**
	 * Falls back to the given class name when the class cannot be loaded or introspected. The name
	 * comes from the introspector without an explicit locale.
	 */
	public static String getDisplayName(String className) {
		String displayName = className;

		try {
			ClassInfo introspector = WTIntrospector.getClassInfo(Class
					.forName(className));
			displayName = introspector.getDisplayName();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (WTIntrospectionException e) {
			e.printStackTrace();
		}

		return displayName;
	}

	/**
	 * Returns the shared cached map itself, so a caller that changes it changes what later calls
	 * return.
	 */
	public static HashMap getCreateableClasses()
			throws WTIntrospectionException {
		if (classesHashmap == null) {
			initializeHashmap();
		}
		return classesHashmap;
	}

	/*
	 * Set up default hashmap.
	 */
	private static void initializeHashmap() throws WTIntrospectionException {
		RemoteMethodServer server = RemoteMethodServer.getDefault();
		try {
			// The client locale travels inside the server object, so display names are built in
			// the client's language.
			HashMapServer serverObject = new HashMapServer(WTContext
					.getContext().getLocale());
			// Runs getCreateHashMap on the nested class through the method server, with no
			// argument types or values.
			classesHashmap = (HashMap) server.invoke("getCreateHashMap",
					CLASSNAME + "$HashMapServer", serverObject, null, null);
		} catch (java.lang.reflect.InvocationTargetException exception) {
			// we are trying to unwrap the WTIntrospectionException from
			// InvocationTargetException
			Throwable orig = exception.getTargetException();
			if (orig instanceof WTIntrospectionException)
				throw (WTIntrospectionException) orig;
			else
				throw new WTIntrospectionException(orig);
		} catch (java.rmi.RemoteException exception) {
			// we can go ahead and wrap the RemoteException
			throw new WTIntrospectionException(exception);
		}

		// Overrides are applied to the freshly fetched map before the empty check below.
		processResourceEntries();

		// An empty map after overrides is an error. The map is cleared, so a later call fetches
		// it again.
		if (classesHashmap.size() == 0) {
			classesHashmap = null;
			WTIntrospectionException wie = new WTIntrospectionException();
			throw wie;
		}

	}

	/**
	 * Splits the bundle value at key "0" on the delimiter characters at key "2". A missing bundle
	 * or key is raised before any token is added, so the result is then empty.
	 */
	private static Vector getClassStrings() {
		Vector classStrings = new Vector();

		try {
			if (menuResources == null)
				initResources();

			String delim = menuResources.getString("2");
			String entries = menuResources.getString("0");
			StringTokenizer tokenizer = new StringTokenizer(entries, delim);

			if (tokenizer != null) {
				while (tokenizer.hasMoreTokens()) {
					String s = tokenizer.nextToken();
					classStrings.addElement(s);
					if (DEBUG)
						System.out.println("Token: " + s);
				}
			}
		} catch (MissingResourceException e) {
		}

		return classStrings;
	}

	private static void initResources() {
		if (menuResources == null) {
			menuResources = ResourceBundle.getBundle(MENU_RESOURCES, WTContext
					.getContext().getLocale());
		}
	}

	/**
	 * Entries apply in bundle order, so a later entry for a class wins over an earlier one. The
	 * first character of each entry decides: the marker at key "3" adds, the marker at key "4"
	 * removes, and anything else is skipped. A missing bundle or key is raised before the loop,
	 * leaving the fetched map unchanged.
	 */
	private static void processResourceEntries() {
		try {
			if (menuResources == null) {
				initResources();
			}

			String isAdditive = menuResources.getString("3");
			String isSubtractive = menuResources.getString("4");
			nameSeparator = menuResources.getString("1");
			String className = null;
			Vector classStrings = getClassStrings();
			int size = classStrings.size();
			for (int j = 0; j < size; j++) {
				String string = (String) classStrings.elementAt(j);

				String addSubt = string.substring(0, 1);
				if (addSubt.equals(isAdditive) || addSubt.equals(isSubtractive)) {
					// Take an entry made of the add marker, then "a.B", the separator and "Label".
					// resourceString is then "a.B", separator, "Label", which gives class "a.B"
					// and display name "Label".
					String resourceString = string.substring(1);
					className = extractClassName(resourceString);
					if (addSubt.equals(isAdditive)) {
						String displayName = extractDisplayName(resourceString);
						// Every key already mapped to this class is dropped first, so after an add
						// the class has one display name. Keys are collected before removal
						// because removing from the map while iterating its key set would break
						// the iterator.
						if (classesHashmap.containsValue(className)) {
							Vector removables = new Vector();
							Iterator itr = classesHashmap.keySet().iterator();
							while (itr.hasNext()) {
								Object potentialRemovable = itr.next();
								if (className.equals(classesHashmap
										.get(potentialRemovable))) {
									removables.add(potentialRemovable);
								}
							}

							for (int k = 0; k < removables.size(); k++) {
								classesHashmap.remove(removables.get(k));
							}
						}

						// An existing key with the same display name is overwritten, so that name
						// now points to this class.
						classesHashmap.put(displayName, className);
					} else {
						// Removal drops every display name that maps to the class. A class absent
						// from the map is ignored.
						if (classesHashmap.containsValue(className)) {
							if (DEBUG) {
								System.out.println("Found "
										+ Collections.frequency(classesHashmap
												.values(), className) + " of "
										+ className);
							}

							Vector removables = new Vector();
							Iterator itr = classesHashmap.keySet().iterator();
							while (itr.hasNext()) {
								Object potentialRemovable = itr.next();
								if (className.equals(classesHashmap
										.get(potentialRemovable)))
									removables.add(potentialRemovable);
							}

							for (int k = 0; k < removables.size(); k++) {
								classesHashmap.remove(removables.get(k));
							}
						}

					}
				}
			}

		} catch (MissingResourceException e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With one separator, the second token is the display name. With two or more, the first token,
	 * the class name, is kept. With none, the whole string is looked up as a class through
	 * getDisplayName.
	 */
	private static String extractDisplayName(String resourceString) {
		String displayName = null;
		String origString = resourceString;

		if (resourceString.indexOf(nameSeparator) != -1) {
			StringTokenizer tokenizer = new StringTokenizer(resourceString,
					nameSeparator);
			displayName = tokenizer.nextToken();
			if (tokenizer.countTokens() < 2) {
				// the display name follows the class name
				displayName = tokenizer.nextToken();
			}
		} else {
			displayName = getDisplayName(resourceString);
		}

		if (DEBUG) {
			System.out.println("extractDisplayName\n\tString:  " + origString
					+ "\n\tDisplay: " + displayName);
		}

		return displayName;
	}

	/**
	 * The class name is the text up to the first separator character, or the whole string when the
	 * separator does not occur.
	 */
	private static String extractClassName(String resourceString) {
		String className = resourceString;
		if (resourceString.indexOf(nameSeparator) != -1) {
			StringTokenizer tokenizer = new StringTokenizer(resourceString,
					nameSeparator);
			className = tokenizer.nextToken();
		}

		return className;
	}

	/*
	 * Server-side class for getting the class list from the remote
	 * introspection subsystem. Builds a hashmap of (display name --> class
	 * name) items from Cabinet and the concrete descendants of FolderEntry.
	 */
	static public class HashMapServer implements RemoteAccess, Serializable {
		/**
		 * The class list is built once and shared by every call in the server JVM. It holds
		 * ClassInfo objects rather than names, so each call can render display names in its own
		 * locale.
		 */
		private static volatile Vector classes = null;

		private static Object lock = new Object();

		private Locale myLocale = null;

		private static boolean DEBUG = false;

		static {
			try {
				DEBUG = WTProperties.getLocalProperties().getProperty(
						"wt.clients.folderexplorer.debug", false);
			} catch (Exception ex) {
				ex.printStackTrace();
				DEBUG = false;
			}
		}

		/**
		 * Only the instance locale belongs to the object passed from the client; the static cache,
		 * lock and debug flag belong to whichever JVM runs it.
		 */
		public HashMapServer(Locale myLocale) {
			this.myLocale = myLocale;
		}

		public HashMap getCreateHashMap() throws WTIntrospectionException {
			HashMap classesHashmap = new HashMap();

			if (DEBUG)
				System.out.println("---CreateHashMap.getCreateHashMap");

			if (classes != null) {
				if (DEBUG)
					System.out
							.println("---CreateHashMap.getCreateHashMap: classes Vector already instantiated");
			} else {
				if (DEBUG)
					System.out
							.println("---CreateHashMap.getCreateHashMap: build new classes Vector");
				// Double-checked creation under the lock. The vector is assigned only after it is
				// filled, so an unsynchronized reader at the top sees it complete or not at all.
				synchronized (lock) {
					if (classes == null) {
						Vector built = new Vector();
						// The list starts with the cabinet class, then adds every concrete
						// descendant of FolderEntry except the type definition class.
						ClassInfo cabinetClassInfo = WTIntrospector
								.getClassInfo("wt.folder.Cabinet");
						built.addElement(cabinetClassInfo);
						ClassInfo folderInfo = WTIntrospector
								.getClassInfo("wt.folder.FolderEntry");
						ClassInfo children[] = folderInfo
								.getDescendentInfos();

						ClassInfo wtTypeDefInfo = WTIntrospector
								.getClassInfo("com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition");

						if (children != null) {
							for (int i = 0; i < children.length; i++) {
								ClassInfo info = (ClassInfo) children[i];

								if (info.isConcrete()
										&& !wtTypeDefInfo.equals(info)) {
									built.addElement(info);
								}
							}
						}
						classes = built;
					}
				}
			}

			Enumeration e = classes.elements();

			while (e.hasMoreElements()) {
				ClassInfo introspector = (ClassInfo) e.nextElement();
				if (DEBUG) {
					System.out
							.println("---CreateHashMap.getCreateHashMap: adding "
									+ introspector.getDisplayName());
				}
				// The map is keyed by localized display name. If two classes share a name, only
				// the one enumerated later is kept, and a descendant can displace the cabinet
				// entry this way.
				classesHashmap.put(introspector.getDisplayName(myLocale),
						introspector.getConcreteClass().getName());
			}
			return classesHashmap;
		}
	}

	public static CabinetBased refresh(CabinetBased target)
			throws ObjectNoLongerExistsException, WTException {

		// Only persistent objects are reloaded; a non-persistent one is returned as passed in.
		if (PersistenceHelper.isPersistent(target)) {
			target = (CabinetBased) PersistenceHelper.manager.refresh(target);
		}
		return target;
	}
}
