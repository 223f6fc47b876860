/*
 * Holds the configuration for one kind of proxy and turns it into java.lang.reflect.Proxy
 * instances. That configuration is a delegate class, the interfaces the proxy implements, optional
 * interceptor classes, property-name mappings and explicit wrappers. Configuration calls fill the
 * fields first. init() then builds the proxy class once and maps each interface getter to an
 * AccessorRecord that reads from an interceptor or from the delegate, using up the mappings as it
 * goes. createInstance() calls init() and builds at most one proxy per delegate and ProxyContext,
 * whose handler looks up the called method in that accessor map.
 */
package wt.epm.util.proxy;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.util.log.EPMLogger;
import wt.epm.util.proxy.accessor.AccessorRecord;
import wt.epm.util.proxy.accessor.DelegateAccessorRecord;
import wt.epm.util.proxy.accessor.DelegateAccessorRecordWithTracing;
import wt.epm.util.proxy.accessor.InterceptorAccessorRecord;
import wt.epm.util.proxy.accessor.InterceptorAccessorRecordWithTracing;
import wt.epm.util.proxy.wrapper.ArrayWrapper;
import wt.epm.util.proxy.wrapper.CollectionWrapper;
import wt.epm.util.proxy.wrapper.MapWrapper;
import wt.epm.util.proxy.wrapper.ObjectWrapper;
import wt.epm.util.proxy.wrapper.Wrapper;
import wt.util.WTException;

public class ProxyRecord {

	private static final EPMLogger logger = EPMLogger.getLogger(ProxyRecord.class);

	/**
	 * Width that the labels in the debug lines are right-aligned to; with 18, the label "scopes"
	 * gets twelve leading spaces after the three-character prefix.
	 */
	private static final int labelLength = 18;
	private static final String fmtUnchanged = "   %" + labelLength + "s: %s";
	private static final String fmtAdded     = " + %" + labelLength + "s: %s";
	private static final String fmtRemoved   = " - %" + labelLength + "s: %s";

	/**
	 * The three Object methods that init() routes to the delegate, with no wrapper, before any
	 * interface getter is mapped.
	 */
	private static Method toString = null;
	private static Method hashCode = null;
	private static Method equals   = null;

	static {
		try {
			toString = Object.class.getMethod("toString");
			hashCode = Object.class.getMethod("hashCode");
			equals   = Object.class.getMethod("equals", Object.class);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Supplies the property cache used by init() and the optional interceptor factory used by
	 * createInstance().
	 */
	final private ProxyRegistry registry;
	private Class<?> delegateClass = null;
	/**
	 * Scopes are only added, exposed read-only and logged in this class.
	 */
	private Set<Object> scopes = Collections.synchronizedSet(new HashSet<Object>());
	/**
	 * The order of first addition is kept and becomes the interface order passed to
	 * Proxy.getProxyClass.
	 */
	private List<Class<?>> interfaceClasses = Collections.synchronizedList(new ArrayList<Class<?>>());
	/**
	 * init() searches interceptors in this order, and the first one with a matching property
	 * supplies the getter.
	 */
	private List<Class<?>> interceptorClasses = Collections.synchronizedList(new ArrayList<Class<?>>());
	/**
	 * Keyed by interface property name; the value is the name used for both the interceptor and
	 * the delegate lookups. init() removes entries as it uses them and nulls these maps once it
	 * succeeds.
	 */
	private Map<String, String> map = null;
	/**
	 * Keyed by the name after the general mapping, not by the interface property name; the same
	 * holds for map2interceptor.
	 */
	private Map<String, String> map2delegate = null;
	private Map<String, String> map2interceptor = null;
	/**
	 * Explicit wrapper class per interface property name, consulted before the automatic wrapper
	 * choice in init().
	 */
	private Map<String, Class<? extends Wrapper>> wrappers = null;

	private Class<?> proxyClass;
	private Constructor<?> proxyConstructor;
	/**
	 * Set only when init() completes, so a non-null value marks the record as initialised.
	 */
	private Map<Method, AccessorRecord> accessors = null;


	ProxyRecord(ProxyRegistry registry) throws WTException {
		this.registry = registry;
		logger.trace("Proxy class record was created.");
	}


	public ProxyRegistry getRegistry() {
		return registry;
	}


	public synchronized Class<?> getDelegateClass() {
		return delegateClass;
	}


	/**
	 * Goes through the logger's throwWTException when no delegate class has been set; init() calls
	 * this before it uses delegateClass.
	 */
	public synchronized Class<?> checkDelegateClass() throws WTException {
		if (delegateClass == null) {
			logger.throwWTException("Delegate class is null.");
		}
		return delegateClass;
	}


	public synchronized void setDelegateClass(Class<?> delegateClass) {
		this.delegateClass = delegateClass;
	}


	/**
	 * Read-only view over the live synchronized set, so later additions show through it.
	 */
	public synchronized Set<Object> getScopes() {
		return Collections.unmodifiableSet(scopes);
	}


	public synchronized void addScope(Object scope) {
		logger.trace("%s: add scope \"%s\".", delegateClass, scope);
		scopes.add(scope);
	}


	public synchronized List<Class<?>> getInterfaceClasses() {
		return Collections.unmodifiableList(interfaceClasses);
	}


	/**
	 * An interface that is already present is ignored, so adding the same one twice leaves a
	 * single entry.
	 */
	public synchronized void addInterfaceClass(Class<?> iClass) {
		if (!interfaceClasses.contains(iClass)) {
			logger.trace("%s: add interface \"%s\".", delegateClass, iClass);
			interfaceClasses.add(iClass);
		}
	}


	public synchronized void addInterfaceClasses(Collection<Class<?>> interfaceClasses) {
		for (Class<?> iClass : interfaceClasses) {
			addInterfaceClass(iClass);
		}
	}


	public synchronized List<Class<?>> getInterceptorClasses() {
		return Collections.unmodifiableList(interceptorClasses);
	}


	/**
	 * Duplicates are ignored, so an interceptor keeps the search position of its first addition.
	 */
	public synchronized void addInterceptorClass(Class<?> interceptor) {
		if (!interceptorClasses.contains(interceptor)) {
			logger.trace("%s: add interceptor \"%s\".", delegateClass, interceptor);
			interceptorClasses.add(interceptor);
		}
	}


	public synchronized void addInterceptorClasses(Collection<Class<?>> interceptorClasses) {
		for (Class<?> interceptor : interceptorClasses) {
			addInterceptorClass(interceptor);
		}
	}


	/**
	 * Appends the other record's interfaces and interceptors that are not yet present. Its
	 * mappings are merged under this record's own, so on a key clash this record's entry wins.
	 * Wrappers and the delegate class are not copied.
	 */
	public void propogate(ProxyRecord from) {
		addInterfaceClasses(from.getInterfaceClasses());
		addInterceptorClasses(from.getInterceptorClasses());
		this.map = mergeMaps(from.map, map);
		this.map2delegate = mergeMaps(from.map2delegate, this.map2delegate);
		this.map2interceptor = mergeMaps(from.map2interceptor, this.map2interceptor);
	}


	/**
	 * Returns a new HashMap holding map1's entries followed by map2's, so map2 overrides duplicate
	 * keys; returns null when both are null or empty. Example: {a=x} and {a=y, b=z} give {a=y,
	 * b=z}.
	 */
	private <K,V> Map<K, V> mergeMaps(Map<K,V> map1, Map<K,V> map2) {
		Map<K,V> map = null;
    	int totalSize = (map1 == null) ? 0 : map1.size();
    	totalSize += (map2 == null) ? 0 : map2.size();
    	if ( totalSize > 0) {
    		map = new HashMap<K, V>(totalSize);
    		if (map1 != null)
    			map.putAll(map1);
    		if (map2 != null)
    			map.putAll(map2);
    	}
    	return map;
	}


	/**
	 * Later calls return at once, because accessors is assigned only after everything below has
	 * passed.
	 */
	public synchronized void init() throws WTException {
		if (accessors != null)
			return ;

		// Snapshots of the mapping maps, because the loop removes entries from them; finally puts
		// these back if init fails, so a retry sees the original configuration.
		Map<String, String> mapCopy = (map == null) ? null : new HashMap<String, String>(map);
		Map<String, String> map2delegateCopy = (map2delegate == null) ? null : new HashMap<String, String>(map2delegate);
		Map<String, String> map2interceptorCopy = (map2interceptor == null) ? null : new HashMap<String, String>(map2interceptor);
		Map<String, Class<? extends Wrapper>> wrappersCopy = (wrappers == null) ? null : new HashMap<String, Class<? extends Wrapper>>(wrappers);
		try {
			checkDelegateClass();
			logger.debug(fmtRemoved, "delegate class", delegateClass);
			logger.debug(fmtRemoved, "interceptor classes", interceptorClasses);

			if (interfaceClasses == null || interfaceClasses.size() == 0) {
				logger.throwWTException("Interface class is null.");
			}
			logger.debug(fmtRemoved, "interface classes", interfaceClasses);
			logger.debug(fmtRemoved, "scopes", scopes);
			// The interfaces must be visible from this class's class loader, as Proxy requires.
			proxyClass = Proxy.getProxyClass(getClass().getClassLoader(), interfaceClasses.toArray(new Class<?>[interfaceClasses.size()]));
			// Proxy classes expose a constructor taking an InvocationHandler; createInstance()
			// uses it for each new proxy.
			proxyConstructor = proxyClass.getConstructor(InvocationHandler.class);

			// Built locally and published to the field only at the end, so a failure part-way
			// leaves the record uninitialised.
			Map<Method, AccessorRecord> accessors = new HashMap<Method, AccessorRecord>();
			accessors.put(toString, new DelegateAccessorRecord(this, toString, null));
			accessors.put(hashCode, new DelegateAccessorRecord(this, hashCode, null));
			accessors.put(equals, new DelegateAccessorRecord(this, equals, null));
	
			// Property descriptors by name for the delegate and for each interceptor, fetched once
			// before the loop.
			Map<String, PropertyDescriptor> pds_delegate = registry.propertyCache.getProperies(delegateClass);
			Map<Class<?>, Map<String, PropertyDescriptor>> pds_interceptors = new LinkedHashMap<Class<?>, Map<String, PropertyDescriptor>>();
			for (Class<?> interceptorClass : interceptorClasses) {
				Map<String, PropertyDescriptor> map = registry.propertyCache.getProperies(interceptorClass);
				pds_interceptors.put(interceptorClass, map);
			}
	
			for (Class<?> iClass : interfaceClasses) {
				for (PropertyDescriptor pd_client : registry.propertyCache.getProperies(iClass).values()) {
					String propName = pd_client.getName();
					logger.debug(fmtAdded, "interface", iClass.getName());
					logger.debug(fmtUnchanged, "property", propName);
					// Example: with mapProperty("name","title") and
					// mapPropertyToDelegate("title","label"), the interface property name is
					// looked up as title in the interceptors and as label in the delegate. With no
					// mappings, all three names equal propName.
					String mappedName = (map == null) ? null : map.remove(propName);
					if (mappedName == null)
						mappedName = propName;
					else
						logger.debug(fmtUnchanged, "map to", mappedName);

					// Both target maps are keyed by mappedName, the result of the general mapping
					// above.
					String mappedName_interceptor = (map2interceptor == null) ? null : map2interceptor.remove(mappedName);
					if (mappedName_interceptor == null)
						mappedName_interceptor = mappedName;
					else
						logger.debug(fmtUnchanged, "map to interceptor", mappedName_interceptor);

					String mappedName_delegate = (map2delegate == null) ? null : map2delegate.remove(mappedName);
					if (mappedName_delegate == null)
						mappedName_delegate = mappedName;
					else
						logger.debug(fmtUnchanged, "map to delegate", mappedName_delegate);

					// Wrappers are keyed by the plain interface property name, never by a mapped
					// one.
					Class<? extends Wrapper> wrapperClass = (wrappers == null) ? null : wrappers.remove(propName);
					if (wrapperClass != null)
						logger.debug(fmtUnchanged, "wrapper type", wrapperClass.getName());

					PropertyDescriptor pd_interceptor = null;
					Class<?> interceptorClass = null;
					// Walks the interceptors in configuration order and stops at the first one
					// that has the property.
					for (Map.Entry<Class<?>, Map<String, PropertyDescriptor>> totalSize : pds_interceptors.entrySet()) {
						pd_interceptor = totalSize.getValue().get(mappedName_interceptor);
						if (pd_interceptor != null) {
							interceptorClass = totalSize.getKey();
							break;
						}
					}
					PropertyDescriptor pd_delegate = pds_delegate.get(mappedName_delegate);

					// A property without a getter gets no accessor, and a method already present,
					// such as one of the three Object methods, keeps its existing accessor.
					Method m = pd_client.getReadMethod();
					if (m == null || accessors.containsKey(m))
						continue;

					// interceptor getters take precedence over delegate getters
					boolean is_delegate = false;
					Method m2 = null;
					if (pd_interceptor != null) {
						is_delegate = false;
						m2 = pd_interceptor.getReadMethod();
					}
					if (m2 == null && pd_delegate != null) {
						is_delegate = true;
						m2 = pd_delegate.getReadMethod();
					}
					// Each interface getter must resolve to a getter in an interceptor or in the
					// delegate, or init fails here.
					if (m2 == null)
						logger.throwWTException("Property getter is not provided by delegate/interceptor: name=%s", propName);

					logger.debug(fmtUnchanged, "accessor class", m2.getDeclaringClass());

					Class<?> return_type = m.getReturnType();
					Class<?> return_type_delegate = m2.getReturnType();

					// An explicit wrapper from setWrapper is never replaced. Without one, a
					// collection or map return type gets its wrapper, and an array gets
					// ArrayWrapper when the component types differ. For a non-array property, any
					// difference between the interface and accessor return types then selects
					// ObjectWrapper in place of any earlier choice.
					if (wrapperClass == null) {
						// Examples: interface String[] with delegate Object[] gives ArrayWrapper,
						// while equal String[] types give no wrapper. Interface List with delegate
						// List gives CollectionWrapper, but interface List with delegate ArrayList
						// ends as ObjectWrapper.
						if (return_type.isArray()) {
							if (!return_type_delegate.isArray())
								logger.throwWTException("Delegate/interceptor property type must be array. Context: property=\"%s\", class=\"%s\"", propName, iClass);

							Class<?> c1 = return_type.getComponentType();
							Class<?> c2 = return_type_delegate.getComponentType();
							if (c1 != c2) {
								wrapperClass = ArrayWrapper.class;
							}
						} else if (Collection.class.isAssignableFrom(return_type))
							wrapperClass = CollectionWrapper.class;
						else if (Map.class.isAssignableFrom(return_type))
							wrapperClass = MapWrapper.class;

						if (!return_type.isArray() && return_type != return_type_delegate) {
							wrapperClass = ObjectWrapper.class;
						}
					}

					Wrapper wrapper = null;
					if (wrapperClass != null) {
						// Each property gets its own wrapper instance, so wrapper classes need an
						// accessible no-argument constructor. Failures surface as
						// InstantiationException or IllegalAccessException and are turned into
						// WTException below.
						wrapper = wrapperClass.newInstance();
						wrapper.setBaseProxyRecord(this);
						wrapper.setProxyInterfaceClass(iClass);
						wrapper.setProxyPropertyName(propName);
						wrapper.setProxyType(return_type);
						// The interface getter itself is handed to the wrapper as its scope.
						wrapper.setProxyScope(m);
						wrapper.setDelegateType(return_type_delegate);
						wrapper.init();
						logger.debug(fmtUnchanged, "wrapper", wrapper);
					}

					AccessorRecord accessor = null;
					// The tracing variants are chosen from the logger level at init time; changing
					// the level later leaves already-built accessors as they are.
					if (is_delegate) {
						if (logger.isTraceEnabled())
							accessor = new DelegateAccessorRecordWithTracing(this, m2, wrapper);
						else
							accessor = new DelegateAccessorRecord(this, m2, wrapper);
					} else {
						if (logger.isTraceEnabled())
							accessor = new InterceptorAccessorRecordWithTracing(this, m2, wrapper, interceptorClass);
						else
							accessor = new InterceptorAccessorRecord(this, m2, wrapper, interceptorClass);
					}
					accessors.put(m, accessor);
					logger.debug(fmtUnchanged, "accessor", accessor);
				}
			}

			// any mapping left over was not consumed by an interface property
			if (!isMapEmpty(map, "Invalid property mapping from \"%s\" to \"%s\".") ||
				!isMapEmpty(map2delegate, "Invalid delegate property mapping from \"%s\" to \"%s\".") ||
				!isMapEmpty(map2interceptor, "Invalid interceptor property mapping from \"%s\" to \"%s\".") ||
				!isMapEmpty(wrappers, "Invalid property wrapping: property=\"%s\", wrapperClass=\"%s\".")) {
				logger.throwWTException("Invalid proxy property definition.");
			}
			// All entries were used up, so the maps are cleared; a record used as a propogate
			// source after init then contributes no mappings.
			map = null;
			map2delegate = null;
			map2interceptor = null;
			wrappers = null;

			// Publishing here marks init as done and keeps the finally block from restoring the
			// emptied maps.
			this.accessors = accessors;
		} catch (SecurityException e) {
			throw new WTException(e);
		} catch (NoSuchMethodException e) {
			throw new WTException(e);
		} catch (InstantiationException e) {
			throw new WTException(e);
		} catch (IllegalAccessException e) {
			throw new WTException(e);
		} finally {
			// Runs only after a failure, because only then is accessors still null.
			if (this.accessors == null) {
				map = mapCopy;
				map2delegate = map2delegateCopy;
				map2interceptor = map2interceptorCopy;
				wrappers = wrappersCopy;
			}
		}
	}


	/**
	 * Returns true for a null or empty map. Otherwise it logs each leftover entry as an error with
	 * the given format and returns false. The caller's || stops at the first non-empty map, so
	 * later maps go unlogged.
	 */
	private boolean isMapEmpty(Map<? extends Object, ? extends Object> m, String format) {
		if (m != null && m.size() != 0) {
			for (Map.Entry<? extends Object, ? extends Object> e : m.entrySet()) {
				logger.error(format, e.getKey(), e.getValue());
			}
			return false;
		}
		return true;
	}


	/**
	 * Returns the proxy already stored in the context for this delegate and record, or builds one,
	 * stores it and returns it. A delegate therefore has at most one proxy per record within a
	 * context.
	 */
	public synchronized Object createInstance(final ProxyContext context, final Object delegate) throws WTException {
		
		// Handler base that creates interceptors lazily and caches one per interceptor class for
		// the single proxy it serves. It uses the registry's interceptor factory when one is set
		// and a no-argument constructor otherwise.
		abstract class Invoker1 implements Invoker {
			
			private Map<Class<?>, Object> interceptors = null;
			
			@Override
			public Object getInterceptor(InterceptorAccessorRecord accessor) throws WTException {
				Class<?> interceptorClass = accessor.getInterceptorClass();
				Object interceptor = (interceptors == null) ? null : interceptors.get(interceptorClass);
				if (interceptor == null) {
					if (registry.getInterceptorFactory() == null) {
						logger.trace("Creating interceptor using constructor: interfaceClass=%s, interceptorClass=%s",
								interfaceClasses, interceptorClass);
						try {
							interceptor = interceptorClass.newInstance();
						} catch (InstantiationException e) {
							throw new WTException(e);
						} catch (IllegalAccessException e) {
							throw new WTException(e);
						}
					} else {
						logger.trace("Creating interceptor using factory: interfaceClass=%s, interceptorFactory=%s, interceptorClass=%s",
								interfaceClasses, registry.getInterceptorFactory(), interceptorClass);
						interceptor = registry.getInterceptorFactory().createInterceptor(interceptorClass, context, delegate);
					}
					// The cache is allocated on first use, so proxies whose calls never reach an
					// interceptor never create it.
					if (interceptors == null)
						interceptors = new HashMap<Class<?>, Object>();
					interceptors.put(interceptorClass, interceptor);
				}
				return interceptor;
			}
			
		}

		Object instance = context.getProxyInstance(delegate, this);
		if (instance == null) {
			// The delegate's type is checked before init(), so a mismatched delegate never
			// triggers proxy class creation.
			if (!delegateClass.isInstance(delegate))
				logger.throwWTException("Delegate object is not an delegate class instance: class=\"%s\", expected=\"%s\"", delegate.getClass().getName(), delegateClass.getName());

			// Builds proxyConstructor and accessors on the first call; after that it returns at
			// once.
			init();
			try {
				// The two handlers differ only in logging each call at trace level, chosen when
				// the proxy is created.
				if (logger.isTraceEnabled()) {
					instance = proxyConstructor.newInstance(new Invoker1() {
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							// Each call is dispatched through the accessor built for the interface
							// method. The handler passes itself so the accessor receives this
							// proxy's interceptor cache.
							AccessorRecord accessor = accessors.get(method);
							logger.trace("Invoke: accessor=\"%s\", method=\"%s.%s\", delegate=\"%s\"", accessor, method.getDeclaringClass().getName(), method.getName(), delegate);
							try {
								return accessor.invoke(this, context, delegate, args);
							} catch (WTException e) {
								throw e;
							} catch (IllegalArgumentException e) {
								throw new WTException(e);
							} catch (IllegalAccessException e) {
								throw new WTException(e);
							} catch (InvocationTargetException e) {
								// Reflective failures are unwrapped: a WTException thrown inside
								// the target reaches the caller unchanged, and any other cause is
								// wrapped once in WTException.
								Throwable cause = e.getCause();
								if (cause instanceof WTException)
									throw (WTException)cause;
								throw new WTException(cause);
							} catch (Throwable e) {
								throw new WTException(e);
							}
						}
					});
				} else {
					instance = proxyConstructor.newInstance(new Invoker1() {
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							AccessorRecord accessor = accessors.get(method);
							try {
								return accessor.invoke(this, context, delegate, args);
							} catch (WTException e) {
								throw e;
							} catch (IllegalArgumentException e) {
								throw new WTException(e);
							} catch (IllegalAccessException e) {
								throw new WTException(e);
							} catch (InvocationTargetException e) {
								Throwable cause = e.getCause();
								if (cause instanceof WTException)
									throw (WTException)cause;
								throw new WTException(cause);
							} catch (Throwable e) {
								throw new WTException(e);
							}
						}
					});
				}
			} catch (IllegalArgumentException e) {
				throw new WTException(e);
			} catch (InstantiationException e) {
				throw new WTException(e);
			} catch (IllegalAccessException e) {
				throw new WTException(e);
			} catch (InvocationTargetException e) {
				throw new WTException(e);
			}
			// Stored so that later calls with the same delegate and context return this proxy.
			context.setProxyInstance(delegate, this, instance);
		}
		return instance;
	}

	/**
	 * Maps an interface property name to the name looked up in interceptors and the delegate; a
	 * repeated fromProp replaces the earlier target. Returns this so calls can be chained.
	 */
	synchronized ProxyRecord mapProperty(String fromProp, String toProp) {
		logger.trace("Mapping property: interfaceClass=%s, interfacePropName=%s, propertyName=%s", interfaceClasses, fromProp, toProp);
		if (map == null)
			map = new HashMap<String, String>();
		map.put(fromProp, toProp);
		return this;
	}


	/**
	 * fromProp here is the name after mapProperty, not the interface property name.
	 */
	synchronized ProxyRecord mapPropertyToInterceptor(String fromProp, String toProp) {
		logger.trace("Mapping property to interceptor: interfaceClass=%s, interfacePropName=%s, interceptorPropertyName=%s", interfaceClasses, fromProp, toProp);
		if (map2interceptor == null)
			map2interceptor = new HashMap<String, String>();
		map2interceptor.put(fromProp, toProp);
		return this;
	}


	synchronized ProxyRecord mapPropertyToDelegate(String fromProp, String toProp) {
		logger.trace("Mapping property to delegate: interfaceClass=%s, interfacePropName=%s, delegatePropName=%s", interfaceClasses, fromProp, toProp);
		if (map2delegate == null)
			map2delegate = new HashMap<String, String>();
		map2delegate.put(fromProp, toProp);
		return this;
	}


	/**
	 * Forces a wrapper class for one interface property. init() reports the definition as invalid
	 * if no interface property of that name exists.
	 */
	public ProxyRecord setWrapper(String propName, Class<? extends Wrapper> wrapperClass) {
		logger.trace("Wraping type for property: interfaceClass=%s, propName=%s, wrapperClass=%s", interfaceClasses, propName, wrapperClass);
		if (wrappers == null)
			wrappers = new HashMap<String, Class<? extends Wrapper>>();
		wrappers.put(propName, wrapperClass);
		return this;
	}
	 
	/**
	 * Handler type for the proxies built by createInstance(), whose handlers pass themselves to
	 * AccessorRecord.invoke.
	 */
	public static interface Invoker extends InvocationHandler {

		Object getInterceptor(InterceptorAccessorRecord accessor) throws WTException;
		
	}

}
