/*
 * Abstract persistable proxy that stands for another object inside a collection, recording its
 * identity string, an optional local reference, the principal at creation and an optional
 * serialized Ufid. Its concrete classes, two tombstone classes known only by name, are resolved
 * together with their static factory methods in a lazily initialized holder. The static factories
 * invoke those methods reflectively and rethrow any failure as WTException. The reference getters
 * report empty references as null, and the display name is computed from IdentityFactory.
 */
package wt.facade.persistedcollection;

import com.ptc.windchill.annotations.metadata.Changeable;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.lang.reflect.Method;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.identity.IdentityFactory;
import wt.org.WTPrincipalReference;
import wt.type.TypeManaged;
import wt.ufid.Federatable;
import wt.ufid.Ufid;
import wt.util.WTException;

/**
 * The identity string is required, while the reference, principal and serialized Ufid may be null.
 * All four properties have protected setters, and the Ufid string has an upper limit of 4000.
 */
@GenAsPersistable(interfaces = { PersistedCollectable.class, Federatable.class, TypeManaged.class }, properties = {
		@GeneratedProperty(name = "identityString", type = String.class, javaDoc = "Localized display identity string of the proxied object (determined by IdentityFactory when the proxy is created).", constraints = @PropertyConstraints(changeable = Changeable.VIA_OTHER_MEANS, required = true), accessors = @PropertyAccessors(setAccess = SetAccess.PROTECTED)),
		@GeneratedProperty(name = "proxyReference", type = ObjectReference.class, javaDoc = "Local reference to the proxied object (may be null).", constraints = @PropertyConstraints(changeable = Changeable.VIA_OTHER_MEANS), accessors = @PropertyAccessors(setAccess = SetAccess.PROTECTED)),
		@GeneratedProperty(name = "principalReference", type = WTPrincipalReference.class, javaDoc = "Current principal at the time the proxy was created (may be null).", constraints = @PropertyConstraints(changeable = Changeable.VIA_OTHER_MEANS), accessors = @PropertyAccessors(setAccess = SetAccess.PROTECTED)),
		@GeneratedProperty(name = "serializedUfid", type = String.class, javaDoc = "Serialized Ufid string (may be null).  Only contains the remote ID and birth repository GUID, which are the unique identity attributes.", constraints = @PropertyConstraints(changeable = Changeable.VIA_OTHER_MEANS, upperLimit = 4000), accessors = @PropertyAccessors(setAccess = SetAccess.PROTECTED)) }, superClass = WTObject.class, serializable = Serialization.EXTERNALIZABLE_BASIC, iconProperties = @IconProperties(standardIcon = "netmarkets/images/sp16x16.gif", openIcon = "netmarkets/images/sp16x16.gif"))
public abstract class PersistedCollectionProxy extends _PersistedCollectionProxy {
	static final long serialVersionUID = 1;

	// Holder class to initialize lazily.
	private static final class ReflectionHolder {
		/**
		 * All five lookups run together on first use, so if any one fails the whole holder fails,
		 * and even getSimpleProxyType then throws.
		 */
		static final ReflectionHolder instance = new ReflectionHolder();

		private final Class<?> simpleProxyType;
		private final Method simpleProxyNewMethod;
		private final Method simpleProxyCopyMethod;
		private final Class<?> holderProxyType;
		private final Method holderProxyNewMethod;

		private ReflectionHolder() {
			Class<?> stype = null;
			Method snew = null;
			Method scopy = null;
			Class<?> htype = null;
			Method hnew = null;
			try {
				stype = Class.forName("com.ptc.core.percol.PersistedCollectionTombstone");
				snew = stype.getMethod("newPersistedCollectionTombstone", Persistable.class);
				// Same factory name as the previous lookup, told apart by parameter type:
				// Persistable creates a proxy, while PersistedCollectionProxy copies one.
				scopy = stype.getMethod("newPersistedCollectionTombstone", PersistedCollectionProxy.class);
				htype = Class.forName("com.ptc.core.percol.PersistedCollectionTombstoneHolder");
				hnew = htype.getMethod("newPersistedCollectionTombstoneHolder", PersistedCollectionHolder.class);
			} catch (Exception e) {
				// After this error, later uses of the holder throw NoClassDefFoundError instead of
				// retrying.
				throw new ExceptionInInitializerError(e);
			}
			simpleProxyType = stype;
			simpleProxyNewMethod = snew;
			simpleProxyCopyMethod = scopy;
			holderProxyType = htype;
			holderProxyNewMethod = hnew;
		}

		Class<?> getSimpleProxyType() {
			return simpleProxyType;
		}

		Method getSimpleProxyNewMethod() {
			return simpleProxyNewMethod;
		}

		Method getSimpleProxyCopyMethod() {
			return simpleProxyCopyMethod;
		}

		Class<?> getHolderProxyType() {
			return holderProxyType;
		}

		Method getHolderProxyNewMethod() {
			return holderProxyNewMethod;
		}
	}

	public static Class<?> getSimpleProxyType() {
		return ReflectionHolder.instance.getSimpleProxyType();
	}

	public static Class<?> getProxyHolderType() {
		return ReflectionHolder.instance.getHolderProxyType();
	}

	public abstract Ufid getProxyUfid();

	@Override
	public ObjectReference getProxyReference() {
		// Same rule as for the principal below: a reference with neither an inflated object nor a
		// key is reported as null.
		return ((proxyReference != null) && ((proxyReference.isObjectInflated()) || (proxyReference.getKey() != null)))
				? proxyReference
				: null;
	}

	@Override
	public WTPrincipalReference getPrincipalReference() {
		return ((principalReference != null) && ((principalReference.isObjectInflated())
				|| (principalReference.getKey() != null))) ? principalReference
						: null;
	}

	// Java picks the overload at compile time from the argument's declared type, so an argument
	// declared as PersistedCollectionProxy goes to the copying overload below, while one declared
	// as Persistable comes here.
	public static PersistedCollectionProxy newSimpleProxy(Persistable p) throws WTException {
		try {
			// Invoked with a null target because the factory is static. An exception inside it
			// arrives wrapped and is rethrown as WTException.
			return (PersistedCollectionProxy) ReflectionHolder.instance.getSimpleProxyNewMethod().invoke(null, p);
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	public static PersistedCollectionProxy newSimpleProxy(PersistedCollectionProxy p) throws WTException {
		try {
			return (PersistedCollectionProxy) ReflectionHolder.instance.getSimpleProxyCopyMethod().invoke(null, p);
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	public static PersistedCollectionProxy newProxyHolder(PersistedCollectionHolder h) throws WTException {
		try {
			// Builds the holder variant of the proxy through its own static factory. Failures are
			// handled the same way as for simple proxies.
			return (PersistedCollectionProxy) ReflectionHolder.instance.getHolderProxyNewMethod().invoke(null, h);
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	public static boolean isTypeOf(WTReference ref) {
		// A null reference gives false. Otherwise the referenced class must be this proxy type or
		// any subclass.
		return ref == null ? false : PersistedCollectionProxy.class.isAssignableFrom(ref.getReferencedClass());
	}

	public boolean isHolder() {
		// Checks the runtime subclass, so the result is true only for proxy classes that also
		// implement PersistedCollectionHolder.
		return PersistedCollectionHolder.class.isAssignableFrom(this.getClass());
	}

	public boolean isNestedHolder() {
		// Returns false at this level.
		return false;
	}

	public String getName() {
		// Computed anew on each call from IdentityFactory, not read from the stored identity
		// string.
		return IdentityFactory.getDisplayIdentifier(this).toString();
	}
}
