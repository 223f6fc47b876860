/*
 * Creates concrete recipes by reflection instead of by constructor. Each factory resolves an
 * implementation class, looks up its public static method named "new" plus the class's simple
 * name, and invokes it with a null receiver. The default implementation class is loaded lazily
 * through a nested holder. The nested CollectionCriteriaInfo type builds its own default instances
 * through the same name-based lookup.
 */
package wt.facade.persistedcollection;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationCriteriaOwner;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * Declares a single-valued foreign key to a SimpleNestedCollection under the role
 * collectionCriteriaHolder, with public get and set access. That reference is what
 * getCollectionCriteriaHolderReference filters.
 */
@GenAsPersistable(superClass = WTObject.class, interfaces = { NavigationCriteriaOwner.class }, foreignKeys = { @GeneratedForeignKey(myRoleIsRoleA = false, foreignKeyRole = @ForeignKeyRole(name = "collectionCriteriaHolder", type = SimpleNestedCollection.class, accessors = @PropertyAccessors(getAccess = GetAccess.PUBLIC, setAccess = SetAccess.PUBLIC)), myRole = @MyRole(name = "thePersitedCollectionCriteria", cardinality = Cardinality.ONE)) }, serializable = Serialization.EXTERNALIZABLE_BASIC)
public abstract class PersistedCollectionRecipe extends _PersistedCollectionRecipe {

	static final long serialVersionUID = 1;

	// Initialization-on-demand holder: Class.forName runs only when instance is first read. A
	// missing implementation class then surfaces as ExceptionInInitializerError, and later reads
	// fail with NoClassDefFoundError.
	private static final class PersistedCollectionRecipeTypeHolder {
		static final PersistedCollectionRecipeTypeHolder instance = new PersistedCollectionRecipeTypeHolder();
		private final Class<?> persistedCollectionRecipteType;

		private PersistedCollectionRecipeTypeHolder() {
			try {
				this.persistedCollectionRecipteType = Class.forName("com.ptc.core.percol.PersistedCollectionRecipeImpl");
			} catch (ClassNotFoundException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		Class<?> getType() {
			return this.persistedCollectionRecipteType;
		}
	}

	// The holder's failure is an Error rather than an Exception, so it escapes here without being
	// wrapped in WTException.
	public static PersistedCollectionRecipe newPersistedCollectionRecipe() throws WTException {
		return newPersistedCollectionRecipe(PersistedCollectionRecipeTypeHolder.instance.getType());
	}

	// For a class named PersistedCollectionRecipeImpl this needs a public static no-argument
	// newPersistedCollectionRecipeImpl(). Each of these failures is rethrown as WTException: a
	// missing method, an instance method invoked on null, an exception from inside the method, or
	// a result of the wrong type.
	public static PersistedCollectionRecipe newPersistedCollectionRecipe(Class<?> pcrType) throws WTException {
		try {
			Method newPCRMethod = pcrType.getMethod("new" + pcrType.getSimpleName());
			return (PersistedCollectionRecipe) newPCRMethod.invoke(null);
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	// Dispatches on the runtime class of pcr, so that class must declare a static
	// new<SimpleName>(PersistedCollectionRecipe). A null pcr fails at getClass and is rethrown as
	// WTException.
	public static PersistedCollectionRecipe newPersistedCollectionRecipe(PersistedCollectionRecipe pcr)
			throws WTException {
		try {
			Class<?> pcrType = pcr.getClass();
			Method newPCRMethod = pcrType.getMethod("new" + pcrType.getSimpleName(),
					new Class[] { PersistedCollectionRecipe.class });
			return (PersistedCollectionRecipe) newPCRMethod.invoke(null, new Object[] { pcr });
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	// Returns null when no reference is set, or when it is neither inflated nor keyed. An inflated
	// reference is returned even if its key is null.
	@Override
	public ObjectReference getCollectionCriteriaHolderReference() {
		return (this.collectionCriteriaHolderReference == null)
				|| ((!this.collectionCriteriaHolderReference.isObjectInflated())
						&& (this.collectionCriteriaHolderReference.getKey() == null)) ? null
								: this.collectionCriteriaHolderReference;
	}

	public abstract String getCollectorOptions();

	public abstract void setCollectorOptions(String collectorOptions) throws WTPropertyVetoException;

	public abstract NavigationCriteria getExpansionCriteria();

	public abstract void setExpansionCriteria(NavigationCriteria expansionCriteria)
			throws WTPropertyVetoException;

	public abstract String getCollectorData();

	public abstract void setCollectorData(String collectorData) throws WTPropertyVetoException;

	public abstract boolean isExpansionCriteriaAssociated();

	public abstract Set<CollectionCriteriaInfo> getCollectionCriteriaInfos() throws WTException;

	public abstract void setCollectionCriteriaInfos(Set<CollectionCriteriaInfo> collectionCriteriaInfos)
			throws WTPropertyVetoException;

	// Holds one named criteria set. Context criteria map a key to a single string, and attribute
	// criteria map a key to a list of strings.
	public static abstract class CollectionCriteriaInfo implements Serializable {
		private static final String DEFAULT_COLLECTION_CRITERIA_INFO_NAME = "com.ptc.core.percol.PersistedCollectionRecipeImpl$CollectionCriteriaInfoImpl";
		private static final Class<?> DEFAULT_COLLECTION_CRITERIA_INFO_TYPE;

		static {
			// Runs during class initialization, so a missing implementation makes the first use of
			// CollectionCriteriaInfo throw ExceptionInInitializerError.
			try {
				DEFAULT_COLLECTION_CRITERIA_INFO_TYPE = Class.forName(DEFAULT_COLLECTION_CRITERIA_INFO_NAME);
			} catch (ClassNotFoundException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		/**
		 * getSimpleName drops the enclosing class, so the lookup targets
		 * newCollectionCriteriaInfoImpl(). Failures are wrapped in the unchecked
		 * WTRuntimeException, not the outer factories' checked WTException.
		 */
		public static CollectionCriteriaInfo newCollectionCriteriaInfo() {
			try {
				Method newCollectionCriteriaInfoMethod = DEFAULT_COLLECTION_CRITERIA_INFO_TYPE
						.getMethod(new StringBuilder().append("new").append(DEFAULT_COLLECTION_CRITERIA_INFO_TYPE
								.getSimpleName()).toString());
				return (CollectionCriteriaInfo) newCollectionCriteriaInfoMethod
						.invoke(null);
			} catch (Exception e) {
				throw new WTRuntimeException(e);
			}
		}

		/**
		 * Sets context criteria before attribute criteria and leaves the name unset. A creation
		 * failure arrives as WTRuntimeException even though this method declares WTException.
		 */
		public static CollectionCriteriaInfo newCollectionCriteriaInfo(Map<String, String> contextCriteria,
				Map<String, List<String>> attributeCriteria) throws WTException {
			CollectionCriteriaInfo collectionCriteriaInfo = newCollectionCriteriaInfo();
			collectionCriteriaInfo.setContextCriteria(contextCriteria);
			collectionCriteriaInfo.setAttributeCriteria(attributeCriteria);
			return collectionCriteriaInfo;
		}

		public abstract String getCollectionCriteriaName();

		public abstract void setCollectionCriteriaName(String collectionCriteriaName);

		public abstract Map<String, String> getContextCriteria();

		public abstract void setContextCriteria(Map<String, String> contextCriteria);

		public abstract Map<String, List<String>> getAttributeCriteria();

		public abstract void setAttributeCriteria(Map<String, List<String>> attributeCriteria);
	}
}
