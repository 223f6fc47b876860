/*
 * Builds the display identifier of a versioned object and carries that state through
 * externalization, adding only a name field that writeExternal never writes. initializeType sets
 * the concept identity and the localized type name. initializeIdentifier then fills the version,
 * iteration and name parts and formats the identifier from the concept identity plus either the
 * iteration identity (Iterated objects) or the version identity, so it relies on initializeType
 * having run first. Reading mirrors writing: each class layer writes its own format UID ahead of
 * its superclass data, and readVersion dispatches on that UID, falling back to readOldVersion for
 * older layouts.
 */
package wt.identity;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Map;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.type.ClientTypedUtility;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;

/**
 * Display identification delegate for versioned objects. The identifier combines
 * the concept identity with the iteration identity (for Iterated objects) or the
 * version identity.
 **/
public abstract class DisplayIdentificationStandardVersionedDelegate extends DisplayIdentificationVersionedDelegate implements Externalizable {
    
    private final static String RESOURCE = "wt.identity.identityResource";
    private final static String CLASSNAME =
        DisplayIdentificationStandardVersionedDelegate.class.getName();

    /*
    ** externalizationVersionUID SHOULD CHANGE whenever any fields (declared or inherited) 
    ** are added or removed, and whenever any non-volatile non-transient field type changes. 
    ** If class evolution comprises only non-volatile non-transient field name changes, then 
    ** it's OK for externalizationVersionUID NOT to change. If changing
    ** externalizationVersionUID, assign the old one to OLD_FORMAT_VERSION_UID.
    */
    static final long serialVersionUID = 1;
    /**
     * Written first by writeExternal and compared by readVersion; a stream holding any other value
     * is handled as an older layout.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -9095112274881337277L;
    /**
     * Layout in which this class wrote its UID but no fields of its own, so readOldVersion reads
     * nothing further for it.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -3415387616129447220L;
    
    /**
     * Result of the object's getName() when its class has a public NAME field, else null; filled
     * by initializeName and not written by writeExternal, so it is null after deserialization.
     */
    private Object name;
    
    /**
     * Writes this layer's UID and then delegates, so the superclass writes its own UID and fields
     * after it; readVersion_9095112274881337277L consumes them in the same order.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
       
        out.writeLong(EXTERNALIZATION_VERSION_UID);
        // get superclass to write it's version
        super.writeExternal(out);        
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
           
        // The leading long selects how the rest is read; for streams written by this class it is
        // EXTERNALIZATION_VERSION_UID.
        long version = in.readLong();
        readVersion(this, in, version, false, false);
        
    }
    
    /** Reads the serialized format identified by extVersionUID. Formats other than
    * the current one are read as old formats, and blobbed objects read from the
    * database are then flagged for rewriting.
    */
    protected boolean readVersion(DisplayIdentificationStandardVersionedDelegate obj,
                                  ObjectInput in,
                                  long extVersionUID,
                                  boolean calledFromOldFormatVersion,
                                  boolean theLocalVersion)
        throws IOException, ClassNotFoundException {
          
        boolean res = true;
        
        if (extVersionUID == EXTERNALIZATION_VERSION_UID) { // calling version's UID
          res = readVersion_9095112274881337277L(in, extVersionUID, theLocalVersion);
        }
        else {
          res = readOldVersion(in, extVersionUID, calledFromOldFormatVersion, theLocalVersion);
          
          // Only input read through the persistence layer requests a rewrite of the evolved
          // blobbed object; other streams are read without that request.
          if (in instanceof PDSObjectInput)
             EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        
        return res;
    }
    
    private boolean readOldVersion(ObjectInput in,
                                   long extVersionUID,
                                   boolean calledFromOldFormatVersion,
                                   boolean theLocalVersion)
        throws IOException, ClassNotFoundException {
      
      boolean res = true;
      
      // OLD_FORMAT_VERSION_UID has no fields of its own; any other version is read by the superclass
      if (extVersionUID != OLD_FORMAT_VERSION_UID) {
        // theLocalVersion is true only on the second pass made below, where the UID must belong to
        // this class; an unknown UID there cannot be a superclass layout, so reading fails.
        if (theLocalVersion) {
          throw new InvalidClassException(CLASSNAME,
              "Local class not compatible: stream classdesc externalizationVersionUID=" + extVersionUID
              + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
      
        // Any other UID is taken as a superclass layout written without this layer's header, and
        // the superclass reads its data with it.
        res = super.readVersion(this, in, extVersionUID, false, false);
        
        // 7893971373099948652L is the parent's current EXTERNALIZATION_VERSION_UID; after any
        // other superclass layout a trailing long holds this layer's own UID, read with
        // theLocalVersion true so only this layer is read and no superclass data is read twice.
        if (res && !calledFromOldFormatVersion && extVersionUID != 7893971373099948652L) {
          long lastEv = in.readLong();
          readVersion(this, in, lastEv, false, true);
        }
      }
      
      return res;
    }    
    
    protected void initializeIdentifier(Object in) {
        
        if (VERBOSE) System.out.println("DIStandardVersionedDelegate: initializeIdentifier");
        
        // Version and iteration identities come from the abstract subclass hooks and must be set
        // before the branches below read them.
        initializeVersionIdentity( in );
        initializeIterationIdentity( in );
        initializeName(in);
                
    	
        // The same key is used in both branches below; only the second argument changes.
        String key = (includeLabels.booleanValue()) ?
                           "31" : "4";
        // For an Iterated object the arguments are the master's display identifier and the
        // iteration display identifier; any other object gets the version display identifier
        // instead.
        if (Iterated.class.isAssignableFrom(in.getClass())) {
    		Object[] id = new Object[] {getConceptIdentity().getDisplayIdentifier(), 
        			getIterationIdentity().getDisplayIdentifier()};
    		setIdentifier(new WTMessage(identityResource.class.getName(), key, id ));
		} else {
			Object[] id = new Object[] {getConceptIdentity().getDisplayIdentifier(), 
        			getVersionIdentity().getDisplayIdentifier()};
    		setIdentifier(new WTMessage(identityResource.class.getName(), key, id ));
		}
    }    
        
    
    @Override
    protected void initializeType(Object in) {
        
        if (VERBOSE) System.out.println("DIStandardVersionedDelegate: initializeType");
        
        // The concept identity must be set here because initializeIdentifier reads it without
        // setting it.
        initializeConceptIdentity(in);
    	_initializeType(in);
    }

	/**
	 * On WTException or RemoteException the stack trace is printed and the type keeps its previous
	 * value, so a failed type lookup does not stop initialization.
	 */
	protected void _initializeType(Object in) {
		try {
			String allocatedTypeName = ClientTypedUtility.getLocalizedTypeName(in);
		    this.setType( allocatedTypeName);
		} catch (WTException wte) {
			wte.printStackTrace();
		} catch (RemoteException re ) {
			re.printStackTrace();
		}
	}
		
    protected void initializeType(Object in, Map<String,Object> values) {
        
        if (VERBOSE) System.out.println("DIStandardVersionedDelegate: initializeType");
        
        // Passes the values map to the concept-identity hook so subclasses can build the
        // identifier from prefetched attributes; the default here ignores the map.
        initializeConceptIdentity(in, values);
    	_initializeType(in);
    }

    protected void initializeConceptIdentity(Object in, Map<String,Object> values) {initializeConceptIdentity(in);}


	/**
	 * Requires in to be Iterated, since the cast throws ClassCastException otherwise; the concept
	 * identity is the display identity of the object's master, with labels as includeLabels says.
	 */
	protected void initializeConceptIdentity(Object in) {
        
        if (VERBOSE) System.out.println("DIStandardVersionedDelegate: initializeConceptIdentity");
        
        setConceptIdentity(IdentityFactory.getDisplayIdentity(((Iterated)in).getMaster(), includeLabels.booleanValue()));
    }
    
    protected abstract void initializeIterationIdentity(Object in);
    
    protected abstract void initializeVersionIdentity(Object in);
    

    private boolean readVersion_9095112274881337277L(ObjectInput in, long extVersionUID, boolean theLocalVersion)
    throws IOException, ClassNotFoundException {
    
      // With theLocalVersion true the superclass data was already read by the first pass, so
      // nothing more is read; this layer has no fields of its own in either case.
      if (theLocalVersion) ;
      
      else     super.readExternal(in);
      
      return true;
      
    }
    
    protected Object getName(){
    	return name;
    }
    
    protected void initializeName(Object in) {
   	    // Both reflective lookups turn failures into WTRuntimeException, which is caught here and
   	    // leaves name null rather than failing initialization.
   	    try {
    		// "Name" is matched against a public field called NAME; when present, getName() is
    		// invoked and its result stored.
    		if (hasField("Name", in)){
    		
    			name = getProperty("Name", in);
    		}
    		else {
    			name = null;
    		}
    	} catch (WTRuntimeException wre) {
    		System.out.println(wre);
			System.out.println("ignoring - set name to null "
					);
			name = null;
		}
    }
    
    /*
	 * Use introspection to find whether a public field named after the upper-cased attribute exists
	 */
	private boolean hasField( String aField, Object aBObject) {
		// getFields returns public fields only, inherited and interface ones included; only the
		// argument is upper-cased, so "Name" matches NAME but not a field spelled Name.
		Class clas = aBObject.getClass();
		String fieldName=aField;
		Field [] fields = null;
		try {

			fields = clas.getFields();
			for (int i = 0; i < fields.length; ++i) {
				if (fields[i].getName().equals(aField.toUpperCase()))
					return true;
			}
			return false;
		} catch (java.lang.SecurityException se) {
			throw new WTRuntimeException(se, fieldName + " failed");
		} catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}
    
    
    /*
	 *  Use introspection to get a property value
	 */
	private Object getProperty(String aProperty, Object aBObject) {
		Class clas = aBObject.getClass();
		Method method;
		Object value = null;
		// "Name" becomes getName; getMethod finds public methods only, inherited ones included.
		String methodName = "get" + aProperty;
		Object[] args = null;
		try {

			// A null parameter-type array selects the no-argument method, and the null args array
			// below invokes it with no arguments.
			method = clas.getMethod(methodName, (Class[])null);
			try {
				// Every reflective failure, including an exception thrown by the getter itself, is
				// wrapped in WTRuntimeException naming the method.
				value = method.invoke(aBObject, args);
			} catch (java.lang.IllegalAccessException iae) {
				throw new WTRuntimeException(iae, methodName + " failed");
			} catch (java.lang.IllegalArgumentException iare) {
				throw new WTRuntimeException(iare, methodName + " failed");
			} catch (InvocationTargetException ite) {
				throw new WTRuntimeException(ite, methodName + " failed");
			}
		} catch (java.lang.NoSuchMethodException nsme) {
			throw new WTRuntimeException(nsme, methodName + " failed");
		} catch (java.lang.SecurityException se) {
			throw new WTRuntimeException(se, methodName + " failed");
		}
		return value;
	}

}
