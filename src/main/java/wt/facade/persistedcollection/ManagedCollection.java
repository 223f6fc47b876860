/*
 * Defines an abstract persistable collection whose concrete class is found by name at run time,
 * along with factories that build instances of that default class or of a class the caller
 * supplies. The default class is loaded once, on first use, by the static initialization of a
 * nested holder. The full factory goes through the no-argument reflective factory, then sets
 * number and name, then assigns a folder location. The folder path, location and cabinet accessors
 * return null, and event listener setup is passed by reflection to a processor class loaded by
 * name.
 */
package wt.facade.persistedcollection;

import com.ptc.windchill.annotations.metadata.Changeable;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.StringCase;

import java.lang.reflect.Method;

import wt.access.AdHocControlled;
import wt.access.IdentityAccessControlled;
import wt.access.PolicyAccessControlled;
import wt.fc.IdentificationObjectNamespace;
import wt.fc.UniquelyIdentified;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.folder.CabinetReference;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.folder.history.Movable;
import wt.index.Indexable;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainedIdentified;
import wt.notify.Notifiable;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.services.ManagerService;
import wt.type.Typed;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * The number is declared required, forced to upper case and indexed under the column
 * collectionNumber. The name is required but not unique. The description has an upper limit of
 * 4000.
 */
@GenAsPersistable(interfaces = { PersistedCollectableNestedHolder.class, Typed.class, PersistedCollectable.class,
		Ownable.class, Indexable.class, Notifiable.class, Foldered.class, IdentificationObjectNamespace.class,
		PolicyAccessControlled.class,
		AdHocControlled.class,
		WTContained.class, IdentityAccessControlled.class,
		UniquelyIdentified.class, WTContainedIdentified.class,
		Federatable.class, Movable.class }, properties = {
				@GeneratedProperty(name = "number", type = String.class, javaDoc = "A string attribute representing a unique number for a MangedCollection instance (forced upper case).", constraints = @PropertyConstraints(stringCase = StringCase.UPPER_CASE, changeable = Changeable.VIA_OTHER_MEANS, required = true), columnProperties = @ColumnProperties(columnName = "collectionNumber", index = true)),
				@GeneratedProperty(name = "name", type = String.class, javaDoc = "A string attribute representing a non-unique name of a ManagedCollection instance.", constraints = @PropertyConstraints(changeable = Changeable.VIA_OTHER_MEANS, required = true), columnProperties = @ColumnProperties(persistent = true)),
				@GeneratedProperty(name = "description", type = String.class, accessors = @PropertyAccessors(setExceptions = {}), constraints = @PropertyConstraints(upperLimit = 4000)),
				@GeneratedProperty(name = "modifierReference", type = WTPrincipalReference.class, javaDoc = "Reference to principal that last modified a ManagedCollection instance.", constraints = @PropertyConstraints(required = true)) }, superClass = WTObject.class, serializable = Serialization.EXTERNALIZABLE_BASIC, iconProperties = @IconProperties(standardIcon = "netmarkets/images/managed_collection.gif", openIcon = "netmarkets/images/managed_collection.gif"))
public abstract class ManagedCollection extends _ManagedCollection {
	static final long serialVersionUID = 1;
	// The holder below loads this class by name the first time getManagedCollectionType is called,
	// so the class must be loadable by then.
	public static final String DEFAULT_MANAGED_COLLECTION_TYPE_NAME = "com.ptc.core.managedcollection.ManagedCollectionImpl";

	// Holder class to initialize lazily.
	private static final class DefaultManagedCollectionTypeHolder {
		/**
		 * The JVM runs the holder's initialization at most once, and only when
		 * getManagedCollectionType first touches it, so the Class.forName lookup is both deferred
		 * and thread-safe without explicit locking.
		 */
		static final DefaultManagedCollectionTypeHolder instance = new DefaultManagedCollectionTypeHolder();
		
		private final Class<?> defaultManagedCollectionType;

		private DefaultManagedCollectionTypeHolder() {
			Class<?> temp = null;
			try {
				temp = Class.forName(DEFAULT_MANAGED_COLLECTION_TYPE_NAME);
			} catch (ClassNotFoundException e) {
				// Once initialization fails this way, the holder class is unusable, and every
				// later call to getManagedCollectionType throws NoClassDefFoundError instead of
				// retrying the load.
				throw new ExceptionInInitializerError(e);
			}
			defaultManagedCollectionType = temp;
		}
		
		Class<?> getType() { return defaultManagedCollectionType; }
	}

	public static Class<?> getManagedCollectionType() {
		return DefaultManagedCollectionTypeHolder.instance.getType();
	}

	@Override
	public WTPrincipalReference getModifierReference() {
		// An empty reference, one with no inflated object and no key, is reported as null so that
		// callers treat it as unset rather than as a principal.
		return ((modifierReference != null) && ((modifierReference.isObjectInflated())
				|| (modifierReference.getKey() != null))) ? modifierReference : null;
	}

	public static ManagedCollection newManagedCollection() throws WTException {
		return newManagedCollection(getManagedCollectionType());
	}

	public static ManagedCollection newManagedCollection(Class<?> type) throws WTException {
		try {
			// The factory name is built from the simple class name, so for ManagedCollectionImpl
			// this invokes the public static no-argument method newManagedCollectionImpl, using a
			// null target.
			return (ManagedCollection) type.getMethod("new" + type.getSimpleName()).invoke(null);
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	public static ManagedCollection newManagedCollection(String number, String name, Folder folder) throws WTException {
		return newManagedCollection(number, name, folder, getManagedCollectionType());
	}

	public static ManagedCollection newManagedCollection(String number, String name, Folder folder, Class<?> type) throws WTException {
		try {
			// The new instance gets its number and name before a folder is assigned. The cast to
			// FolderEntry throws ClassCastException, which is not caught here, if the
			// implementation is not a FolderEntry.
			final ManagedCollection mc = newManagedCollection(type);

			mc.setNumber(number);
			mc.setName(name);
			FolderHelper.assignLocation((FolderEntry) mc, folder);

			return mc;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	@Override
	public String getFolderPath() { return null; }

	@Override
	public String getLocation() { return null; }

	@Override
	public CabinetReference getCabinetReference() { return null; }

	public static boolean isTypeOf(WTReference ref) {
		// A null reference gives false. Otherwise the result is true when the referenced class is
		// ManagedCollection or any subclass.
		return ref == null ? false : ManagedCollection.class.isAssignableFrom(ref.getReferencedClass());
	}
	
	/**
	 * Initialize event listeners by delegating to the managed collection event processor,
	 * which is loaded by reflection.
	 * 
	 * @throws WTRuntimeException if the event processor cannot be loaded or invoked
	 */
	public static void initializeEventListeners(String eventReference, ManagerService ms)
			throws WTRuntimeException {
		try {
			// The processor class and its method are looked up on every call, with nothing cached.
			// The static method is invoked with a null target, and any failure is rethrown as the
			// unchecked WTRuntimeException.
			Class<?> polyclasstype = Class.forName("com.ptc.core.managedcollection.EventProcessor");
			Method getPluggableMain = polyclasstype.getMethod("initializeEventListeners", String.class, ManagerService.class);
			getPluggableMain.invoke(null, eventReference, ms);
		} catch (Exception e) {
			throw new WTRuntimeException(e);
		}
	}
}
