package wt.inf.container;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.accessResource;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.dynamicenum.DynamicEnumerationHelper;
import wt.identity.IdentityFactory;
import wt.inf.library.WTLibrary;
import wt.inf.team.ContainerTeamManaged;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.StatementSpec;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.query.ClassAttribute;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.query.WhereExpression;
import wt.services.ServiceFactory;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.InstalledProperties;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;

/**
 * Internal container support methods.
 *
 */
public final class WTContainerHelper 
{
    private static final String CLASSNAME = WTContainerHelper.class.getName();
    private static final String RESOURCE = "wt.inf.container.containerResource";
    public static final WTContainerService  service = (WTContainerService) ServiceFactory.getService( WTContainerService.class );
    
    
    /**
     * Debug switch(s).
     **/
    private static final boolean
        DEBUG = DebugProperties.isDebugOn( CLASSNAME );
    // flags
    private static final DebugWriter LOG = DEBUG ? DebugProperties.getWriter( CLASSNAME ) : null;
    // writer
    
    /**
     * The property file.
     **/
    private static final String PROPERTY_FILE;
    
    /**
     * The resource name for <code>Role</code> localized messages.
     **/
    private static final String ROLE_RESOURCE;
    
    /**
     * The &quot;default&quot; display name of the Public node.
     **/
    public static final String PUBLIC_NODE_NAME;
    
	/**
	 *	Managed Groups for an Organization
	 **/
	public static final String ORG_ADMIN_MANAGED_GROUPS;
	
    /**
     * The &quot;default&quot; display name of the Private domain.
     **/
    public static final String PRIVATE_DOMAIN_NAME;
    
    /**
     * The name of a cabinet in an Organization where shared objects are stored.
     **/
    public static final String DEFAULT_CABINET_NAME;

    /**
     * The name of a cabinet in an Organization where system objects are stored.
     **/
    public static final String SYSTEM_CABINET_NAME;
    
    /**
     * The display name of the All Participating Members group.
     **/
    public static final String ALL_PARTICIPATING_MEMBERS_NAME;
    
    /**
     * The display name of the Unrestricted Organizations group.
     **/
     public static final String UNRESTRICTED_ORG_GROUP_NAME;
    
    /**
     * The &quot;default&quot; display name of the Creators node.
     **/
    public static final String CREATORS_NODE_NAME;    
    
	/**
	 * The name of the library creator role.
	 */
	public static final String LIBRARY_CREATOR_NAME;  
	
	/**
	 * The name of the product creator role.
	 */
	public static final String PRODUCT_CREATOR_NAME;  
	
    /**
     * The administrator role of a QMS library.
     **/
    public static final String QMS_MANAGER = "QMS MANAGER";
    
    /**
	 * The name of the project creator role.
	 */
	public static final String PROJECT_CREATOR_NAME;
	
    /**
     * The administrator role of a Program.
     **/
    public static final String PROGRAM_MANAGER = "PROGRAM MANAGER";
    
    /**
     * The name of the Shared Team creator role.
     **/
    public static final String SHARED_TEAM_CREATOR_NAME = "Shared Team Creator";
    
    /**
     * The name of the filter template creator role.
     **/
    public static final String NFT_CREATOR_NAME = "Filter Template Creator";    
    
    /**
     * The display name of the local Org.
     **/
    public static final String THIS_ORG_NAME;
    
    /**
     * The display value of the Profile Groups node.
     **/
    public static final String PROFILE_GROUPS;
    
    /**
     * The display value of the Disabled Profile Groups node.
     **/
    public static final String DISABLED_PROFILE_GROUPS;
    
    /**
     * The string used to separate path elements in the display value of a Public
     * folder's public parent.
     **/
    private static final String PUBLIC_PARENT_DISPLAY_SEPARATOR;
    
    /**
     * The length value of <code>PUBLIC_PARENT_DISPLAY_SEPARATOR</code>.
     **/
    private static final int PUBLIC_PARENT_DISPLAY_SEPARATOR_LENGTH;
    
    /**
     * The suffix appended to a container class name to form the name of its
     * administrators <code>Role</code>.
     **/
    private static final String DEFAULT_ADMINISTRATORS_NAME;
    
    /**
     * The suffix appended to a container class name to form the name of its
     * creators <code>Role</code>.
     **/
    private static final String DEFAULT_CREATORS_NAME;
    
    /**
     * The configuration of the container classes.
     **/
    protected static final ContainerConfig containerConfig;
    
    /**
	 * An empty <code>Class</code> array.
     **/
    protected static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    
    /**
	 * An empty <code>String</code> array.
     **/
    protected static final String[] EMPTY_STRING_ARRAY = new String[0];

    static { try {
        WTProperties properties = RemoteMethodServer.ServerFlag ? WTProperties.getLocalProperties() : WTProperties.getServerProperties();
        PROPERTY_FILE = properties.getProperty( CLASSNAME + ".propertyFile", "/wt/inf/container/container.properties" );
        ROLE_RESOURCE = properties.getProperty( CLASSNAME + ".roleResource", "wt.project.Role" );
        PUBLIC_NODE_NAME = properties.getProperty( CLASSNAME + ".publicNodeName", "Public" );
        PRIVATE_DOMAIN_NAME = properties.getProperty( CLASSNAME + ".privateDomainName", "Private" );
        DEFAULT_CABINET_NAME = properties.getProperty( CLASSNAME + ".defaultCabinetName", AdministrativeDomainHelper.DEFAULT_DOMAIN );
        SYSTEM_CABINET_NAME = properties.getProperty( CLASSNAME + ".systemCabinetName", AdministrativeDomainHelper.SYSTEM_DOMAIN );
        ALL_PARTICIPATING_MEMBERS_NAME = properties.getProperty( CLASSNAME + ".allParticipatingMembersName", "All Participating Members" );
        UNRESTRICTED_ORG_GROUP_NAME = properties.getProperty(CLASSNAME + ".unrestrictedOrganizationGroupName", "Unrestricted Organizations");
        CREATORS_NODE_NAME = properties.getProperty( CLASSNAME + ".creatorsNodeName", "Creators" );
 		LIBRARY_CREATOR_NAME = properties.getProperty( CLASSNAME + ".libraryCreatorName", "LIBRARY CREATOR" );
 		PRODUCT_CREATOR_NAME = properties.getProperty( CLASSNAME + ".productCreatorName", "PRODUCT CREATOR" );
        PROJECT_CREATOR_NAME = properties.getProperty( CLASSNAME + ".projectCreatorName", "PROJECT CREATOR" );
		THIS_ORG_NAME = properties.getProperty(CLASSNAME + ".thisOrgName", "This Org");
		PROFILE_GROUPS = properties.getProperty(CLASSNAME + ".profileGroups", "Profile Groups");
		DISABLED_PROFILE_GROUPS = properties.getProperty(CLASSNAME + ".disabledProfileGroups", "Disabled Profile Groups");
        PUBLIC_PARENT_DISPLAY_SEPARATOR = 
            properties.getProperty( CLASSNAME + ".publicParentDisplaySeparator", " : " );        
        DEFAULT_ADMINISTRATORS_NAME = " " + properties.getProperty( CLASSNAME + ".administratorsName", "Administrators" );
        DEFAULT_CREATORS_NAME = " " + properties.getProperty( CLASSNAME + ".creatorsName", "Creators" );
        PUBLIC_PARENT_DISPLAY_SEPARATOR_LENGTH = PUBLIC_PARENT_DISPLAY_SEPARATOR.length();
		ORG_ADMIN_MANAGED_GROUPS = PUBLIC_NODE_NAME;
        containerConfig = new ContainerConfig();
    }
    catch ( Exception exception ) {
            throw new ExceptionInInitializerError( exception );
        }
    }
    
    
    /**
     * Caches the Exchange container's Oid.
     **/
    private final static class Exchange
    {
        /**
         * The Exchange container's Oid.
         **/
        private static ObjectIdentifier oid;
        
        static {
            try {
                ExchangeContainer container = service.getExchangeContainer();
                oid = (container == null) ? null : PersistenceHelper.getObjectIdentifier(container);
            }
            catch (Exception e) {
                if (DEBUG && DebugProperties.isException(WTContainerHelper.class)) {
                    LOG.exception(e);
                }
            }
        }
    }
    
    
    /**
     * Caches the Classic container's Oid.
     **/
    private final static class Classic
    {
        /**
         * The Classic container's Oid.
         **/
        private static ObjectIdentifier oid;
        
        static {
            try {
                ExchangeContainer container = service.getExchangeContainer();
                if ( container != null && container.getClassicReference() != null ) {
                    oid = (ObjectIdentifier)container.getClassicReference().getKey();
                }
            }
            catch (Exception e) {
                if (DEBUG && DebugProperties.isException(WTContainerHelper.class)) {
                    LOG.exception(e);
                }
            }
        }
    }
    

	
    /**
     * Container configuration data.
     **/
    protected static final class ContainerInfo {
		/**
		 * the container <code>Class</code> referenced by this <code>ContainerInfo</code>
		 **/
		final Class containerClass;
        
        /**
         * whether the creators of a new container of this type are auto-populated
         **/
        boolean autoPopulate;
		
		/**
		 * the markForDeletable setting of this container type
		 **/
		boolean markForDeletable;
		
		/**
		 * The creators <code>Role</code> of this container type.
		 **/
		Role creatorRole;
		
		/**
		 * The administrative <code>Role</code> in this container.
		 **/
		Role adminRole;
		
		/**
		 * The set of classes that can be children of a container of this type.
		 **/
		Class[] childClasses;	
		
		/**
		 * The set of solutions that install this container type
		 **/
		String[] solutions;
        
        /**
         * The name of the file to read as the initial ACL.
         **/
        String defaultACLRuleFile;
		
		/**
		 * additional values.
		 **/
		private Map values;
		
		
		/**
		 * Creates a <code>ContainerInfo</code> for the specified container
		 * <code>Class</code>.
		 * 
		 * @param	containerClass	the container <code>Class</code>
		 **/
		ContainerInfo( final Class containerClass ) {
			this.containerClass = containerClass;
			childClasses = EMPTY_CLASS_ARRAY;
			solutions = EMPTY_STRING_ARRAY;
		}
		
		/**
		 * Returns &quot;true&quot; if the value for the specified key is set.
		 * 
		 * @param	key	the key to test.
		 * @return	whether the specified key has been set.
		 **/
		protected boolean containsKey( final Object key ) {
			boolean containsKey;	// the return value
			
			// test
			if ( values == null ) {
				containsKey = false;
			}
			else {
				containsKey = values.containsKey(key);
			}
			return containsKey;
		}
		
		/**
		 * Returns the value for the specified key.
		 * 
		 * @param	key	the key whose value to return.
		 * @return	the value for the specified key.
		 **/
		protected Object get( final Object key ) {
			Object get = null;	// the return value
			
			// find the value
			if ( values != null ) {
				get = values.get(key);
			}
			return get;
		}
		
		/**
		 * Sets the value for the specified key.
		 * 
		 * @param	key	the key whose value to set.
		 * @param	value	the value to set.
		 **/
		protected void put( final Object key, final Object value ) {
			// initialize the additional values if necessary
			if ( values == null ) {
				values = Collections.synchronizedMap( new HashMap() );
			}
			values.put(key, value);
		}
		
		/**
		 * Returns an iterator over the keys in the additional values.
		 * 
		 * @return	an iterator over the keys in the additional values.
		 **/
		protected Iterator keys() {
			Iterator keys = null;	// return value
			
			// get them
			if ( values == null ) {
				keys = Collections.EMPTY_MAP.keySet().iterator();
			}
			else {
				keys = values.keySet().iterator();
			}
			return keys;
		}
    }
    

	
    /**
     * <code>ContainerInfo<code> objects for the container classes defined in the
     * container properties file.
     **/
    protected static final class ContainerConfig {
		/**
		 * the <code>Map</code> of container <code>Class</code>es to their
		 * <code>ContainerInfo<code>.
		 **/
		private final Map infos;
		
		/**
		 * Creates a new instance of this class.
		 * 
		 * @throws	WTException	if an error occurs
		 **/
		protected ContainerConfig() throws WTException {
			infos = Collections.synchronizedMap( new HashMap() );
			reload();
		}
		
		/**
		 * Returns &quot;true&quot; if the specified container <code>Class</code>
		 * is in this config.
		 *
		 * @param	clazz	the <code>Class</code> to test
		 * @return	whether the class is configured
		 **/
        protected boolean containsKey( final Class clazz ) { 
        	// Keys are container classes; a class that implements no container type can still be
        	// keyed here if the property file names it before a "/".
        	return infos.containsKey(clazz);
        }
        
        /**
         * Returns an iterator over the keys in this config.
         *
         * @return	an iterator over the keys in this config
         **/
        protected Iterator keys() { 
        	return infos.keySet().iterator(); 
        }
        
        /**
         * Returns an iterator over the values in this config.
         *
         * @return	an iterator over the values in this config
         **/
        protected Iterator values() { 
        	return infos.values().iterator();
        }
        
        /**
         * Returns the <code>ContainerInfo</code> for the specified container
         * <code>Class</code>.
         *
         * @param	clazz	the container <code>Class</code>
         * @return	the <code>ContainerInfo</code> for the specified container
         **/
        protected ContainerInfo getInfo( final Class clazz ) {
        	return (ContainerInfo)infos.get(clazz);
        }
        
        /**
         * Adds the specified <code>ContainerInfo</code>.
         *
         * @param	info	the <code>ContainerInfo</code> to add
         **/
        protected void add( final ContainerInfo info ) {
			infos.put(info.containerClass, info);
		}
        
		/**
		 * Reloads the container configuration from the property file.
		 */
		protected void reload() throws WTException {
        	// Reading the file before clearing means a missing or unreadable property file throws
        	// WTContainerException and leaves the previous infos in place.
        	Properties properties = getProperties();     	
        	// (re)initialize the containers
        	infos.clear();
        	
        	// The Exchange entry is built in code, not from the file; a property key for
        	// ExchangeContainer edits this same instance rather than replacing it.
        	ContainerInfo info = new ContainerInfo( ExchangeContainer.class );
        	info.adminRole = (Role)EnumeratedTypeUtil.toEnumeratedType(ROLE_RESOURCE, AdministrativeDomainHelper.ADMIN_GROUP_NAME );
        	info.childClasses = new Class[] { OrgContainer.class };
        	// Stored as the string "3", so readers of "maxLevels" get a String, just like values
        	// from the property file.
        	info.put("maxLevels", "3");
        	add(info);
        	
        	ContainerInfo orgInfo = new ContainerInfo( OrgContainer.class );
        	orgInfo.childClasses = new Class[] { ContainerTeamManaged.class };
        	// Written straight into the map, which has the same effect as add(orgInfo) since the
        	// key is orgInfo.containerClass.
        	infos.put(OrgContainer.class,orgInfo);
        	// initialize the containers from "<class name>/<setting>" keys
			for ( Iterator iterator = properties.keySet().iterator();
				iterator.hasNext(); )
			{
				String key = (String)iterator.next();
				// Keys look like "<class name>/<setting>", for example
				// "wt.inf.library.WTLibrary/creatorRole"; only the first "/" splits the key, so
				// the setting name may itself contain "/".
				int i = key.indexOf( "/" );
				// Skips keys with no "/" (index -1) and keys that start with "/" (index 0), since
				// both lack a class name.
				if ( i < 1 ) continue;

				Class clazz = null;
				// The post-increment moves i past the "/" so that substring(i) below yields only
				// the setting name.
				String className = key.substring(0, i++);
				try {
					clazz = Class.forName( className );
				} catch ( Exception e ) {
					// A class that cannot be loaded is skipped without notice, so a misspelled
					// class name just loses its settings.
					continue;
				}

				ContainerInfo info1 = null;
				if ( containsKey(clazz) ) {
					info1 = getInfo(clazz);
				}
				else {
					// Any loadable class named in a key gets an entry, even one that only has
					// unknown settings; that entry later makes isInstalled and the default
					// mappings see the class.
					info1 = new ContainerInfo(clazz);
					add(info1);
				}

				String name = key.substring(i);
				String value = properties.getProperty(key);

				if  ( "creatorRole".equals(name) )  {
					// Property order is hash order, so if a setting appears twice for one class,
					// which value wins is not defined.
					info1.creatorRole = (Role)EnumeratedTypeUtil.toEnumeratedType(ROLE_RESOURCE, value);
				}
				else if ( "adminRole".equals(name) ) {
					info1.adminRole = (Role)EnumeratedTypeUtil.toEnumeratedType(ROLE_RESOURCE, value);
				}
				else if ( "childClasses".equals(name) ) {
					StringTokenizer tokenizer = new StringTokenizer(value, ",");
					// Replaces, not appends to, any child classes set before, including the
					// built-in OrgContainer child of Exchange. An empty value gives a zero-length
					// array.
					info1.childClasses = new Class[tokenizer.countTokens()];

					for (int j = 0; j < info1.childClasses.length; ++j) {
						String childClassName = tokenizer.nextToken();

						try {
							info1.childClasses[j] = Class.forName(childClassName);
						} catch (Exception classException) {
							// Unlike a bad key class, a bad child class aborts the whole reload,
							// so one typo here stops the config from loading.
							throw new WTException(classException, "Could not find child class: "+childClassName);
						}

					}

				}
				else if ( "autoPopulate".equals(name) ) {
					// Boolean.valueOf accepts only "true" in any case; any other text, including
					// "yes" or "1", reads as false.
					info1.autoPopulate = Boolean.valueOf(value).booleanValue();
				}
				else if ( "markForDeletable".equals(name) ) {
					info1.markForDeletable = Boolean.valueOf(value).booleanValue();
				}
				else if ( "solutions".equals(name) ) {
					StringTokenizer tokenizer = new StringTokenizer(value, ",");

					// A set value always makes a new array, so isInstalled's identity check
					// against EMPTY_STRING_ARRAY treats even an empty "solutions=" as configured,
					// with no solutions, so not installed.
					info1.solutions = new String[tokenizer.countTokens()];
					for (int m = 0; m < info1.solutions.length; ++m) {
						info1.solutions[m] = tokenizer.nextToken();
					}
				}
                else if ( "defaultACLRulesFile".equals(name) ){
                    info1.defaultACLRuleFile = value;
                }
				else {
					// Unrecognized settings such as "baseDomain" go into the open-ended values map
					// and are read back as Strings.
					info1.put(name, value);
				}
			}

		}
        	/**
        	 * Returns the container properties.
        	 * 
        	 * @throws	WTException	if an error occurs
        	 **/
        	private Properties getProperties() throws WTException {
			Properties properties = new Properties();	// the return value
			InputStream input = null;	// the property list file stream
			
			try {
				// PROPERTY_FILE is a resource path on the context class loader, not a file system
				// path.
				input = WTContext.getContext().getResourceAsStream( PROPERTY_FILE );
				if ( input == null ) {
					throw new WTContainerException( "Not found: " + PROPERTY_FILE );
				}
				properties.load( input );
			}
			catch ( WTContainerException exception ) {
				// Rethrown as is so the "Not found" message is not wrapped a second time by the
				// generic catch below.
				throw exception;
			}
			catch ( Exception exception ) {
				throw new WTContainerException( exception );
			}
			finally {
				if ( input != null ) {
					try {
						input.close();
					}
					catch ( IOException e ) {
						// A failed close is only reported; the properties already loaded are still
						// returned.
						System.err.print( "WTContainerHelper: Unable to close property file: \"" );
						System.err.print( PROPERTY_FILE );
						System.err.println( "\"" );
						e.printStackTrace();
					}
                }
			}
			return properties;
        }
	}
    
	
	
    
	/**
	 * Returns the configured admin role of the class, or derives one from the class's simple name
	 * plus DEFAULT_ADMINISTRATORS_NAME; for example a class named PDMLinkProduct gives
	 * "PDMLinkProduct Administrators".
	 */
	public static Role getAdminRole( final Class containerClass ) throws WTException {
		if ( DEBUG && DebugProperties.isTrace(WTContainerHelper.class) ) {
			LOG.enter( CLASSNAME, "getAdminRole", new Object[] { containerClass } );
		}
		
		ContainerInfo info = null;	// shorthand
		
		if ( containerConfig.containsKey(containerClass) ) {
			info = containerConfig.getInfo(containerClass);
		}
		else {
			// For an unconfigured class the info is temporary and not added, so the derived role
			// is looked up again on every call, unlike getCreatorsRole which caches it.
			info = new ContainerInfo(containerClass);
		}
		
		if ( info.adminRole == null ) {
			String name = WTStringUtilities.tail( containerClass.getName(), '.' );
			name += DEFAULT_ADMINISTRATORS_NAME;
			// The derived role is written into the shared info, so later calls for a configured
			// class reuse it without looking it up again.
			info.adminRole = (Role)EnumeratedTypeUtil.toEnumeratedType(ROLE_RESOURCE, name );
		}
		Role role = info.adminRole;	// the return value
		
		if ( DEBUG && DebugProperties.isTrace(WTContainerHelper.class) ) {
			LOG.exit( CLASSNAME, "getAdminRole", role );
		}
		return role;
	}
	
	/**
	 * Starts from the class-based role, then overrides it for programs and QMS libraries; the
	 * per-container dynamic enumeration is tried first, and the static Role constant is the
	 * fallback when that returns null.
	 */
	public static Role getAdminRole(ContainerTeamManaged container) throws WTException
	{
		Role role = getAdminRole(container.getClass());
		if(container instanceof Project2 && ((Project2)container).isProgram())
		{
			role = (Role) DynamicEnumerationHelper.getEnumeratedType(container, "wt.project.Role", PROGRAM_MANAGER);
			if(role == null)
				 role = Role.toRole(PROGRAM_MANAGER); 
		}
        else
        {
        	// QMS Manager
        	 if(container instanceof WTLibrary && ((WTLibrary)container).isQMSTypeContainer()){
        		 role = (Role) DynamicEnumerationHelper.getEnumeratedType(container, "wt.project.Role", QMS_MANAGER);
        		 if(role == null)
        			 role = Role.toRole(QMS_MANAGER); 
        	 }
        }
 		return role;
	}

    /**
     * Returns an iterator over the ancestor containers of the specified container.
     *
     * @param	containerRef	the <code>WTContainerRef</code> whose ancestor containers to get
     * @return	an iterator over the ancestor containers
     * @throws	WTException	if an error occurs
     **/
    public static ContainerIterator getAncestors( final WTContainerRef containerRef )
        throws WTException
    {
        // Copies the reference so that advancing the iterator never touches the caller's
        // reference.
        WTContainerRef start = WTContainerRef.newWTContainerRef( containerRef );
        
        return new ContainerIterator() {
            // The iterator yields the start container first, then each parent in turn.
            public WTContainerRef next = start;
            
            public boolean hasNext() {
                return (next == null) ? false : true;
            }
            
            public Object next() {
                return nextContainerRef();
            }
            
            public WTContainerRef nextContainerRef() {
                if ( next == null ) throw new NoSuchElementException();
                WTContainerRef ref = next;
                // The walk ends when a container's parent reference is missing or equals itself,
                // which marks the root; the root is still returned once.
                next = next.getParentRef();
                if ( next == null || next.equals(ref) ) {
                    this.next = null;
                }
                return ref;
            }
            
            public WTContainer nextContainer() {
                return nextContainerRef().getReferencedContainer();
            }
            
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
    
    /**
     * Returns the WTContainerRef object representing the Classic container in the current context.
     */
    public static WTContainerRef getClassicRef() throws WTException
    {
    	if (Classic.oid == null) {
    		// Classic.oid is loaded once, when the nested class first initializes; if the lookup
    		// failed or found no Classic reference, this throws on every call until setClassicOid
    		// sets it.
    		throw new ClassicContainerNotFoundException();
    	}
    	return WTContainerRef.newWTContainerRef(Classic.oid);
    }
    
    /**
     * Returns the container of the specified logically contained object, or
     * <code>null</code> if none is set.
     */
    public static WTContainer getContainer(final WTContained contained) throws WTException
    {
    	final WTContainerRef containerRef = getContainerRef(contained);
    	// Null when the contained object has no container reference or only an empty one.
    	return (containerRef == null) ? null : containerRef.getReferencedContainer();
    }
    
    /**
     * Returns the <code>ContainerPath</code> for the specified <code>WTContainer</code>.
     *
     * @param	containerRef	the container whose path to get
     * @return	the <code>ContainerPath</code>
     * @throws	WTException	if an error occurs
     **/
    public static ContainerPath getContainerPath( final WTContainerRef containerRef )
        throws WTException
    {
        return new ContainerPath(containerRef);
    }
       
    /**
     * Returns the <code>WTContainerRef</code> of the specified logically contained object.
     * 
     * @param contained
     * @return	parent <code>WTContainerRef</code>, or <code>null</code> if none is set.
     * @throws WTException
     */
    public static WTContainerRef getContainerRef(final WTContained contained) throws WTException
    {
		WTContainerRef containerRef = null; // the return value
		final WTContainerRef theContainerReference = contained.getContainerReference();
		// A reference with a null key counts as no container, so unsaved or cleared references
		// give null rather than an empty reference.
		if ((theContainerReference != null) && (theContainerReference.getKey() != null))
		{
			containerRef = WTContainerRef.newWTContainerRef(theContainerReference);
		}
		return containerRef;
    }

	 /**
	  * Unlike getAdminRole, an unconfigured class is added to the shared config here, so later
	  * calls find it and its derived creators role is cached; the derived name is the simple class
	  * name plus DEFAULT_CREATORS_NAME.
	  */
	 public static Role getCreatorsRole(final Class containerClass) throws WTException {
        if ( DEBUG && DebugProperties.isTrace(WTContainerHelper.class) ) {
            LOG.enter( CLASSNAME, "getCreatorsRole", new Object[] { containerClass } );
        }
        
        ContainerInfo info = containerConfig.getInfo(containerClass);	// shorthand
        
        if ( info == null ) {
            info = new ContainerInfo(containerClass);
            containerConfig.add(info);
        }
        
        if ( info.creatorRole == null ) {
            String name = WTStringUtilities.tail( containerClass.getName(), '.' );
            name += DEFAULT_CREATORS_NAME;
            info.creatorRole = (Role)EnumeratedTypeUtil.toEnumeratedType(ROLE_RESOURCE, name );
        }
        Role role = info.creatorRole;	// the return value
        
        if ( DEBUG && DebugProperties.isTrace(WTContainerHelper.class) ) {
            LOG.exit( CLASSNAME, "getCreatorsRole", role );
        }
        return role;
    }
	
	/**
	 * Returns whether the creators of this type of <code>WTContainer</code> should be auto populated
	 *
	 * @param containerClass the container <code>Class</code> whose default to get 
	 * @return whether the creators of this type of <code>WTContainer</code> are auto populated
	 * @throws WTException if an error occurs
	 **/
	public static boolean getDefaultAutoPopulateCreators( final Class containerClass )
		throws WTException
	{
		boolean defaultAutoPopulate; // the returned value
		final ContainerInfo info = containerConfig.getInfo(containerClass);
		// Classes missing from the config default to not auto-populating their creators.
		if ( info == null ) {
			defaultAutoPopulate = false;
		}
		else {
			defaultAutoPopulate = info.autoPopulate;
		}
		return defaultAutoPopulate;
	}

    /**
     * Returns the default creators <code>Class</code>es in the specified
     * <code>OrgContainer</code>.
     *
     * @param containerRef the <code>OrgContainer</code>
     * @return the default creators <code>Class</code>es in the specified
     * @throws WTException if an error occurs
     **/
    public static Class[] getDefaultCreatorsClasses( final OrgContainer containerRef )
        throws WTException
    {
        
        // The OrgContainer class must have an entry; reload always adds one for OrgContainer
        // itself, but a subclass with no entry gets a null info and a NullPointerException.
        final ContainerInfo info = containerConfig.getInfo( containerRef.getClass() );
        final Class[] defaultCreatorsClasses;
        
        // The result is computed once per class and cached in the info's values; a reload clears
        // the cache along with everything else.
        if ( info.containsKey("defaultCreatorsClasses") ) {
            defaultCreatorsClasses = (Class[])info.get("defaultCreatorsClasses");
        }
        else {
            // gather the installed classes that are valid children of the specified org
            final List classes = new ArrayList();
            ClassInfo descendent = null;
            for ( int i = 0; i < info.childClasses.length; ++i ) {
                // get the instantiable classes
                for ( final Iterator ii = // the iterator
                    DatabaseInfoUtilities.getValidSubClassInfos(info.childClasses[i]).iterator();
                    ii.hasNext();
                )
                {
                    descendent = (ClassInfo)ii.next();
                    Class cls = descendent.getBusinessClass();
                    // Keeps only subclasses that have their own config entry and whose solution,
                    // if any, is installed (see isInstalled).
                    if(isInstalled(cls)){
                    	classes.add( cls );
		    		}
                }
            }
            defaultCreatorsClasses = (Class[])classes.toArray( new Class[classes.size()] );
            // The cached array is returned directly to every caller, so callers must not change
            // its elements.
            info.put( "defaultCreatorsClasses", defaultCreatorsClasses );
        }
        return defaultCreatorsClasses;
    }

	 /**
	  * Returns the mapping of the configured descendants of the specified container
	  * type's child classes to their base domain names.
	  * 
	  * @param	clazz	the container <code>Class</code> whose default to get
	  * @return	an unmodifiable <code>Map</code> of <code>Class</code>es to base domain names
	  * @throws	WTException	if an error occurs
	  * @see ContainerManaged#getBasePublicDomain
	  * @see CreatorsManager#getBasePublicDomain
	  **/
	 public static Map getDefaultPublicDomainMapping( final Class clazz )
		throws WTException
	{
		// Only container types are accepted; a ClassCastException with the class name flags
		// anything else.
		if ( !(WTContainer.class.isAssignableFrom(clazz)) ) {
			throw new ClassCastException( clazz.getName() );
		}
		final Map defaultMapping;	// the return value
		final ContainerInfo containerInfo = containerConfig.getInfo(clazz);
		// The class must be in the config, or containerInfo is null and this throws a
		// NullPointerException.
		if ( containerInfo.containsKey(BASE_DOMAIN_MAPPING) ) {
			defaultMapping = (Map)containerInfo.get(BASE_DOMAIN_MAPPING);
		}
		else {
			Map unmodifiableMapping = new HashMap();
			ClassInfo childClazzInfo = null;
			ClassInfo descendentInfos[] = null;
			ContainerInfo info = null;
			for ( int i = 0; i < containerInfo.childClasses.length; ++i ) {
				childClazzInfo = WTIntrospector.getClassInfo( containerInfo.childClasses[i] );
				descendentInfos = childClazzInfo.getDescendentInfos();
				for ( int ii = 0; ii < descendentInfos.length; ++ii ) {
					// Descendants with no config entry get no mapping at all, not a default one.
					info = containerConfig.getInfo( descendentInfos[ii].getBusinessClass() );
					if ( info == null ) continue;
					String restriction = null;
					if ( info.containsKey("baseDomain") ) {
						restriction = (String)info.get("baseDomain");
					}
					else {
						// A configured descendant without a "baseDomain" setting maps to the
						// default domain.
						restriction = AdministrativeDomainHelper.DEFAULT_DOMAIN;
					}
					unmodifiableMapping.put( descendentInfos[ii].getBusinessClass(), restriction );
				}
			}
			// Wrapped unmodifiable because the same map is cached and handed to every caller.
			defaultMapping = Collections.unmodifiableMap( unmodifiableMapping );
			containerInfo.put( BASE_DOMAIN_MAPPING, defaultMapping );
		}
		return defaultMapping;
	}
    
    /**
     * Returns the display path for the specified container based on the default localization.
     *
     * @param	containerRef	the container whose display path to get
     * @return	the display path for the specified container
     * @throws	WTException	if an error occurs
     **/
    public static String getDisplayPath( final WTContainerRef containerRef )
        throws WTException
    {
        return getDisplayPath( containerRef, WTContext.getContext().getLocale() );
    }
    
    /**
     * Returns the display path for the specified container based on the specified localization.
     *
     * @param	containerRef	the container whose display path to get
     * @return	the display path for the specified container
     * @throws	WTException	if an error occurs
     **/
    public static String getDisplayPath( final WTContainerRef containerRef, final Locale locale )
        throws WTException
    {
        return ContainerPathHelper.getDisplayPath( containerRef, locale );
    }

    
    public static WTContainerRef getExchangeRef() throws WTException
    {
    	if (Exchange.oid == null) {
    		// Unlike getClassicRef, a missing Exchange container gives null here instead of an
    		// exception.
    		return null;
    	}
    	return WTContainerRef.newWTContainerRef(Exchange.oid);
    }
    
    /**
     * Returns the path for the specified <code>WTContainerRef</code>.
     *
     * @param	containerRef	the <code>WTContainerRef</code> whose path to get
     * @return	the path for the specified <code>WTContainerRef</code>
     * @throws	WTException	if an error occurs
     **/
    public static String getPath( final WTContainerRef containerRef )
        throws WTException
    {
        return ContainerPathHelper.getPath(containerRef);
    }
    
    /**
     * Returns the display value of the specified container's public parent.
     *
     * @param folder the <code>WTContainer</code>
     * @return the display value of the specified container's public parent
     * @throws WTException if an error occurs
     * @see CreatorsManager#getBasePublicDomain(Class)
     * @see ContainerManaged#getBasePublicDomain()
     **/
    public static String getPublicParentDisplay( final WTContainer folder )
        throws WTException
    {
        return getPublicParentDisplay( folder, WTContext.getContext().getLocale() );
    }
    
    public static String getPublicParentDisplay( final WTContainer folder, final Locale locale )
        throws WTException
    {
        String folderPath = AdministrativeDomainHelper.manager.getDomainPath(
            folder.getPublicParentDomainReference()
        );
        AdminDomainRef publicParentDomain = 
			service.getBasePublicDomain( service.getOrgContainer(folder), folder.getClass() );
        String publicParentDomainPath = AdministrativeDomainHelper.manager.getDomainPath(publicParentDomain);
        
        return getPublicParentDisplay(folderPath, publicParentDomainPath, locale);
    }
    
    /**
     * Gets the statement for all containers in the database according to the <code>ContainerSpec</code>.
     *
     * @param spec the specification whose conditions must be met
     * @return the statement for all containers in the database according to spec
     * @throws WTException if an error occurs
     **/
    public static StatementSpec getStatementForContainersIn( final ContainerSpec spec )
        throws WTException
    {
        // Checks only the trace flag, not DEBUG; if tracing is on while DEBUG is off, LOG is null.
        if ( DebugProperties.isTrace(WTContainerHelper.class,"Query") ) {
            LOG.enter( CLASSNAME, "getStatementForContainersIn", new Object[] { spec } );
        }
        
        final Collection containers = spec.getSearchContainers();
        // The array is only sized to the number of search containers; it is passed in zero-filled.
        final long[] containerIds = new long[ (containers != null) ? containers.size() : 0 ];
        
        final StatementSpec statement = ContainerSpecHelper.getStatementForContainersIn( 
            spec, spec.getSelectState(), false, containerIds 
        );
        
        if ( DebugProperties.isTrace(WTContainerHelper.class,"Query") ) {
            LOG.exit( CLASSNAME, "getStatementForContainersIn", statement );
        }
        return statement;
    }

    /**
     * Gets the statement for all containers in any of the classes implementing
     * <code>classes</code>.
     * 
     * @param spec the specification whose conditions must be met
     * @param classes the search <code>Class</code>es for which to filter
     * @return the statement for all containers in the database according to spec
     * @throws WTException if an error occurs
     **/
	public static StatementSpec getStatementForSearchClasses( final ContainerSpec spec, final Class[] classes )
        throws WTException
    {
        if ( DebugProperties.isTrace(WTContainerHelper.class,"Query") ) {
            LOG.enter( CLASSNAME, "getStatementForSearchClasses", new Object[] { 
                spec, Arrays.asList(classes) 
            } );
        }
        
        final StatementSpec statement = ContainerSpecHelper.getStatementForSearchClasses( 
            spec, classes, spec.getSelectState() 
        );
        
        if ( DebugProperties.isTrace(WTContainerHelper.class,"Query") ) {
            LOG.exit( CLASSNAME, "getStatementForSearchClasses", statement );
        }
        return statement;
    }
    
    /**
     * Returns a <code>WhereExpression</code> representing whether the specified
     * <code>ContainerSpec</code> constraints exist in the container of the
     * specified <code>Class</code>es.
     *
     * @param spec the specification whose conditions must be met
     * @param clazz the search <code>Class</code> for which to filter
     * @return the statement for all containers in the database according to
     * <code>clazz</code>
     * @throws WTException if an error occurs
     **/
    public static WhereExpression getWhereContainerIn( final ContainerSpec spec, final Class clazz )
        throws WTException
    {
        final WhereExpression whereExpression = getWhereContainerIn( spec, new Class[] { clazz } );
        return whereExpression;
    }
    
    /**
     * Returns a <code>WhereExpression</code> representing whether the specified
     * <code>ContainerSpec</code> constraints exist in the container of the
     * specified <code>Class</code>es.
     *
     * @param spec the specification whose conditions must be met
     * @param classes the search <code>Class</code>es for which to filter
     * @return the statement for all containers in the database according to
     * <code>classes</code>
     * @throws WTException if an error occurs
     **/
    public static WhereExpression getWhereContainerIn( final ContainerSpec spec, final Class[] classes )
        throws WTException
    {
        return getWhereContainerIn( spec, classes, false );
    }
    
    /**
     * Returns a <code>WhereExpression</code> representing whether the specified
     * <code>ContainerSpec</code> constraints exist in the container of the
     * specified <code>Class</code>es.
     *
     * @param spec the specification whose conditions must be met
     * @param classes the search <code>Class</code>es for which to filter
     * @param negative whether the <code>WhereExpression</code> should use NOT IN
     * @return the statement for all containers in the database according to
     * <code>classes</code>
     * @throws WTException if an error occurs
     **/
    public static WhereExpression getWhereContainerIn( final ContainerSpec spec, final Class[] classes, final boolean negative )
        throws WTException
    {
        if ( DebugProperties.isTrace(WTContainerHelper.class,"Query") ) {
            LOG.enter( CLASSNAME, "getWhereContainerIn", new Object[] { 
                spec, Arrays.asList(classes), new Boolean(negative)
            } );
        }
        
        WhereExpression whereExpression = null; // the return value
        
        // Without shared objects, objects are matched by container id against the container
        // subquery; with shared objects, objects are matched by their own id against a per-class
        // subquery.
        if ( !spec.isIncludeShared() ) {
        	
            final Collection containers = spec.getSearchContainers();
            StatementSpec statement = ContainerSpecHelper.getStatementForContainersIn( 
                spec, 
                1, 
                false, 
                new long[ (containers != null) ? containers.size() : 0 ]
            );
            boolean containerQuery = false;
        	for (int i = 0; i < classes.length; ++i) {
				// Searches over container types match the object's own id, since a container is
				// itself the row being filtered, not something held in one.
				if (WTContainer.class.equals(classes[i]) || WTContainer.class.isAssignableFrom(classes[i])) {
					containerQuery = true;
					break;
				}
			}
        	if (containerQuery) // a containers request...
        		whereExpression = new SearchCondition( new ClassAttribute(wt.inf.container.WTContained.class, "thePersistInfo.theObjectIdentifier.id"), negative ? "NOT IN" : "IN", new SubSelectExpression(statement) );
        	else
        		whereExpression = new SearchCondition( new ClassAttribute(wt.inf.container.WTContained.class, WTContained.CONTAINER_ID), negative ? "NOT IN" : "IN", new SubSelectExpression(statement) );
        } else {
            // we must include "shared" (having multiple containers)
            StatementSpec statement = 
                ContainerSpecHelper.getStatementForSearchClasses( 
                    spec, classes, 1 
                );
            
            whereExpression = new SearchCondition( new ClassAttribute(wt.inf.container.WTContained.class, "thePersistInfo.theObjectIdentifier.id"), negative ? "NOT IN" : "IN", new SubSelectExpression(statement) );
        }
        
        if ( DebugProperties.isTrace(WTContainerHelper.class,"Query") ) {
            LOG.exit( CLASSNAME, "getWhereContainerIn", whereExpression );
        }
        return whereExpression;
    }
    
    /**
     * Returns a <code>WhereExpression</code> representing a <code>ClassAttribute</code>
     * part of the containers constrained by the specified <code>ContainerSpec</code>
     * in the container's database table.
     *
     * @param spec the specification whose conditions must be met
     * @param attribute the <code>ClassAttribute</code> for which to find rows
     * in the container's table
     * @return a <code>WhereExpression</code> representing a database containment
     * lookup on the containers constrained by <code>spec</code>
     * @throws WTException if an error occurs
     **/
    public static WhereExpression getWhereContainerIn( final ContainerSpec spec, final ClassAttribute attribute )
        throws WTException
    {
        if ( DebugProperties.isTrace(WTContainerHelper.class,"Query") ) {
            LOG.enter( CLASSNAME, "getWhereContainerIn", new Object[] { 
                spec, attribute
            } );
        }

        StatementSpec statement = null;

        // Contained target classes are filtered through the per-class search statement; any other
        // class is matched against the ids of the containers in the spec.
        if (WTContained.class.isAssignableFrom(attribute.getTargetClass())) {
        	statement =
        		ContainerSpecHelper.getStatementForSearchClasses(
        				spec,
        				new Class[] { attribute.getTargetClass() },
        				1
        		);
        } else {
        	final Collection containers = spec.getSearchContainers();
        	statement = ContainerSpecHelper.getStatementForContainersIn( 
        			spec, 
        			1, 
        			false, 
        			new long[ (containers != null) ? containers.size() : 0 ] 
        	);
        }

        WhereExpression whereExpression = new SearchCondition( attribute, "IN", new SubSelectExpression(statement) );
        
        if ( DebugProperties.isTrace(WTContainerHelper.class,"Query") ) {
            LOG.exit( CLASSNAME, "getWhereContainerIn", whereExpression );
        }
        return whereExpression;
    }
    
    /**
     * Returns a <code>WhereExpression</code> representing containment in an array of containers
     *  in the container's database table.
     *
     * @param containers the containers in which to find the contained objects
     * @return a <code>WhereExpression</code> representing a database containment
     * lookup on the specified containers
     * @throws WTException if an error occurs
     **/
    public static WhereExpression getWhereContainerIn(final WTContainerRef[] containers) throws WTException
    {
		final long[] containerIds = new long[ containers.length ];
		for ( int i = 0; i < containers.length; ++i ) {
		    // Each reference must hold an ObjectIdentifier key; a null key throws a
		    // NullPointerException. An empty array gives a condition with no ids.
		    containerIds[i] = ((ObjectIdentifier)((WTContainerRef)containers[i]).getKey()).getId();
		}
		SearchCondition search = new SearchCondition(
		    WTContained.class, WTContained.CONTAINER_ID, containerIds
		);
		return search;
    }
   
    /**
     * Returns a <code>WhereExpression</code> that will match the specified
     * <code>WTContainer</code> in the container's database table.
     *
     * @return a <code>WhereExpression</code> that matches the specified
     * <code>WTContainer</code> in the container's database table
     * @throws WTException if an error occurs
     **/
    public static WhereExpression getWhereContainerIs( final WTContainer container )
        throws WTException
    {
        WhereExpression whereExpression = new SearchCondition(
            WTContained.class, WTContained.CONTAINER_ID,
            "=", 
            PersistenceHelper.getObjectIdentifier(container).getId()
        );
        return whereExpression;
    }
    
    /**
     * Returns a <code>WhereExpression</code> that will match the specified
     * <code>WTContainer</code> in the container's database table.
     * 
     * @return a <code>WhereExpression</code> that matches the specified
     * <code>WTContainer</code> in the container's database table
     * @throws WTException if an error occurs
     **/
    public static WhereExpression getWhereContainerIs( final WTContainerRef containerRef )
        throws WTException
    {
        final WhereExpression whereExpression = new SearchCondition(
            WTContained.class, WTContained.CONTAINER_ID,
            "=",
            ((ObjectIdentifier)containerRef.getKey()).getId()
        );
        return whereExpression;
    }
    
    /**
     * Returns whether the first <code>WTContainerRef</code> is descended
     * from the second, as determined by <code>service.isDescendedFrom( child, parent )</code>.
     **/    
    public static boolean isChildOf(final WTContainerRef child, final WTContainerRef parent) throws WTException
    {
		return service.isDescendedFrom( child, parent );
    }
    
        /**
     * Returns whether the specified container is the Classic container.
     * 
     * @param	container	the container to test
     * @return	whether this is the Classic container
     **/
    public static boolean isClassicContainer( final WTContainer container )
    {
        // Null is never the Classic container.
        if ( container == null ) return false;
        return isClassicOid( PersistenceHelper.getObjectIdentifier(container) );
    }
    

    /**
     * Returns whether the specified <code>WTContainerRef</code> is a reference 
     * to the Classic container.
     * 
     * @param	containerRef	the <code>WTContainerRef</code> to test
     * @return	whether the specified <code>WTContainerRef</code> is a reference to 
     * 			the Classic container
     **/
    public static boolean isClassicRef( final WTContainerRef containerRef )
    {
        if ( containerRef == null ) return false;
        return isClassicOid( (ObjectIdentifier)containerRef.getKey() );
    }
    
    /**
     * Returns whether the specified <code>WTContained</code> is a member of the 
     * container represented by the specified <code>WTContainerRef</code>.
     * 
     * @param	contained	the <code>WTContained</code> to test
     * @param	containerRef	the <code>WTContainerRef</code> to test containment in
     * @return	whether <code>contained</code> is a member of <code>containerRef</code>
     **/
    public static boolean isContainedBy( final WTContained contained, final WTContainerRef containerRef )
    {
        // A contained object with no container reference throws a NullPointerException here,
        // unlike sameContainer, which returns false.
        return contained.getContainerReference().equals(containerRef);
    }
    
    /**
     * Returns whether the specified container is the Exchange container.
     * 
     * @param	container	the container to test
     * @return	whether this is the Exchange container
     **/
    public static boolean isExchangeContainer( final WTContainer container )
    {
        if ( container == null ) return false;
        return container instanceof ExchangeContainer || isExchangeOid( PersistenceHelper.getObjectIdentifier(container) );
    }
    
    /**
     * Returns whether the specified <code>WTContainerRef</code> is a reference 
     * to the Exchange container.
     * 
     * @param	containerRef	the <code>WTContainerRef</code> to test
     * @return	whether the specified <code>WTContainerRef</code> is a reference to 
     * 			the Exchange container
     **/
    public static boolean isExchangeRef( final WTContainerRef containerRef )
    {
        if ( containerRef == null ) return false;
        return isExchangeOid( (ObjectIdentifier)containerRef.getKey() );
    }
    
	/**
     * Returns whether two objects belong to the same container.
     * 
     * @param	contained1	the first object
     * @param	contained2	the second object
     * @return	whether the two objects belong to the same container
     * @throws	WTException	if an error occurs
     **/
    public static boolean sameContainer( final WTContained contained1, final WTContained contained2 )
        throws WTException
    {
        WTContainerRef containerRef1 = contained1.getContainerReference();
        // An object without a container is never in the same container as another, not even
        // another one without a container.
        if ( containerRef1 == null ) {
			return false;
		}
        WTContainerRef containerRef2 = contained2.getContainerReference();
        if ( containerRef2 == null ) {
			return false;
		}
        return containerRef1.equals(containerRef2);
    }
    
	/**
	 *  Sets the specified container's businessNamespace setting.
	 *
	 *  @param	container	the container attribute to set
	 *  @param	businessNamespace	the BusinessNamespace attribute to set
	 *  @throws	WTPropertyVetoException	if an error occurs
	 **/
	public static void setBusinessNamespace( final WTContainer container, final boolean businessNamespace )
		throws WTPropertyVetoException
	{
        container.getContainerInfo().setBusinessNamespace( container, businessNamespace );
    }

    /**
     * Associates a <code>WTContained</code> with a <code>WTContainerRef</code>.
     * 
     * @param contained the <code>WTContained</code> to associate with
     * a <code>WTContainerRef</code>
     * @param containerRef the <code>WTContainerRef</code> with which to associate
     * <code>contained</code>
     * @throws WTPropertyVetoException if <code>contained</code> is persistent
     **/
    public static void setContainer( final WTContained contained, final WTContainerRef containerRef )
        throws WTPropertyVetoException
    {
        // The container can be set only before the object is first saved; after that the change is
        // vetoed with message "22".
        if ( PersistenceHelper.isPersistent(contained) ) {
            throw new WTPropertyVetoException(
                RESOURCE, containerResource.SET_CONTAINER_UNPERSISTED_ONLY, new Object[] { contained, containerRef },
                new PropertyChangeEvent( contained, "containerReference", contained.getContainerReference(), containerRef )
            );
        }
        contained.setContainerReference( containerRef );
    }
    
    /**
     * Sets the specified container's privateAccess setting.
     * 
     * @param	container	the container attribute to set
     * @param	privateAccess	the privateAccess attribute to set
     * @throws	WTPropertyVetoException	if an error occurrs
     **/
    public static void setPrivateAccess( final WTContainer container, final boolean privateAccess )
        throws WTPropertyVetoException
    {
        // Private access is fixed once the container is persistent; a later change is vetoed with
        // message "23".
        if ( PersistenceHelper.isPersistent(container) ) {
            throw new WTPropertyVetoException(
                RESOURCE, containerResource.SET_PRIVATE_ACCESS_UNPERSISTED_ONLY, new Object[] { container, new Boolean(privateAccess) },
                new PropertyChangeEvent( 
                    container, "containerInfo.privateAccess", new Boolean(container.isPrivateAccess()), new Boolean(privateAccess)
                )
            );
        }
        container.getContainerInfo().setPrivateAccess(privateAccess);
    }
    
    /**
     * Sets the specified container's public parent domain.
     * 
     * @param	container	the container attribute to set
     * @param	publicParentDomainRef	the public parent domain attribute to set
     * @throws	WTPropertyVetoException	if an error occurs
     **/
    public static void setPublicParentDomain( final WTContainer container, final AdminDomainRef publicParentDomainRef )
        throws WTPropertyVetoException
    {
        // Like privateAccess, the public parent domain can only be set before the first save.
        if ( PersistenceHelper.isPersistent(container) ) {
            throw new WTPropertyVetoException(
                RESOURCE, containerResource.SET_PUBLIC_PARENT_UNPERSISTED_ONLY, new Object[] { container, publicParentDomainRef },
                new PropertyChangeEvent( 
                    container,
					"containerInfo.publicParentDomainRef",
					container.getPublicParentDomainReference(),
					publicParentDomainRef
                )
            );
        }
        container.getContainerInfo().setPublicParentDomainRef(publicParentDomainRef);
    }
	
	public static void setRestrictedDirectorySearchScope (final OrgContainer container, final boolean restrictScope) throws WTPropertyVetoException {
	if ( PersistenceHelper.isPersistent(container) ) {
		throw new WTPropertyVetoException( RESOURCE, containerResource.SET_RESTRICTED_SEARCH_SCOPE_UNPERSISTED_ONLY, new Object[] { IdentityFactory.getDisplayIdentity(container) }, new PropertyChangeEvent(container,"restrictedDirectorySearchScope",new Boolean(container.isRestrictedDirectorySearchScope()),new Boolean(restrictScope))
	);
	}
	container.setRestrictedDirectorySearchScope(restrictScope);
	}
 
 
    /**
     * Private identity key, so no other code can read or replace the search scope in the method
     * context.
     */
    private static final Object ORG_SEARCH_RESTRICT = new Object();
    
    /**
     * Sets the Org to restrict the search to in the current method context;
     * does nothing if <code>container</code> is <code>null</code>.
	 * @param container
	 */
	public static void setOrgContainerSearchScope(final WTContainerRef container) {
		// A null container leaves any scope already set in place rather than clearing it.
		if (null != container) {
			MethodContext.getContext().put(ORG_SEARCH_RESTRICT, container);
		}
	}
    /**
     * Sets the Org to restrict the search to for the specified user.
    * @param currentActor
     * @throws WTException
     */
    public static void setOrgContainerSearchScope(final WTUser currentActor) throws WTException {
        try {
			// Called for its checked exception: a WTPropertyVetoException from here or the lookup
			// is wrapped into a WTException.
			currentActor.getOrganization();
            WTContainerRef currentActorContainerRef = RestrictToOrgAccessController.getOrgForUnaffiliatedOnDemandUser(currentActor);
            setOrgContainerSearchScope(currentActorContainerRef);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}

	}
    
	/**
	 * @return the org to limit the search to
	 */
	public static WTContainerRef getOrgContainerSearchScope() {
		// Null when no scope has been set in the current method context.
		return (WTContainerRef)MethodContext.getContext().get(ORG_SEARCH_RESTRICT);
	}
    
    public static String getDefaultACLRuleFile(final Class containerClass) throws WTException
    {
        if ( DEBUG && DebugProperties.isTrace(WTContainerHelper.class) ) {
            LOG.enter( CLASSNAME, "getDefaultACLRuleFile", new Object[] { containerClass } );
        }
        
        ContainerInfo info = null;
        if ( containerConfig.containsKey(containerClass) ) {
            info = containerConfig.getInfo(containerClass);
        }
        else {
            // Unconfigured classes have no rules file, so this returns null for them.
            info = new ContainerInfo(containerClass);
        }
        
        String rulesFileName = info.defaultACLRuleFile;
        

        if ( DEBUG && DebugProperties.isTrace(WTContainerHelper.class) ) {
            LOG.exit( CLASSNAME, "getDefaultACLRuleFile", rulesFileName );
        }
        
        return rulesFileName;
        
    }
    
    
/**
 * Protected methods.
 **/
    
    /**
     * to map Base Domain.
     */
    private static final String BASE_DOMAIN_MAPPING = "baseDomainMapping";
    
    /**
     * the <code>int</code> array containing a single value of zero.
     **/
    protected static final int[] ZERO = { 0 };
    
    /**
     * The key path of organization id.
     **/
    protected static final String WTORG_ID = 
        new StringBuffer().append("organizationReference")
            .append('.').append("key.id").toString();
    
    /**
     * Creates an <code>ObjectReference</code> from the specified arguments
     * per Remote Method Support.
     *
     * @param args the arguments passed from invoking callers
     * @return the <code>ObjectReference</code> referenced by <code>args</code>
     * @throws WTException if an error occurs
     **/
    protected static final ObjectReference getObjectReference( final Object[] args )
        throws WTException
    {
        // args[0] is a class name and args[1] a numeric id; a wrong type fails with
        // ClassCastException, and an unknown class is wrapped into WTContainerException.
        String cn = (String)args[0];
        Class clazz = null;
        
        try {
            clazz = Class.forName( cn );
        }
        catch ( Exception e ) {
            throw new WTContainerException(e);
        }
        long id = ((Number)args[1]).longValue();
        return ObjectReference.newObjectReference( new ObjectIdentifier(clazz,id) );
    }
	
	/**
	 * Creates a <code>WTContainerRef</code> from the specified arguments per
	 * Remote Method Support.
	 *
	 * @param	args	the arguments passed from invoking callers
	 * @return	the <code>WTContainerRef</code> referenced by <code>args</code>
	 * @throws	WTException	if an error occurs
	 **/
	protected static final WTContainerRef getContainerRef( final Object[] args )
	    throws WTException
	{
	    return WTContainerRef.newWTContainerRef( args, 0 );
	}
	
    public static final String CONTAINER_ID = WTContained.CONTAINER_ID;
    
    /**
     * Returns the public parent display value for the specified folder.
     *
     * @param folderPath the folder path
     * @param publicParentPath the public parent path
     * @param locale the localization
     * @return the public parent display for the specified folder
     **/
    protected static final String getPublicParentDisplay(
        final String folderPath, final String publicParentPath, final Locale locale )
    {
        String publicParent = null; // the return value
        
        // The folder path must start with the public parent path; the remainder has its "/" parts
        // joined with the separator. For example "/Default/Design/Parts" under "/Default" gives
        // "Design : Parts". Equal paths give the localized message "37".
        if ( !folderPath.equals(publicParentPath) ) {
            String path = folderPath.substring( publicParentPath.length() );
            StringTokenizer tokenizer = new StringTokenizer( path, "/" );
            // Sized as the remainder length plus one separator per token, enough for the joined
            // result without growing.
            StringBuffer buffer = new StringBuffer(
                path.length() + ( tokenizer.countTokens() * PUBLIC_PARENT_DISPLAY_SEPARATOR_LENGTH )
            );
            // A remainder with no tokens, such as "/", makes nextToken throw
            // NoSuchElementException.
            while ( true ) {
                buffer.append( tokenizer.nextToken() );
                if ( !tokenizer.hasMoreTokens() ) break;
                buffer.append( PUBLIC_PARENT_DISPLAY_SEPARATOR );
            }
            publicParent = buffer.toString();
        }
        else {
            publicParent = WTMessage.getLocalizedMessage( 
                RESOURCE, containerResource.DEFAULT_PUBLIC_DOMAIN_DISPLAY, null, locale 
            );
        }
        
        return publicParent;
    }
	
    /**
     * A convenience method to return a <code>CreatorsMap</code> of the specified
     * container with a mapping for each of its default creator container classes.
     * 
     * @return	a <code>CreatorsMap</code> of the specified container's default
	 *			creator container classes
     * @throws	WTException	if an error occurs
     **/
    protected static final CreatorsMap getDefaultCreatorsMap( OrgContainer containerRef )
        throws WTException
    {
        CreatorsMap map = new CreatorsMap( WTContainerRef.newWTContainerRef(containerRef) );
        Class[] defaultCreatorsClasses = getDefaultCreatorsClasses(containerRef);
        for ( int i = 0; i < defaultCreatorsClasses.length; ++i ) {
            map.addMapping( defaultCreatorsClasses[i] );
        }
        return map;
    }
    
    /**
     * Tests whether the specified <code>ObjectIdentifier</code> is the Classic
     * container.
     * 
     * @param	oid	the <code>ObjectIdentifier</code> to test
     * @return	whether the specified <code>ObjectIdentifier</code> is the Classic
     *			container
     **/
    private static final boolean isClassicOid( final ObjectIdentifier oid ) {
        if ( oid == null ) return false;
        if ( Classic.oid == null ) return false;
        return oid.equals( Classic.oid );
    }
    
	/**
     * Tests whether the specified <code>ObjectIdentifier</code> is the Exchange
     * container.
     * 
	 * @param	oid	the <code>ObjectIdentifier</code> to test
	 * @return	whether the specified <code>ObjectIdentifier</code> is the Exchange
     *			container
     **/
	private static final boolean isExchangeOid( final ObjectIdentifier oid ) {
		if ( oid == null ) return false;
		if ( Exchange.oid == null ) return false;
		return oid.equals( Exchange.oid );
	}
	
	/**
	 * Tests whether the specified <code>WTContainer</code> is one of the
	 * &quot;special&quot; containers (Exchange or Classic).
	 * 
	 * @param	container	the container to test
	 * @throws	WTException	if an error occurs
	 **/
	protected static boolean isSpecialContainer( final WTContainer container )
		throws WTException
	{
		return (isExchangeContainer(container) || isClassicContainer(container));
	}
    
    private static boolean isInstalled( Class cls )
    {
    	ContainerInfo info = containerConfig.getInfo(cls);
    	
        if ( info == null ) return false;
        
        // no configured solutions means always installed
        if ( info.solutions == EMPTY_STRING_ARRAY ) return true;

        for (int i = 0; i < info.solutions.length; ++i) 
        {
            if ( InstalledProperties.isInstalled(info.solutions[i]) ) return true;
        }
        return false;
    }

    /**
     * Replaces the Classic oid cached at class initialization, for every later caller in this JVM.
     */
    protected static void setClassicOid( ObjectIdentifier oid ) throws WTPropertyVetoException {
        Classic.oid = oid;
    }
    
/**
 * Logging utility methods.
 **/
 
    /**
     * Appends the persistence &quot;source&quot; of the <code>ObjectReference</code>
     * (as a display identity if possible).
     * 
     * @param	label	the label to prepend at the start of the <code>String</code>
     * @param	objectRef	the <code>ObjectReference</code> to append
     * @param	buffer	the <code>StringBuffer</code> to which to append
     **/
    public static void log( final String label, final ObjectReference objectRef, final StringBuffer buffer ) {
        String value = "null";
        if ( (objectRef != null) && (objectRef.getKey() != null) ) {
            try {
				value = IdentityFactory.getDisplayIdentity(objectRef.getObject()).toString();
            }
			catch (WTRuntimeException e) {
				// A WTRuntimeException while resolving the object is shown as "Secure Information"
				// rather than its reference, so the log does not reveal it.
				value = "Secure Information";
			}
			catch (Exception e) {
                value = objectRef.toString();
            }
        }
        log( label, value, buffer );
    }

    /**
     * Appends the domain path of the <code>AdminDomainRef</code>.
     * 
     * @param	label	the label to prepend at the start of the <code>String</code>
     * @param	domainRef	the <code>AdminDomainRef</code> to append
     * @param	buffer	the <code>StringBuffer</code> to which to append
     **/
    public static void log( final String label, final AdminDomainRef domainRef, final StringBuffer buffer ) {
        try {
            String value = "null";
            if ( (domainRef != null) && (domainRef.getKey() != null) ) {
                value = AdministrativeDomainHelper.manager.getDomainPath(domainRef);
            }
            log( label, value, buffer );
        }
        catch ( Exception exception ) {
            // When the domain path cannot be read, falls back to the display identity or reference
            // string.
            log( label, (ObjectReference)domainRef, buffer );
        }
    }
    
    /**
     * Appends the display path of the <code>WTContainerRef</code>.
     * 
     * @param	label	the label to prepend at the start of the <code>String</code>
     * @param	containerRef	the <code>WTContainerRef</code> to append
     * @param	buffer	the <code>StringBuffer</code> to which to append
     **/
    public static void log( final String label, final WTContainerRef containerRef, final StringBuffer buffer ) {
        try {
            String value = "null";
            if ( (containerRef != null) && (containerRef.getKey() != null) ) {
                value = getDisplayPath(containerRef);
            }
            log( label, value, buffer );
        }
        catch ( Exception exception ) {
            log( label, (ObjectReference)containerRef, buffer );
        }
    }
    
    /**
     * Appends the Distinguished Name of the specified <code>WTPrincipalReference</code>.
     * 
     * @param	label	the label to prepend at the start of the value
     * @param	principalRef	the <code>WTPrincipalReference</code> to append
     * @param	buffer	the <code>StringBuffer</code> to which to append
     **/
	public static void log( final String label, final WTPrincipalReference principalRef, final StringBuffer buffer ) {
		String dn = "null";
        if ( principalRef != null ) {
			try {
				dn = principalRef.getDn();
			}
			catch ( Exception exception ) {
				// A DN that cannot be read is logged as "null", and the error shows only when
				// exception debugging is on.
				if ( DEBUG && DebugProperties.isException(WTContainerHelper.class) ) {
                    LOG.exception(exception);
                }
			}
		}
		log( label, dn, buffer );
	}

    /**
     * Appends the specified <code>boolean</code> value.
     * 
     * @param	label	the label to prepend
     * @param	value	the value to append
     * @param	buffer	the <code>StringBuffer</code> to which to append
     **/
	public static void log( final String label, final boolean value, final StringBuffer buffer ) {
        log( label, new Boolean(value), buffer );
    }
    
    /**
     * Appends the string representation of the specified object.
     * 
     * @param	label	the label to prepend
     * @param	value	the value to append
     * @param	buffer	the <code>StringBuffer</code> to which to append
     **/
	public static void log( final String label, final Object value, final StringBuffer buffer ) {
		buffer.append( label ).append( "=\"" ).append( value ).append( '"' );
	}
	
    /**
     * Appends the display paths of the list of container ref objects.
     * If a display path cannot be determined, the error message is appended instead.
     * @param label
     * @param containerRefs
     * @param buffer
     */
    public static void logContainerRefs (final String label, final Collection containerRefs, final StringBuffer buffer) {
		buffer.append(label).append("=\"");
		if (containerRefs == null || containerRefs.size() == 0) {
			buffer.append('"');
			return; 
		}
		
		final Iterator iter = containerRefs.iterator();
		try {
			// The first item is written without a leading ", "; a failed path writes the error
			// message in its place, with no separator before it for later items.
			buffer.append(getDisplayPath((WTContainerRef)iter.next()));
		} catch (WTException e) {
			buffer.append(e.getMessage());
		}
		while (iter.hasNext()) {
			try {
				buffer.append(", ").append(getDisplayPath((WTContainerRef)iter.next()));
			} catch (WTException e) {
				buffer.append(e.getMessage());
			}
		}	
		buffer.append('"');
	}
    
	/**
	 * Appends the string representation of all objects within the specified 
	 * <code>Collection</code>, separated by commas.
	 * 
	 * @param	label	the label to prepend
     * @param	collection	the <code>Collection</code> whose objects to append
     * @param	buffer	the <code>StringBuffer</code> to which to append
	 **/
	public static void log( final String label, final Collection collection, final StringBuffer buffer ) {
		buffer.append(label).append("=\"");
		if (collection == null || collection.size() == 0) {
			buffer.append('"');
			return; 
		}
		// The null check here can never be true, since the null and empty cases already returned
		// above.
		final Iterator iterator = collection == null ? Collections.EMPTY_SET.iterator() : collection.iterator();
		
		buffer.append( iterator.next() );
		while ( iterator.hasNext() ) buffer.append( ',' ).append( iterator.next() );
		buffer.append('"');
	}
    
    public static String getLocalizedContainerName( final wt.inf.container.WTContained containedRef, final Locale locale ) {
        try {
            // Readers without READ access, or whose access check fails, see the localized "18"
            // access message in place of the container name.
            return AccessControlHelper.manager.hasAccess(containedRef, AccessPermission.READ)
                ? containedRef.getContainerName()
				: WTMessage.getLocalizedMessage( "wt.access.accessResource", accessResource.SECURED_INFORMATION, (Object[]) null, locale );
        }
        catch ( WTException e ) {
            return WTMessage.getLocalizedMessage( "wt.access.accessResource", accessResource.SECURED_INFORMATION, (Object[]) null, locale );
		}
	}
    
    public static final Object EXTENDABLE_CONTAINER = new Object();
}
