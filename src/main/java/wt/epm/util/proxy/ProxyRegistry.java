/*
 * Keeps, for each delegate class, a map from scope to ProxyRecord, and uses it to wrap delegates
 * in proxies built by those records. Records come from the registerProxy calls or from an XML
 * definition resource that is checked against ProxyRegistry.xsd and parsed with SAX. Each proxy
 * element fills one record, which is registered when the element closes. Closing the proxyRegistry
 * root runs init, which copies superclass records down to subclasses and initializes every record.
 * A record with no scopes is filed under a private global-scope key, and lookups with a null scope
 * use that key too; a scoped lookup falls back from a Method to its declaring class and then to
 * the global scope.
 */
package wt.epm.util.proxy;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import wt.epm.util.log.EPMLogger;
import wt.epm.util.proxy.wrapper.Wrapper;
import wt.util.WTException;

public class ProxyRegistry {
	
	private final static EPMLogger logger = 
		EPMLogger.getLogger(ProxyRegistry.class);

	/*
		Statics
	*/
	static class PropertyCache{
		/**
		 * Caches bean property descriptors by class, built on first request. A null class key
		 * holds an empty map.
		 */
		private Map<Class<?>, Map<String, PropertyDescriptor>> props = 
			new HashMap<>();
		
		/**
		 * Adds intf and, recursively, all of its superinterfaces. The HashSet the caller passes in
		 * keeps only one copy of an interface that is reached twice through a diamond.
		 */
		private void collectInterfaces(Collection<Class<?>> result, Class<?> intf){
			result.add(intf);
			for(Class<?> superIntf : intf.getInterfaces()) collectInterfaces(result, superIntf);
		}
		
		/**
		 * Introspects the class on its first request and returns the cached map on later ones. A
		 * null class yields an empty map, which is cached as well.
		 */
		public Map<String, PropertyDescriptor> getProperies(Class<?> cls) throws WTException{
			Map<String, PropertyDescriptor> props = this.props.get(cls);
			if(props == null){
				props = new HashMap<String, PropertyDescriptor>();
				logger.trace("PropertyCache: ==> class=\"%s\"", cls == null ? null : cls.getName());
				if(cls != null)
					try{
						Collection<Class<?>> classes = new HashSet<Class<?>>();
						// Introspector already merges superclass properties for a class, but for
						// an interface it reports only the interface's own properties, so every
						// superinterface is introspected here and the results are merged.
						if(cls.isInterface()) collectInterfaces(classes, cls);
						else classes.add(cls);
						
						for(Class<?> eachClass : classes){
							BeanInfo beanInfo = Introspector.getBeanInfo(eachClass);
							PropertyDescriptor[] propArray = beanInfo.getPropertyDescriptors();
							for(PropertyDescriptor prop : propArray){
								String propertyName = prop.getName();
								logger.trace("PropertyCache: --> PROPERTY name=\"%s\"", propertyName);
								
								// A write-only property has no read method, so its class is
								// traced as null.
								logger.trace("PropertyCache: -->      NEW class=\"%s\"",
										prop.getReadMethod() == null ? null :
											prop.getReadMethod().getDeclaringClass());
								logger.trace("PropertyCache: -->      NEW type=\"%s\"",
										prop.getPropertyType());
								PropertyDescriptor ref = props.get(propertyName);
								if(ref == null) logger.trace("PropertyCache: -->      OLD NULL");
								else{
									logger.trace("PropertyCache: -->      OLD class=\"%s\"",
											ref.getReadMethod() == null ? null :
												ref.getReadMethod().getDeclaringClass());
									logger.trace("PropertyCache: -->      OLD type=\"%s\"",
											ref.getPropertyType());
								}
								// A same-named property replaces the earlier one only if its type
								// is the same or narrower. Example: A has item:Object and
								// subinterface B has item:String. If A comes first, Object is
								// assignable from String and B's property replaces it. If B comes
								// first, String is not assignable from Object and A's is ignored.
								// Either HashSet order ends with the String property.
								if(ref != null && !ref.getPropertyType().isAssignableFrom(
										prop.getPropertyType()))
									logger.trace("PropertyCache: -->      IGNORED");
								else{
									logger.trace("PropertyCache: -->      ADDED");
									props.put(propertyName, prop);
								}
							}
						}
					} catch (IntrospectionException e){
						// The throw skips the put below, so a class whose introspection failed is
						// not cached and is introspected again on the next call.
						throw new WTException(e);
					}
				this.props.put(cls, props);
			}
			
			return props;
		}
		
		/**
		 * Returns null when the class has no property of that name.
		 */
		public PropertyDescriptor getPropery(Class<?> cls, String propertyName) throws WTException{
			return getProperies(cls).get(propertyName);
		}
	};
	
	/**
	 * Used while parsing scope elements to turn a property name into its read method.
	 */
	final PropertyCache propertyCache = new PropertyCache();

	/*
		Constants
	*/
	private final static Object globalScope = new Object();

	/*
		Fields
	*/
	private InterceptorFactory interceptorFactory = null;
	
	/**
	 * Maps delegate class to (scope to record). One record can sit under several scopes of the
	 * same class. Registering another record for an existing class and scope replaces the earlier
	 * one.
	 */
	private Map<Class<?>, Map<Object, ProxyRecord>> registry =
		new HashMap<Class<?>, Map<Object,ProxyRecord>>();
	
	/*
		Constructors
	*/
	public ProxyRegistry(){
		// Starts with no interceptor factory and no records; records are then added only through
		// registerProxy.
		this((InterceptorFactory)null);
	}
	
	public ProxyRegistry(InterceptorFactory interceptorFactory){
		this.interceptorFactory = interceptorFactory;
		logger.debug("Proxy registry was created: interceptorFactory=%s", interceptorFactory);
	}
	
	public ProxyRegistry(String definitionResource) throws WTException{
		this(definitionResource, (ClassLoader)null);
	}
	
	public ProxyRegistry(String definitionResource, ClassLoader cl) throws WTException{
		this(definitionResource, cl, null);
	}
	
	public ProxyRegistry(String definitionResource, InterceptorFactory interceptorFactory) throws WTException{
		this(definitionResource, null, interceptorFactory);
	}
	
	/**
	 * loadDefinition sets the factory named on the definition's root element. A non-null argument
	 * replaces it afterwards, and a null argument keeps it. A null class loader means the thread's
	 * context class loader.
	 */
	public ProxyRegistry(String definitionResource, ClassLoader cl, InterceptorFactory interceptorFactory) throws WTException{
		loadDefinition(definitionResource, cl);
		if(interceptorFactory != null) this.interceptorFactory = interceptorFactory;
		logger.debug("Proxy registry was created: resource=%s, classLoader=%s, interceptorFactory=%s",
			definitionResource, cl, interceptorFactory);
	}
	
	/*
		Methods
	*/
	// Propagates records of registered superclasses to their subclasses, then initializes all records.
	private void init() throws WTException{
		for(Map.Entry<Class<?>, Map<Object, ProxyRecord>> entry : registry.entrySet()){
			Map<Object, ProxyRecord> subRegistry = entry.getValue();
			Class<?> key = entry.getKey();
			// The walk starts at the direct superclass, so a class never propagates into itself.
			// It then climbs to Object and merges records from each registered ancestor, nearest
			// first.
			key = key.getSuperclass();
			while(key != null){
				Map<Object, ProxyRecord> superReg = registry.get(key);
				if(superReg != null)
					for(Map.Entry<Object, ProxyRecord> superRegEntry : superReg.entrySet()){
						Object superRegKey = superRegEntry.getKey();
						ProxyRecord superProxyRecord = superRegEntry.getValue();
						
						ProxyRecord subProxyRecord = subRegistry.get(superRegKey);
						// A record made here for a scope the subclass lacks is put into
						// subRegistry, so the subclass is registered for that scope.
						if(subProxyRecord == null){
							subProxyRecord = new ProxyRecord(this);
							subProxyRecord.setDelegateClass(entry.getKey());
							subRegistry.put(superRegKey, subProxyRecord);
						}
						
						logger.trace("Propogate \"%s\" to \"%s\".",
							superProxyRecord.getDelegateClass(),
							subProxyRecord.getDelegateClass());
						
						subProxyRecord.propogate(superProxyRecord);
					}
				
				key = key.getSuperclass();
			}
		}
		
		// Initialization runs only after propagation has finished for all classes, so each record
		// already holds what it inherited.
		for(Map<Object, ProxyRecord> subRegistry : registry.values())
			for(ProxyRecord proxyRecord : subRegistry.values())
				proxyRecord.init();
	}
	
	public InterceptorFactory getInterceptorFactory(){
		return interceptorFactory;
	}
	
	public void setInterceptorFactory(InterceptorFactory interceptorFactory){
		this.interceptorFactory = interceptorFactory;
	}

	public synchronized ProxyRecord registerProxy(Class<?> delegateClass, Class<?>... interfacesOrInterceptors) throws WTException{
		ProxyRecord proxyRecord = new ProxyRecord(this);
		
		proxyRecord.setDelegateClass(delegateClass);
		// Each class is sorted with isInterface: interfaces become proxy interfaces and any other
		// class is taken as an interceptor.
		for(Class<?> cls : interfacesOrInterceptors)
			if(cls.isInterface()) proxyRecord.addInterfaceClass(cls);
			else proxyRecord.addInterceptorClass(cls);
		
		registerProxy(proxyRecord);
		
		return proxyRecord;
	}
	
	public synchronized ProxyRecord registerProxy(
			Class<?> delegateClass,
			List<Class<?>> interfaceClasses,
			List<Class<?>> interceptorClasses) throws WTException{
		ProxyRecord proxyRecord = new ProxyRecord(this);
		
		proxyRecord.setDelegateClass(delegateClass);
		proxyRecord.addInterfaceClasses(interfaceClasses);
		proxyRecord.addInterceptorClasses(interceptorClasses);
		registerProxy(proxyRecord);
		
		return proxyRecord;
	}
	
	private void registerProxy(ProxyRecord proxyRecord) throws WTException{
		logger.debug("Registring proxy class.");
		// The class returned by checkDelegateClass is the registry key.
		Class<?> delegateClass = proxyRecord.checkDelegateClass();
		Map<Object, ProxyRecord> subRegisry = registry.get(delegateClass);
		if(subRegisry == null){
			subRegisry = new HashMap<Object, ProxyRecord>();
			registry.put(delegateClass, subRegisry);
		}

		Set<Object> scopes = proxyRecord.getScopes();
		// A record without scopes is filed only under the global key. A scoped record is stored
		// once per scope and not under the global key, so a lookup with no scope does not find it.
		if(scopes.size() == 0) subRegisry.put(globalScope, proxyRecord);
		else
			for(Object scope : scopes) subRegisry.put(scope, proxyRecord);
	}

	public synchronized ProxyRecord checkProxyRecord(Class<?> cls) throws WTException{
		return checkProxyRecord(cls, null);
	}

	/**
	 * Same lookup as getProxyRecord; a missing record is passed to logger.throwWTException with
	 * the class name and the scope.
	 */
	public synchronized ProxyRecord checkProxyRecord(Class<?> cls, Object scope) throws WTException{
		ProxyRecord result = getProxyRecord(cls, scope);
		if(result == null)
			logger.throwWTException("Delegate class is not registred: class=\"%s\", scope=\"%s\"",
				cls == null ? null : cls.getName(),
				scope);
		
		return result;
	}

	public synchronized ProxyRecord getProxyRecord(Class<?> cls) throws WTException{
		return getProxyRecord(cls, null);
	}
	
	public synchronized ProxyRecord getProxyRecord(Class<?> cls, Object scope) throws WTException{
		// A null scope maps to the global key, so getProxyRecord(cls) and getProxyRecord(cls,
		// null) are the same lookup. The class must match exactly; superclass records are found
		// only through the entries init copied down.
		if(scope == null) scope = globalScope;
		Map<Object, ProxyRecord> subRegistry = registry.get(cls);
		return subRegistry == null ? null : subRegistry.get(scope);
	}
	
	public ProxyRecord getScopedProxyRecord(Class<?> cls, Object scope) throws WTException{
		ProxyRecord result = getProxyRecord(cls, scope);

		// Example: if the scope is the read method getName declared in interface Named, the
		// lookups are (cls, getName), then (cls, Named.class), then (cls, global scope).
		if(result == null && scope instanceof Method)
			result = getProxyRecord(cls, ((Method)scope).getDeclaringClass());
		
		return result == null ? getProxyRecord(cls) : result;
	}
	
	public synchronized Object createOptionalProxy(ProxyContext context, Object scope, Object delegate) throws WTException{
		ProxyRecord proxyRecord = 
			delegate == null ? null : getScopedProxyRecord(delegate.getClass(), scope);
		// A null delegate, or one with no matching record, is returned unwrapped.
		if(proxyRecord == null) return delegate;

		logger.trace("Creating optional proxy: context=%s, delegate=%s", context, delegate);
		
		return proxyRecord.createInstance(context, delegate);
	}
	
	public synchronized Object createProxy(ProxyContext context, Object delegate) throws WTException{
		logger.trace("Creating proxy: context=%s, delegate=%s", context, delegate);
		
		// The delegate must be non-null, and its runtime class needs a global-scope record; scoped
		// records are not consulted here.
		return checkProxyRecord(delegate.getClass()).createInstance(context, delegate);
	}
	
	/*
		Inner Classes
	*/
	@SuppressWarnings("serial")
	private class ProxyParsingException extends SAXException
	{
		/**
		 * SAX callbacks may throw only SAXException, so checked failures leave the handler inside
		 * this type. The wrapped exception is also set as the cause.
		 */
		public ProxyParsingException(Exception e){
			super(e);
			initCause(e);
		}
		
		public ProxyParsingException(String message, Exception e){
			super(message, e);
			initCause(e);
		}
		
		public ProxyParsingException(String message){
			super(message);
		}
	}

	private void loadDefinition(final String definitionResource, final ClassLoader cl) throws WTException{
		try{
			ClassLoader usingCl =
				cl == null ? Thread.currentThread().getContextClassLoader() : cl;

			// A missing resource yields null here. SAXParser.parse then rejects the null stream
			// with an IllegalArgumentException, which reaches the catch below.
			InputStream is = usingCl.getResourceAsStream(definitionResource);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// External general and parameter entities are turned off, so the definition cannot
			// pull in outside content.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SchemaFactory schemaFactory = SchemaFactory
                .newInstance("http://www.w3.org/2001/XMLSchema");
			// The schema is read through the same class loader as the definition. Because the
			// factory validates, schema violations arrive through the error callback below.
			Source schemaSource =
    			new StreamSource(usingCl.getResourceAsStream("wt/epm/util/proxy/ProxyRegistry.xsd"));
            Schema schema = schemaFactory.newSchema(schemaSource);
            factory.setSchema(schema);
            
			SAXParser parser = factory.newSAXParser();
			parser.parse(is, new DefaultHandler(){
				private ProxyRecord proxyRecord = null;
				
				// Loads and initializes the class through the chosen loader; a missing attribute
				// yields null.
				private Class<?> findClass(String className) throws SAXException{
					try{
						return 
							className == null ? null :
								Class.forName(className, true, usingCl);
					} catch (ClassNotFoundException e){
						throw new ProxyParsingException(e);
					}
				}
				
				@Override
				public void startElement(
						String uri, 
						String localName, 
						String qName,
						Attributes attributes)
						throws SAXException{
					if("proxyRegistry".equals(qName)){
						Class<?> interceptorFactoryClass =
							findClass(attributes.getValue("interceptorFactory"));
						try{
							// newInstance needs an accessible no-argument constructor. A class
							// that is not an InterceptorFactory fails the cast with a runtime
							// exception, which reaches the outer catch.
							interceptorFactory =
								interceptorFactoryClass == null ? null :
									(InterceptorFactory)interceptorFactoryClass.newInstance();
						} catch (InstantiationException e){
							throw new ProxyParsingException(e);
						} catch (IllegalAccessException e){
							throw new ProxyParsingException(e);
						}
					} else if("proxy".equals(qName)){
						try{
							proxyRecord = new ProxyRecord(ProxyRegistry.this);
							proxyRecord.setDelegateClass(
								findClass(attributes.getValue("delegate")));
						} catch (WTException e){
							throw new ProxyParsingException(e);
						}
					} else{
						// Child elements are applied only while a proxy element is open; outside
						// one they are ignored.
						if(proxyRecord != null){
							if("interface".equals(qName))
								proxyRecord.addInterfaceClass(
									findClass(attributes.getValue("class")));
							else if("interceptor".equals(qName))
								proxyRecord.addInterceptorClass(
									findClass(attributes.getValue("class")));
							else if("scope".equals(qName)){
								Class<?> type =
									findClass(attributes.getValue("class"));
								String property = attributes.getValue("property");
								// Without a property, the class itself is the scope. With a
								// property, its read method is the scope, for example getName for
								// property name, which is the Method case that
								// getScopedProxyRecord falls back from.
								if(property == null)
									proxyRecord.addScope(type);
								else{
									PropertyDescriptor prop;
									try{
										prop = propertyCache.getPropery(type, property);
									} catch (WTException e){
										throw new ProxyParsingException(e);
									}
									if(prop == null)
										throw new ProxyParsingException(
											"Class \"" + type.getName() + "\" does " +
											"not have property \"" + property + "\"");
									Method m = prop.getReadMethod();
									if(m == null)
										throw new ProxyParsingException(
											"Property \"" + type.getName() + "." +
											property + "\" does not have read method.");
									proxyRecord.addScope(m);
								}
							} else if("mapProperty".equals(qName)) 
								proxyRecord.mapProperty(
									attributes.getValue("from"), attributes.getValue("to"));
							else if("mapPropertyToDelegate".equals(qName))
								proxyRecord.mapPropertyToDelegate(
									attributes.getValue("from"), attributes.getValue("to"));
							else if("mapPropertyToInterceptor".equals(qName)) 
								proxyRecord.mapPropertyToInterceptor(
									attributes.getValue("from"), attributes.getValue("to"));
							else if("wrapper".equals(qName)){
								Class<?> wrapperClass = findClass(attributes.getValue("class"));
								// Only Wrapper implementations pass this check, so the asSubclass
								// cast below succeeds.
								if(!Wrapper.class.isAssignableFrom(wrapperClass))
									throw new ProxyParsingException(
										"Class \"" + wrapperClass.getName() + 
										"\" is not a wrapper.");
								
								proxyRecord.setWrapper(
									attributes.getValue("property"),
									wrapperClass.asSubclass(Wrapper.class));
							}
						}
					}
					
					super.startElement(uri, localName, qName, attributes);
				}
				
				@Override
				public void endElement(String uri, String localName, String qName)
						throws SAXException{
					if("proxyRegistry".equals(qName)){
						try{
							// The root closes after all nested proxy elements, so init sees every
							// record from the definition.
							init();
						} catch (WTException e){
							throw new ProxyParsingException(e);
						}
					} else if("proxy".equalsIgnoreCase(qName))
						try{
							// Registration waits until the element closes because it files the
							// record under its scopes, and those are read from child elements.
							registerProxy(proxyRecord);
						} catch (WTException e){
							throw new ProxyParsingException(e);
						} finally{
							// Cleared even when registration fails, so no later child element is
							// applied to this record.
							proxyRecord = null;
						}
					
					super.endElement(uri, localName, qName);
				}
				
				@Override
				public void error(SAXParseException e) throws SAXException{
					// Errors, fatal errors and warnings all stop parsing, so any schema violation
					// or warning aborts the whole load.
					throw e;
				}
				
				@Override
				public void fatalError(SAXParseException e) throws SAXException{
					throw e;
				}
				
				@Override
				public void warning(SAXParseException e) throws SAXException{
					throw e;
				}
			});
		} catch (Exception e){
			try{
				// Exceptions such as SAXException keep their wrapped exception through
				// getException rather than getCause; it is copied into the cause when possible.
				// It is copied only when no cause is set yet, since initCause would otherwise
				// throw an IllegalStateException.
				Method getException = e.getClass().getMethod("getException");
				if(getException != null && e.getCause() == null)
					e.initCause((Throwable)getException.invoke(e));
			} catch (SecurityException t){
			} catch (NoSuchMethodException t){
			} catch (IllegalArgumentException t){
			} catch (IllegalAccessException t){
			} catch (InvocationTargetException t){}
			// The reflection failures above are swallowed so that the original exception, with or
			// without a copied cause, still reaches the logger.
			logger.throwWTException(e);
		}
	}
}
