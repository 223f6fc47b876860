/*
 * Maps persistable classes to the reference classes that can point at them, and builds references
 * by reflectively calling a public static "new" plus simple-name factory on the chosen reference
 * class. The constructor walks the given reference class and its introspected descendants, records
 * the persistable type each one accepts, and then applies an override map. getReference asks
 * getReferenceClass for the reference class; that method falls back to the closest registered
 * supertype and caches each answer by publishing a fresh copy of the map. Factory methods are
 * cached per reference class, in one cache for each argument kind, with NO_MATCH recording lookups
 * that found nothing.
 */
package wt.fc;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public final class ReferenceResolver
{
	private static final String CLASSNAME = ReferenceResolver.class.getName();
	private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);
	private static final DebugWriter LOG = DEBUG ? DebugProperties.getWriter(CLASSNAME) : null;

	// Cache marker for classes that have no matching reference type or factory method
	private static final Object NO_MATCH = new Object()
	{
		public String toString()
		{
			return "NO_MATCH";
		}
	};

	/**
	 * Keys are persistable classes and values are reference classes or NO_MATCH; after
	 * construction the map is never edited in place, only replaced, and the volatile write lets
	 * readers see the completed copy.
	 */
	private volatile HashMap persistableTypesToReferenceTypes;

	/**
	 * Keyed by reference class; the value is the public static factory taking a Persistable, or
	 * NO_MATCH, so the reflective scan normally runs once per reference class.
	 */
	private final ConcurrentHashMap referenceTypesToPersistableFactoryMethods;

	/**
	 * Same scheme as the Persistable cache, but for factories taking a QueryKey.
	 */
	private final Map referenceTypesToQueryKeyFactoryMethods;

	public static final Map DEFAULT_OVERRIDES;

	static
	{
		try
		{
			Map map = new HashMap();
			// Applied after introspection, so WTContainer maps to WTContainerRef whatever
			// introspection found for it.
			map.put(WTContainer.class, WTContainerRef.class);
			DEFAULT_OVERRIDES = Collections.unmodifiableMap(map);
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
		Creates a "resolver" for references of the argument's class and its
		subclasses.
	*/
	public ReferenceResolver(final Class referenceClass)
	{
		this(referenceClass, DEFAULT_OVERRIDES);
	}

	public ReferenceResolver(final Class referenceClass, final Map overrides)
	{
		// Classes not assignable to WTReference are rejected with a ClassCastException before any
		// introspection runs.
		final boolean isReference = WTReference.class.isAssignableFrom(referenceClass);
		if (!(isReference))
		{
			throw new ClassCastException("ReferenceResolver only works with ObjectReference and its subclasses");
		}

		try
		{
			ClassInfo [] descendants = null;
			final ClassInfo superInfo = WTIntrospector.getClassInfo(referenceClass);
			descendants = superInfo.getDescendentInfos();
			// Capacity allows one entry for the root plus each descendant, although addTarget may
			// skip some of them.
			persistableTypesToReferenceTypes = new HashMap(descendants.length + 1);
			// The root is registered first, then descendants in the order returned; if two
			// reference classes accept the same persistable class, the later one overwrites the
			// earlier.
			addTarget(superInfo);
			for (int i = 0 ; i < descendants.length ; i++)
			{
				final ClassInfo current = descendants[i];
				addTarget(current);
			}
		}
		catch (WTException e)
		{
			// Checked introspection failures are rethrown unchecked, so the constructor declares
			// no checked exception.
			throw new WTRuntimeException(e);
		}

		// Overrides go in last so they replace any introspected pairing for the same persistable
		// class.
		for (final Iterator it = overrides.entrySet().iterator(); it.hasNext();)
		{
			final Map.Entry next = (Map.Entry) it.next();
			final Class key = (Class) next.getKey();
			final Class value = (Class) next.getValue();
			persistableTypesToReferenceTypes.put(key, value);
		}

		if (DEBUG && DebugProperties.isReport(this))
		{
			// Sorted by class name only so the debug report lists the targets in a stable order.
			SortedSet set = new TreeSet(new Comparator(){
				public int compare(final Object o1, final Object o2)
				{
					Class c1 = (Class) o1;
					Class c2 = (Class) o2;
					return c1.getName().compareTo(c2.getName());
				};
			});
			set.addAll(persistableTypesToReferenceTypes.keySet());
			LOG.report(CLASSNAME + " --> Top-level targets are: " + set);
		}

		// Both factory caches start empty and are filled lazily by the getReference overloads.
		referenceTypesToPersistableFactoryMethods = new ConcurrentHashMap();

		referenceTypesToQueryKeyFactoryMethods = Collections.synchronizedMap(new HashMap());
	}

	/**
	 * Throws NullPointerException for null, returns null when no reference class covers the
	 * object's class or that class has no matching factory, and wraps any reflective failure,
	 * including an exception thrown by the factory, in WTRuntimeException.
	 */
	public WTReference getReference(final Persistable obj)
	{
		if (DEBUG && DebugProperties.isTrace(this))
		{
			LOG.enter(CLASSNAME, "getReference(Persistable)", new Object[] { obj });
		}

		if (obj == null)
		{
			throw new NullPointerException();
		}

		WTReference ref = null;
		final Class persistableClass = obj.getClass();
		final Class referenceClass = getReferenceClass(persistableClass);

		if (referenceClass == null)
		{
			ref = null;
		}
		else
		{
			Object cached = null;

			cached = referenceTypesToPersistableFactoryMethods.get(referenceClass);

			Method factoryMethod = null;

			// A cached Method is used directly; NO_MATCH leaves factoryMethod null so null is
			// returned; null means never looked up, so the class is searched and the result, hit
			// or miss, is cached.
			if (cached instanceof Method)
			{
				factoryMethod = (Method) cached;
			}
			else if (cached == null)
			{
				factoryMethod = getFactoryMethod(referenceClass, Persistable.class);

				if (factoryMethod == null)
				{
					referenceTypesToPersistableFactoryMethods.put(referenceClass, NO_MATCH);
				}
				else
				{
					referenceTypesToPersistableFactoryMethods.put(referenceClass, factoryMethod);
				}
			}

			if (factoryMethod == null)
			{
				ref = null;
			}
			else
			{
				try
				{
					// The factory is static, so the receiver is null and obj is the only argument.
					ref = (WTReference) factoryMethod.invoke(null, new Object[] { obj });
				}
				catch (final Exception e)
				{
					throw new WTRuntimeException(e, "Could not create reference for persistable: " + obj);
				}
			}
		}

		if (DEBUG && DebugProperties.isTrace(this))
		{
			LOG.exit(CLASSNAME, "getReference(Persistable)", ref);
		}

		return ref;
	}

	public WTReference getReference(final QueryKey key)
	{
		if (DEBUG && DebugProperties.isTrace(this))
		{
			LOG.enter(CLASSNAME, "getReference(QueryKey)", new Object[] { key });
		}

		if (key == null)
		{
			throw new NullPointerException();
		}

		WTReference ref = null;
		final Class persistableClass;
		try
		{
			// An unknown class name or any other load error becomes a WTRuntimeException that
			// names the key.
			persistableClass = Class.forName(key.getClassname());
		}
		catch (final Exception e)
		{
			throw new WTRuntimeException(e, "Could not create persistable class for key: " + key);
		}
		final Class referenceClass = getReferenceClass(persistableClass);

		if (referenceClass == null)
		{
			ref = null;
		}
		else
		{
			Object cached = null;

			cached = referenceTypesToQueryKeyFactoryMethods.get(referenceClass);

			Method factoryMethod = null;

			if (cached instanceof Method)
			{
				factoryMethod = (Method) cached;
			}
			else if (cached == null)
			{
				// The search is matched against this key's runtime class, but the cache entry is
				// keyed only by reference class, so later keys of another QueryKey subclass reuse
				// this result.
				factoryMethod = getQueryKeyFactoryMethod(referenceClass, key.getClass());

				if (factoryMethod == null)
				{
					referenceTypesToQueryKeyFactoryMethods.put(referenceClass, NO_MATCH);
				}
				else
				{
					referenceTypesToQueryKeyFactoryMethods.put(referenceClass, factoryMethod);
				}
			}

			if (factoryMethod == null)
			{
				ref = null;
			}
			else
			{
				try
				{
					ref = (WTReference) factoryMethod.invoke(null, new Object[] { key });
				}
				catch (final Exception e)
				{
					throw new WTRuntimeException(e, "Could not create reference for query key: " + key);
				}
			}
		}

		if (DEBUG && DebugProperties.isTrace(this))
		{
			LOG.exit(CLASSNAME, "getReference(QueryKey)", ref);
		}

		return ref;
	}

	/**
	 * Exact hits return at once, and a cached NO_MATCH skips the search and returns null. On a
	 * miss, each registered class that is a supertype of the argument replaces the current match
	 * only if it is a subtype of that match. Example: if keys X and its subclass Y both fit, Y is
	 * kept in either iteration order; between unrelated fitting keys, the first one iterated is
	 * kept.
	 */
	public Class getReferenceClass(final Class persistableClass)
	{
		Object referenceClass = persistableTypesToReferenceTypes.get(persistableClass);

		if (referenceClass instanceof Class)
		{
			return (Class) referenceClass;
		}
		if (referenceClass == null)
		{
			if (DEBUG && DebugProperties.isReport(this))
			{
				LOG.report("Finding reference class for class: " + persistableClass.getName());
			}

			Class matchingPersistableClass = null;
			final Object noMatch = NO_MATCH;

			// Keys cached by earlier lookups are candidates too, so a later lookup can take over
			// their cached result, including NO_MATCH.
			for (Iterator iterator = persistableTypesToReferenceTypes.keySet().iterator(); iterator
					.hasNext();)
			{
				final Class next = (Class) iterator.next();

				if (next.isAssignableFrom(persistableClass)
						&& (matchingPersistableClass == null || matchingPersistableClass
								.isAssignableFrom(next)))
				{
					if (DEBUG && DebugProperties.isReport(this))
					{
						LOG.report("Found better match. Old class: "
								+ (matchingPersistableClass == null ? null
										: matchingPersistableClass.getName())
								+ " New class: " + next.getName());
					}

					matchingPersistableClass = next;
				}
			}

			if (matchingPersistableClass == null)
			{
				referenceClass = noMatch;

				if (DEBUG && DebugProperties.isReport(this))
				{
					LOG.report("No cached mapping for class: " + persistableClass.getName());
				}
			}
			else
			{
				referenceClass = persistableTypesToReferenceTypes
						.get(matchingPersistableClass);
			}
			// Copy the map, cache the result for this class and publish the new map
			HashMap newMap = (HashMap)persistableTypesToReferenceTypes.clone();
			final Object key = new Object();
			synchronized (key)
			{
				newMap.put(persistableClass, referenceClass);
			}
			final Object key1 = new Object();
			synchronized (key1)
			{
				persistableTypesToReferenceTypes = newMap;
			}

			if (DEBUG && DebugProperties.isReport(this))
			{
				LOG.report("Cached value was: " + referenceClass);
			}

			// NO_MATCH is not a Class, so a miss falls through to return null.
			if (referenceClass instanceof Class)
			{
				return (Class) referenceClass;
			}
		}

		return null;
	}

	/**
	 * Skips infos without a concrete class. The accepted persistable type comes from the
	 * introspected "object" property, otherwise from the parameter of the class's own Persistable
	 * factory. Interfaces other than Persistable itself are not registered, only reported.
	 */
	private void addTarget(final ClassInfo info)
			throws WTException
	{
		final Class concreteClass = info.getConcreteClass();
		if (concreteClass == null)
		{
			return;
		}
		Class persistableClass = getPersistableTypeByIntrospection(info);
		if (persistableClass == null)
		{
			final Method factoryMethod = getFactoryMethod(concreteClass, Persistable.class);
			if (factoryMethod != null)
			{
				persistableClass = factoryMethod.getParameterTypes()[0];
			}
		}
		if (persistableClass == null ||
			(persistableClass.isInterface() && !(persistableClass.equals(Persistable.class))))
		{
			if (DEBUG && DebugProperties.isReport(this))
			{
				LOG.report("Could not find persistable class for reference class: " + concreteClass.getName());
			}
		}
		else
		{
			persistableTypesToReferenceTypes.put(persistableClass, concreteClass);
		}
	}

	/**
	 * Returns null when there is no "object" property or it has no ConstrainedType; a named class
	 * that cannot be loaded raises WTRuntimeException instead.
	 */
	static Class getPersistableTypeByIntrospection(final ClassInfo info)
			throws WTException
	{
		Object persistableClass = null;
		final String persistableTypeName = "object";
		final PropertyDescriptor descriptor = info.getPropertyDescriptor(persistableTypeName);
		if (descriptor != null)
		{
			final String persistableClassName = (String) descriptor
					.getValue("ConstrainedType");
			if (persistableClassName != null)
			{
				try
				{
					persistableClass = Class.forName(persistableClassName);
				}
				catch (final Exception e)
				{
					throw new WTRuntimeException(e,
							"Could not instantiate constrained type: " + persistableClassName
									+ " for reference: " + info);
				}
			}
		}

		return (Class) persistableClass;
	}

	/**
	 * Searches public methods, inherited ones included, for the derived name with one parameter of
	 * conformsTo or a subtype, and keeps the first public static one in getMethods order. Example:
	 * for a.b.ObjectReference it looks for newObjectReference(P) where P is a Persistable type.
	 */
	static Method getFactoryMethod(final Class referenceClass, final Class conformsTo)
	{
		final String factoryMethodName = getFactoryMethodName(referenceClass);
		final Method[] methods = referenceClass.getMethods();
		Method factoryMethod = null;

		for (int i = 0; i < methods.length; ++i)
		{
			if (methods[i].getName().equals(factoryMethodName))
			{
				final Class[] types = methods[i].getParameterTypes();

				if (types != null && types.length == 1 && conformsTo.isAssignableFrom(types[0]))
				{
					final int mod = methods[i].getModifiers();

					if (Modifier.isStatic(mod) && Modifier.isPublic(mod))
					{
						factoryMethod = methods[i];
						break;
					}
				}
			}
		}

		return factoryMethod;
	}

	/**
	 * Unlike getFactoryMethod, the parameter must accept keyClass, that is be keyClass or a
	 * supertype, because the key itself is passed as the argument.
	 */
	private static Method getQueryKeyFactoryMethod(final Class referenceClass, final Class keyClass)
	{
		final String factoryMethodName = getFactoryMethodName(referenceClass);
		final Method[] methods = referenceClass.getMethods();

		for (int i = 0; i < methods.length; ++i)
		{
			final Class[] types = methods[i].getParameterTypes();
			final int mod = methods[i].getModifiers();

			if (methods[i].getName().equals(factoryMethodName) && types.length == 1
					&& types[0].isAssignableFrom(keyClass) && Modifier.isStatic(mod)
					&& Modifier.isPublic(mod))
			{
				return methods[i];
			}
		}

		return null;
	}

	/**
	 * Only the package prefix is removed, so a nested class a.b.Outer$Inner yields
	 * "newOuter$Inner".
	 */
	static String getFactoryMethodName(final Class objectReferenceClass)
	{
		final String className = objectReferenceClass.getName();
		final String simpleClassName = className.substring(className.lastIndexOf('.') + 1);
		return "new" + simpleClassName;
	}
}
