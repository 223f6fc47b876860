/*
 * Links a variance master to one WTVariance iteration, where the iteration is the link's role-B
 * object, and adds no stored fields of its own. Blob writing puts the externalization UID ahead of
 * the superclass state, and reading takes that UID back and accepts only the current one. The
 * named-column store and retrieve methods simply defer to ForeignKeyLink.
 */
package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract  class _WTVarianceMasterIteration
extends wt.fc.ForeignKeyLink
implements Externalizable 
 {
  static final long serialVersionUID =  1L;
  final static String RESOURCE = "wt.change2.change2Resource";
  final static String CLASSNAME =  wt.change2.WTVarianceMasterIteration.class.getName();

  public  final static String MASTER_ROLE = "master";
  public  final static String ITERATION_ROLE = "iteration";
  public WTVariance getIteration (  ) { 
    // The cast assumes role B holds a WTVariance; a role-B object of another type makes it throw
    // ClassCastException.
    return (WTVariance)getRoleBObject ( ) ;
  }

   /**
    * Protected, so only this package and subclasses can assign the iteration through this setter.
    */
   protected  void setIteration (   WTVariance roleBObject  )
       throws wt.util.WTPropertyVetoException {  setRoleBObject ( roleBObject ) ;}

  public String getConceptualClassname (  ) {return CLASSNAME;}

  public wt.introspection.ClassInfo getClassInfo (  ) throws wt.introspection.WTIntrospectionException {
      return wt.introspection.WTIntrospector.getClassInfo ( getConceptualClassname (  ) ) ;
  }

  public String getType (  ) {
      try	{
         return getClassInfo (  ) .getDisplayName (  ) ;
      }	catch ( wt.introspection.WTIntrospectionException e )
      {
      return wt.util.WTStringUtilities.tail (  getConceptualClassname (  )  ,  '.' ) ;
      }
  }


  /**
   * Written first by writeExternal and compared in readVersion; it is the only UID this class
   * reads.
   */
  public  final static long EXTERNALIZATION_VERSION_UID =     2454203546147727912L;


  public void writeExternal ( ObjectOutput output ) throws IOException
  {
    // Must precede the superclass state, because readExternal reads the long before anything else.
    output.writeLong ( EXTERNALIZATION_VERSION_UID );

    super.writeExternal ( output );
  }

/** Calls the superclass writeExternal directly. **/
protected void super_writeExternal_WTVarianceMasterIteration (   ObjectOutput output ) throws IOException
  {
    super.writeExternal ( output);
  }


  public void readExternal ( ObjectInput input ) throws IOException, ClassNotFoundException
  {
    long version = input.readLong();

    // Both flags are false, so the reader below also reads the ForeignKeyLink state.
    readVersion (  (wt.change2.WTVarianceMasterIteration)this, input, version, false, false );
  }

/** Calls the superclass readExternal directly. **/
protected void super_readExternal_WTVarianceMasterIteration (   ObjectInput input ) throws IOException,
ClassNotFoundException 
  {
    super.readExternal ( input);
  }


  public void writeExternal ( PersistentStoreIfc output) throws SQLException, DatastoreException
  {
    super.writeExternal(output);
  }

  public void readExternal ( PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException 
  {
      super.readExternal ( retrieve );
  }


  /**
   * With no fields of its own, it consumes nothing beyond the optional superclass read and always
   * returns true.
   */
  boolean readVersion2454203546147727912L ( ObjectInput input, long version, boolean inheriting )throws  IOException, ClassNotFoundException
  {
    if  (!inheriting )
      super.readExternal ( input );

    return true;
  }


  protected boolean readVersion ( WTVarianceMasterIteration thisObj, ObjectInput input, long version, boolean inheriting, boolean superCall ) throws IOException, ClassNotFoundException
  {
    boolean complete = true;
    // Any UID other than the current one falls through to readOldVersion.
    if (version == EXTERNALIZATION_VERSION_UID) 
    return readVersion2454203546147727912L (  input, version, superCall );
    /*Unknown version UID: handled by readOldVersion*/
    complete = readOldVersion (  input, version, inheriting, superCall );
    // Reached only if readOldVersion returns; a PDSObjectInput stream then triggers a rewrite
    // request through EvolvableHelper.
    if (input instanceof wt.pds.PDSObjectInput)
    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject (  );
    return complete;
  }


  /** Calls the superclass readVersion directly. **/
  protected boolean super_readVersion_WTVarianceMasterIteration (  _WTVarianceMasterIteration thisObj, ObjectInput input, long version, boolean inheriting, boolean superCall ) throws IOException, ClassNotFoundException
  { 
    return super.readVersion (  (wt.fc.ForeignKeyLink)thisObj, input, version, inheriting, superCall );
   } 


  /**
    * .. called in readVersion when the passed EXTERNALIZATION_VERSION_UID is not matched in the current class
    * @param input the data stream where all data is read from
    * @param version the EXTERNALIZATION_VERSION_UID contained in the stream
    */
  boolean readOldVersion ( ObjectInput input, long version, boolean inheriting, boolean superCall ) throws IOException, ClassNotFoundException
  {
    // Ends the read with both UIDs in the message, so a blob written under any other UID fails
    // here.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: " +
                     "stream classdesc externalizationVersionUID=" + version +
                     " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }

}
