package wt.effectivity;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/** The class is a ObjectReference-based agent used to determine or examine
  *  the individual effectivities of an associated WTObject-based class per
  *  ConfigurationItem-based systems or context.
  **/
public abstract class _EffectivityConfigurationItem
                            extends ForeignKeyLink
                         implements Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.effectivity.effectivityResource";
    static final String CLASSNAME = EffectivityConfigurationItem.class.getName();

    /**
     * Role names for the two link ends: eff is role A and effContext is role B, matching getEff
     * and getEffContext.
     */
    public static final String EFF_ROLE = "eff";
    public static final String EFF_CONTEXT_ROLE = "effContext";



/**
 * This is the get method for the Eff application data
 * attribute.
 **/
public Effectivity  getEff() {
    // Role A is cast to Effectivity, so a link whose role A holds another type throws
    // ClassCastException here.
    return (Effectivity)getRoleAObject();
}

/**
 *
 * This is the set method for the Eff application data
 * attribute.
 **/
public void  setEff (final Effectivity eff)
        throws WTPropertyVetoException {
    setRoleAObject( eff );
}

/**
 * This is the get method for the EffContext application data
 * attribute.
 **/
public ConfigurationItem  getEffContext() {
    // Role B is cast to ConfigurationItem.
    return (ConfigurationItem)getRoleBObject();
}

/**
 *
 * This is the set method for the EffContext application data
 * attribute.
 **/
public void  setEffContext (final ConfigurationItem effContext)
        throws WTPropertyVetoException {
    setRoleBObject( effContext );
}

/** Returns the name of this conceptual class.
 *   It doesn't require loading the concrete implementation (which
 *   may be remote) in order to determine the conceptual inheritance.
 *   @see wt.introspection.ClassInfo
 **/
public String getConceptualClassname() {
   return CLASSNAME;
}

/**
 * Returns the ClassInfo for this conceptual class.
 * @see wt.introspection.ClassInfo
 **/
public ClassInfo getClassInfo()  throws WTIntrospectionException {
    return WTIntrospector.getClassInfo( getConceptualClassname() );
}


/** Returns the class display name for this instance.
**/
public String getType() {
   try {
      return getClassInfo().getDisplayName();
   } catch( WTIntrospectionException e ) {
      //... shouldn't happen, but use a default value
      return WTStringUtilities.tail( getConceptualClassname() , '.' );
   }
}

/** Version UID written ahead of the externalized fields. **/
public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;


/**
* This is the Externalizable interface requirement.
**/
public void writeExternal (ObjectOutput output) 
        throws java.io.IOException {
    // This link writes only its UID and the parent state; it adds no fields of its own. Adding one
    // requires a new UID and matching reads in readVersion2454203546147727912L.
    output.writeLong(EXTERNALIZATION_VERSION_UID);

    super.writeExternal(output);

}

  /**
   * Used <em>only</em> for proper externalization of evolved subclasses
   **/
  protected void super_writeExternal_EffectivityConfigurationItem(ObjectOutput output)
                                     throws IOException {
    super.writeExternal (output);
  }

/**
* This is the Externalizable interface requirement.
**/
public void readExternal (ObjectInput input)
        throws java.io.IOException, ClassNotFoundException {

    long encodingVersionUID = input.readLong();
    // This is the top-level read, so superCalled and complete start false and the parent state is
    // read inside the version dispatch.
    readVersion( (EffectivityConfigurationItem) this, input, encodingVersionUID, false, false );
}

  /**
   * Used <em>only</em> for proper externalization of evolved subclasses
   **/
  protected void super_readExternal_EffectivityConfigurationItem(ObjectInput input)
                                    throws IOException, ClassNotFoundException {
    super.readExternal (input);
  }

/**
 * This is the PersistentObject interface requirement.
 **/
public void writeExternal( PersistentStoreIfc output )
        throws SQLException, DatastoreException {
    // There are no columns of this class's own; all persisted state is the parent link's.
    super.writeExternal( output );

}

/**
 * This is the PersistentObject interface requirement.
 **/
public void readExternal( PersistentRetrieveIfc input )
        throws SQLException, DatastoreException {
    super.readExternal( input );

}

boolean readVersion2454203546147727912L( ObjectInput input, long encodingVersionUID, boolean superCalled)
        throws IOException, ClassNotFoundException {
        // Only the parent state is in the stream after the UID. Skipping it when superCalled is
        // true avoids reading it twice.
        if(!superCalled)    
            super.readExternal( input );

    return( true );
}

  /**
   *  Reads the current version directly; any other version is passed to readOldVersion,
   *  and blobbed objects read that way are flagged for rewrite.
   **/
  protected boolean readVersion (EffectivityConfigurationItem thisObject,
                                 ObjectInput input, long encodingVersionUID,
                                 boolean superCalled, boolean complete)
                throws IOException, ClassNotFoundException {

    if( encodingVersionUID == EXTERNALIZATION_VERSION_UID ) {
        return readVersion2454203546147727912L( input,  encodingVersionUID, complete);
    } else {
        boolean skipBase = readOldVersion( input,  encodingVersionUID, superCalled, complete );

        // An older layout read from a PDS stream is flagged so that it is stored again in the
        // current layout.
        if( input instanceof PDSObjectInput )
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return( skipBase );
    }
  }

  /**
   *  Delegates to the parent class's readVersion.
   **/
  protected boolean super_readVersion_EffectivityConfigurationItem(_EffectivityConfigurationItem thisObject,
                                                ObjectInput input, long encodingVersionUID,
                                                boolean superCalled, boolean complete)
                throws IOException, ClassNotFoundException {
    // Passes an unrecognised UID up to the parent's version dispatch for evolved subclasses.
    return super.readVersion( thisObject, input, encodingVersionUID, superCalled, complete );
  }

  boolean readOldVersion(ObjectInput input, long encodingVersionUID,
                         boolean superCalled, boolean complete)
                throws IOException, ClassNotFoundException {
    // Any UID but the current one is rejected, so older or foreign streams of this link fail with
    // InvalidClassException.
    throw new InvalidClassException( CLASSNAME
                      , "Local class not compatible: stream classdesc externalizationVersionUID="+  encodingVersionUID
                                      +" local class externalizationVersionUID="+ EXTERNALIZATION_VERSION_UID );
  }

}
