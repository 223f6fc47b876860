/*
 * Links a configuration item, held as the ForeignKeyLink's role A object, to a product instance
 * held as role B. The class has no fields of its own, so the stream form is a version UID followed
 * by ForeignKeyLink's state, and both datastore methods only delegate to the superclass. The
 * super_* methods let subclasses reach the superclass implementations directly. readExternal reads
 * the UID and lets readVersion accept only the current one.
 */
package wt.eff;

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
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * @see ConfigItemInstance
 */
public abstract class  _ConfigItemInstance extends ForeignKeyLink implements java.io.Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.eff.effResource";
  static final String CLASSNAME = ConfigItemInstance.class.getName();

  /**
   * Role names matching the role A (configItem) and role B (instance) accessors.
   */
  public static final String CONFIG_ITEM_ROLE = "configItem";
  public static final String INSTANCE_ROLE = "instance";

  /**
   * Casts whatever role A holds, so a role A object that is not an EffConfigurationItem raises
   * ClassCastException.
   */
  public EffConfigurationItem getConfigItem()           { return ( EffConfigurationItem )  ( getRoleAObject() ); }

  /**
   * @param  configItem
   **/
  public void setConfigItem( EffConfigurationItem configItem ) throws wt.util.WTPropertyVetoException  { setRoleAObject( configItem ); }

  /**
   * Role B is cast to ProductInstance in the same way.
   */
  public ProductInstance getInstance()           { return ( ProductInstance )  ( getRoleBObject() ); }

  /**
   * @param  instance
   **/
  public void setInstance( ProductInstance instance ) throws wt.util.WTPropertyVetoException  { setRoleBObject( instance ); }
  
  
  
  
  /**
   * @return String containing the conceptual classname
   **/
  public String getConceptualClassname() { return CLASSNAME; }

  /**
   * @return a wt.introspection.ClassInfo instance
   **/
  public ClassInfo getClassInfo() throws WTIntrospectionException { return WTIntrospector.getClassInfo( getConceptualClassname() ); }

  /**
   * Returns the type identifier of this object.
   */
  public String getType()
  {
    try
    {
       // Uses the introspected display name when the class is registered.
       return getClassInfo().getDisplayName();
    }
    catch( WTIntrospectionException wie )
    {
      // On introspection failure, returns the simple class name, e.g. "ConfigItemInstance".
      return wt.util.WTStringUtilities.tail( getConceptualClassname(), '.' );
    }
  }

  /**
   * _ConfigItemInstance Externalizable Implementation
   **/

  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

  /**
   * Writes the version UID followed by the superclass state.
   **/
  public void writeExternal( ObjectOutput output ) throws IOException 
  {
    // The UID precedes the superclass state so the reader can check it first.
    output.writeLong( EXTERNALIZATION_VERSION_UID );

    super.writeExternal(output);
  }
  /**
   * Lets a subclass call ForeignKeyLink's writer directly, without the UID written above.
   */
  protected void super_writeExternal_ConfigItemInstance(ObjectOutput output ) throws IOException 
  {
    super.writeExternal(output);
  }
  
 
  /**
   *  @see writeExternal( java.io.ObjectOutput )
   **/
  public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException 
  {
    long version = input.readLong();

    // Passes false for both skip flags, so the superclass state is always read during normal
    // deserialization.
    readVersion( (  (ConfigItemInstance) ( this )  ),
                  input,
                  version,
                 false,false);
  }
  /**
   * Gives subclasses direct access to ForeignKeyLink's reader.
   */
  protected void super_readExternal_ConfigItemInstance(ObjectInput input ) throws IOException , ClassNotFoundException
  {
    super.readExternal(input);
  }

  /**
   * @see writeExternal( java.io.ObjectOutput )
   **/
  public void writeExternal( PersistentStoreIfc store ) throws SQLException, DatastoreException
  {

    // Nothing of its own to store; the link columns come from the superclass.
    super.writeExternal(store);

  }

  /**
   * @see writeExternal( PersistentStoreIfc )
   **/
  public void readExternal( PersistentRetrieveIfc retrieve ) throws SQLException, DatastoreException
  {

    super.readExternal(retrieve);
  }

  /**
   * Reads nothing itself; with skipSuper true the stream is left untouched after the UID and the
   * method returns true.
   */
  boolean readVersion2454203546147727912L( ObjectInput input, long version,
                                              boolean skipSuper) throws IOException,
                                                                        ClassNotFoundException

  {

    if ( !skipSuper)
    {
      super.readExternal(input);
    }

    return true;

  }

  protected boolean readVersion( ConfigItemInstance _this , 
                                    ObjectInput input, 
                                    long version, 
                                    boolean skipImmediateSuper,
                                    boolean skipAllSuper ) throws IOException, 
                                                                  ClassNotFoundException
  {
    boolean run = true;
    // Only the current UID is accepted; any other value goes to readOldVersion.
    if( version == EXTERNALIZATION_VERSION_UID )
    {
      return readVersion2454203546147727912L( input, version, skipAllSuper) ;
    }
    else
    {
      run = readOldVersion( input, version, skipImmediateSuper, skipAllSuper) ;
      if (input instanceof wt.pds.PDSObjectInput)
      {
        // Asks for an evolved datastore blob to be rewritten; as written, readOldVersion throws
        // first.
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }

      return run;
    }
  }
  protected boolean super_readVersion_ConfigItemInstance(_ConfigItemInstance _this ,
                                    ObjectInput input, 
                                    long version, 
                                    boolean skipImmediateSuper,
                                    boolean skipAllSuper ) throws IOException, 
                                                                  ClassNotFoundException
  {
    // Exposes ForeignKeyLink's readVersion to subclasses.
    return super.readVersion( (_this), input,version,skipImmediateSuper,skipAllSuper) ;
  }

  /*
   * Streams of any other version are rejected with an InvalidClassException.
   */
  boolean readOldVersion( ObjectInput input, long version, 
                            boolean skipImmediateSuper, 
                            boolean skipAllSuper ) throws IOException, 
                                                            ClassNotFoundException
   {
     // Rejects any other UID and reports both the stream's value and the local one.
     throw new InvalidClassException( CLASSNAME,
         "Local class not compatible: stream classdesc externalizationVersionUID="
         + version + " local class externalizationVersionUID=" +
         EXTERNALIZATION_VERSION_UID );

   }
}
