/*
 * Creates instances of an abstract persistable nested collection that carries an optional,
 * non-unique name. The implementation class is loaded lazily through a holder and exposed by
 * getSimpleNestedCollectionType. Every factory ends in a reflective call to the public static
 * no-argument method named "new" plus the class's simple name, and the named forms then call
 * setName on the result.
 */
package wt.facade.persistedcollection;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.Serialization;

import java.lang.reflect.Method;

import wt.fc.WTObject;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(superClass = WTObject.class, interfaces = { PersistedCollectionNestedHolder.class,
		PersistedCollectable.class }, serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {
				@GeneratedProperty(name = "name", type = String.class, javaDoc = "A string attribute representing a non-unique name of a SimpleNestedCollection instance (may be null).") })
public abstract class SimpleNestedCollection extends _SimpleNestedCollection {

	static final long serialVersionUID = 1;

	// Class.forName runs only when instance is first read. A missing class surfaces as
	// ExceptionInInitializerError, which the factories do not wrap.
	private static final class SimpleNestedCollectionTypeHolder {
		static final SimpleNestedCollectionTypeHolder instance = new SimpleNestedCollectionTypeHolder();
		private final Class<?> simpleNestedCollectionType;

		private SimpleNestedCollectionTypeHolder() {
			try {
				this.simpleNestedCollectionType = Class.forName("com.ptc.core.percol.SimpleNestedCollectionImpl");
			} catch (ClassNotFoundException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		Class<?> getType() {
			return this.simpleNestedCollectionType;
		}
	}

	public static Class<?> getSimpleNestedCollectionType() {
		return SimpleNestedCollectionTypeHolder.instance.getType();
	}

	public static SimpleNestedCollection newSimpleNestedCollection() throws WTException {
		return newSimpleNestedCollection(getSimpleNestedCollectionType());
	}

	// For a class named SimpleNestedCollectionImpl this invokes newSimpleNestedCollectionImpl().
	// Any lookup, invocation or cast failure is rethrown as WTException.
	public static SimpleNestedCollection newSimpleNestedCollection(Class<?> SNCType) throws WTException {
		Method newSNCMethod;
		try {
			newSNCMethod = SNCType.getMethod("new" + SNCType.getSimpleName());
			return (SimpleNestedCollection) newSNCMethod.invoke(null);
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	public static SimpleNestedCollection newSimpleNestedCollection(String name) throws WTException {
		return newSimpleNestedCollection(name, getSimpleNestedCollectionType());
	}

	// Catches and wraps only a veto from setName; a WTException from creation passes through
	// unchanged. A null name is passed on as given.
	public static SimpleNestedCollection newSimpleNestedCollection(String name, Class<?> SNCType)
			throws WTException {
		try {
			SimpleNestedCollection snc = newSimpleNestedCollection(SNCType);
			snc.setName(name);
			return snc;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}
}
