/*
 * Carries the name of an identification object and validates it. A name must be non-blank and must
 * fit the stored-length limit, which is looked up lazily through introspection and kept in a
 * static shared by all instances. The stream form is a version UID, the IdentificationObject
 * state, and then the name; readVersion accepts only the current UID.
 */
package wt.eff;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.IdentificationObject;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;

/**
 * @see EffConfigurationItemIdentificationObject
 */
public abstract class  _EffConfigurationItemIdentificationObject extends IdentificationObject implements java.io.Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.eff.effResource";
  static final String CLASSNAME = EffConfigurationItemIdentificationObject.class.getName();

  /**
   * Property name under which the introspected UpperLimit is looked up.
   */
  public static final String NAME = "name";
  /**
   * -1 marks that the limit has not been looked up yet; any value below 1 triggers a lookup.
   */
  static int NAME_UPPER_LIMIT = -1;


  /**
   * Name of the item 
   **/
  String name;

  /**
   * May be null on an object whose name was never set, because only the setter validates.
   */
  public String getName()           { return name; }

  /**
   * @param  name
   **/
  public void setName( String name ) throws wt.util.WTPropertyVetoException
  {
    // Validation precedes the assignment, so an invalid name leaves the old one in place.
    nameValidate( name );

    this.name = name;
  }

  void nameValidate( String name ) throws wt.util.WTPropertyVetoException
  {
    // Null or whitespace-only names are refused; for example "   " trims to length 0 and is vetoed
    // with NULL_VALUE.
    if (   ( name )  == null ||
           (  ( name ) .trim() . length()  == 0  ) 
       )
        throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                                                  fcResource.NULL_VALUE,
                                                  new Object [] {  new wt.introspection.PropertyDisplayName( CLASSNAME, "name")  }  ,
                                                  new java.beans.PropertyChangeEvent(this, "name", this.name,  ( name ) ) );

                      // the upper limit is looked up once and falls back to 80
                      if (NAME_UPPER_LIMIT < 1)
                      {
                        // If the lookup yields a value below 1, it is repeated on the next
                        // validation.
                        try
                        {
                     // Reads the UpperLimit value from the name property's introspected descriptor
                     // and unboxes it to an int.
                     NAME_UPPER_LIMIT = (Integer)wt.introspection.WTIntrospector.getClassInfo( CLASSNAME ).getPropertyDescriptor("name").getValue("UpperLimit");
                        }
                        catch (wt.introspection.WTIntrospectionException wtie)
                        {
                          NAME_UPPER_LIMIT = 80;
                        }
                      }
                      // Null is already rejected above, so this only checks the stored length
                      // against the limit. The message shows the smaller of the limit and the
                      // database maximum divided by the bytes per character; when that quotient
                      // exceeds 80, a limit of 80 is what gets reported.
                      if (   ( name )  != null && ! wt.fc.PersistenceHelper.checkStoredLength(  (   ( name )  ) .toString(), NAME_UPPER_LIMIT, true))
                        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
                                                                  introspectionResource.UPPER_LIMIT,
                                                                  new Object [] {  new wt.introspection.PropertyDisplayName( CLASSNAME, "name")  ,
                                                                                   String.valueOf(Math.min(NAME_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))  }  ,
                                                                  new java.beans.PropertyChangeEvent(this, "name", this.name,  ( name ) ) );
                    }

  
  /**
   * @return String containing the conceptual classname
   **/
  public String getConceptualClassname() { return CLASSNAME; }

  /**
   * @return a wt.introspection.ClassInfo instance
   **/
  public ClassInfo getClassInfo() throws WTIntrospectionException { return WTIntrospector.getClassInfo( getConceptualClassname() ); }

  /**
   * _EffConfigurationItemIdentificationObject Externalizable Implementation
   **/

  public static final long EXTERNALIZATION_VERSION_UID = 2438185513296908203L;

  /**
   * Writes the version UID, the superclass state and then the name.
   **/
  public void writeExternal( ObjectOutput output ) throws IOException 
  {
    // The order is UID, superclass state, then name, and readVersion2438185513296908203L must
    // consume it in the same order.
    output.writeLong( EXTERNALIZATION_VERSION_UID );

    super.writeExternal(output);
    output.writeObject( name );
  }

  /**
   * Lets subclasses call the superclass writer without the UID or the name.
   */
  protected void super_writeExternal_EffConfigurationItemIdentificationObject(ObjectOutput output ) throws IOException 
  {
    super.writeExternal(output);
  }

  /**
   *  @see writeExternal( java.io.ObjectOutput )
   **/
  public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException 
  {
    // The version is read first to choose the reader.
    long version = input.readLong();

    // Passes false for both skip flags, so IdentificationObject's state is always read before the
    // name.
    readVersion( (  (EffConfigurationItemIdentificationObject) ( this )  ),
                  input,
                  version,
                 false,false);
  }

  /**
   * Gives subclasses direct access to IdentificationObject's reader.
   */
  protected void super_readExternal_EffConfigurationItemIdentificationObject(ObjectInput input ) throws IOException , ClassNotFoundException
  {
    super.readExternal(input);
  }

  boolean readVersion2438185513296908203L( ObjectInput input, long version,
                                              boolean skipSuper) throws IOException,
                                                                        ClassNotFoundException

  {

    // When skipSuper is true the superclass state is not read, so the next object read must be the
    // name.
    if ( !skipSuper)
    {
      super.readExternal(input);
    }

    // The name is read without validation, so a deserialized object may hold any string, including
    // null.
    name = (  (String)  ( input.readObject() )  );

    return true;

  }

  protected boolean readVersion( EffConfigurationItemIdentificationObject _this , 
                                    ObjectInput input, 
                                    long version, 
                                    boolean skipImmediateSuper,
                                    boolean skipAllSuper ) throws IOException, 
                                                                  ClassNotFoundException
  {
    boolean run = true;
    if( version == EXTERNALIZATION_VERSION_UID )
    {
      // An exact match with the current UID reads superclass state and then the name.
      return readVersion2438185513296908203L( input, version, skipAllSuper) ;
    }
     else if(  (version == EXTERNALIZATION_VERSION_UID)  )
    {
      return readVersion2438185513296908203L( input, version, skipAllSuper) ;
    }
    else
    {
      // readOldVersion always throws here, so a foreign UID ends deserialization.
      run = readOldVersion( input, version, skipImmediateSuper, skipAllSuper) ;
      if (input instanceof wt.pds.PDSObjectInput)
      {
        // Requests a rewrite of an evolved datastore blob; this runs only if an override of
        // readOldVersion returns normally.
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }

      return run;
    }
  }

  protected boolean super_readVersion_EffConfigurationItemIdentificationObject(_EffConfigurationItemIdentificationObject _this ,
                                    ObjectInput input, 
                                    long version, 
                                    boolean skipImmediateSuper,
                                    boolean skipAllSuper ) throws IOException, 
                                                                  ClassNotFoundException
  {
    // Exposes IdentificationObject's readVersion to subclasses.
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
     // The exception names both the stream's UID and the local UID.
     throw new InvalidClassException( CLASSNAME,
         "Local class not compatible: stream classdesc externalizationVersionUID="
         + version + " local class externalizationVersionUID=" +
         EXTERNALIZATION_VERSION_UID );

   }

}
