package wt.change2;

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

/**
 * Link class with a "master" role and an "iteration" role. The iteration is stored as role B. It
 * adds no fields of its own, so its stream holds only the version and the superclass state.
 */
public abstract class _WTChangeActivity2MasterIteration extends ForeignKeyLink
implements Externalizable
{
  static final long serialVersionUID=1;
  static final String RESOURCE="wt.change2.change2Resource";
  static final String CLASSNAME=WTChangeActivity2MasterIteration.class.getName();

  public static final String MASTER_ROLE="master";
  public static final String ITERATION_ROLE="iteration";

  /**
   * Gets the value of the 'iteration' role.
   * @return The role object for the specified role.
   **/
  public WTChangeActivity2 getIteration() {
    // The cast throws ClassCastException if role B holds anything other than a WTChangeActivity2.
    return (WTChangeActivity2)getRoleBObject();
  }

  /**
   * Sets the value of the 'iteration' role.
   * @param iteration The role object for the specified role.
   **/
  protected void setIteration(WTChangeActivity2 iteration)
  throws WTPropertyVetoException {
    // Protected, so only subclasses or classes in this package can change the iteration side of
    // the link.
    setRoleBObject(iteration);
  }

  /**
   * @return The fully qualified class name.
   **/
  public String getConceptualClassname() {
    return CLASSNAME;
  }

  /**
   * @return The introspection info of this class.
   * @throws WTIntrospectionException if the class info cannot be looked up.
   **/
  public ClassInfo getClassInfo()
  throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  /**
   * @return The display name of the type.
   **/
  public String getType() {
    String returnType;
    try {
      returnType=getClassInfo().getDisplayName();
    } catch (WTIntrospectionException t) {
      // This fallback returns the simple class name, for example
      // "WTChangeActivity2MasterIteration" when introspection fails.
      returnType=WTStringUtilities.tail(getConceptualClassname(),'.');
    }
    return (returnType);
  }

  /***************************************************************************
   * Externalization Methods 
   ***************************************************************************/

  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public void writeExternal(ObjectOutput output)
      throws IOException {
    // The version is written before the superclass state because readExternal reads the long first
    // and then dispatches on it.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  /**
   * Lets subclasses write the superclass state without this class's version header.
   */
  protected void super_writeExternal_WTChangeActivity2MasterIteration(ObjectOutput output)
      throws IOException {
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input)
      throws IOException,
        ClassNotFoundException {
        long version = input.readLong();
        // The stream position is just past the version, so the reader starts at the superclass
        // state.
        readVersion( (WTChangeActivity2MasterIteration)this, input, version, false, false );
  }

  protected void super_readExternal_WTChangeActivity2MasterIteration(ObjectInput input)
      throws IOException,
        ClassNotFoundException {
    super.readExternal(input);
  }

  /**
   * Writes the external ('blobbed') representation of this persistent object
   * to the specified sink.
   * @param output The interface used to effect the write operation.
   * @throws SQLException database-specific exceptions encountered during the operation.
   * @throws DatastoreException exceptions related to physical access to the datastore.
   **/
  public void writeExternal(PersistentStoreIfc output)
  throws SQLException,
         DatastoreException {
    super.writeExternal(output);
  }

  /**
   * Overwrites the state of this object with serialized data read from
   * the specified source.
   * @param input The interface used to effect the read operation.
   * @throws SQLException database-specific exceptions encountered during the operation.
   * @throws DatastoreException exceptions related to physical access to the datastore.
   **/
  public void readExternal(PersistentRetrieveIfc input)
  throws SQLException,
         DatastoreException {
    super.readExternal(input);
  }

  /**
   * This class has no fields to restore. The superclass state is read only when the caller has not
   * read it already.
   */
  boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean superCalled) throws IOException, ClassNotFoundException
  {
    if( !superCalled )
    {
      super.readExternal( input );
    }

    return true;
  }


  protected boolean readVersion( WTChangeActivity2MasterIteration thisObj, ObjectInput input, long version, boolean skipSuper, boolean skipSuperCurrent )
        throws IOException, ClassNotFoundException
    {
        int methodCount = 1;

        // Only the current version is read directly. Anything else reaches readOldVersion, which
        // always throws here.
        if( version == EXTERNALIZATION_VERSION_UID )
        {
          return( readVersion2454203546147727912L( input, version, skipSuperCurrent ));
        }
        else
        {
          boolean superRead = readOldVersion( input, version, skipSuper, skipSuperCurrent);

          if( input instanceof PDSObjectInput )
          {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
          }

          return superRead;
        }
    }

  protected boolean super_readVersion_WTChangeActivity2MasterIteration( _WTChangeActivity2MasterIteration thisObj, ObjectInput input, long version, boolean skipSuper, boolean skipSuperCurrent )
        throws IOException, ClassNotFoundException
    {
        return super.readVersion( thisObj, input, version, skipSuper, skipSuperCurrent );
    }

  /**
   * Any version that does not match is rejected with InvalidClassException, and the message names
   * both values.
   */
  boolean readOldVersion( java.io.ObjectInput in, long inputVersion, boolean superDone, boolean done )
        throws IOException, ClassNotFoundException
    {
     throw new InvalidClassException( CLASSNAME, "Local class not compatible:" +
                                    " stream classdesc externalizationVersionUID=" + inputVersion +
                                    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	 }
  }
