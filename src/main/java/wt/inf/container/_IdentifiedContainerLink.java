/*
 * Abstract base for a foreign-key link whose role A ("contents") is a contained, identified object
 * and whose role B ("container") is its container. The typed accessors cast the generic role
 * objects. Java externalization writes a version number before the superclass state. On reading,
 * that number is checked: a match reads the superclass state, and any other value goes to
 * readOldVersion, which here throws InvalidClassException. Datastore reads and writes pass
 * straight to the superclass.
 */
package wt.inf.container;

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

public abstract class _IdentifiedContainerLink extends ForeignKeyLink
              implements Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.inf.container.containerResource";
  /**
   * Uses the concrete IdentifiedContainerLink class, not this abstract base, so the conceptual
   * class name and introspection describe the concrete type.
   */
  static final String CLASSNAME = IdentifiedContainerLink.class.getName();

  public static final String CONTENTS_ROLE = "contents";
  public static final String CONTAINER_ROLE = "container";

  public WTContainedIdentified getContents()
  {
    // Throws a ClassCastException if role A holds an object that is not WTContainedIdentified; the
    // same applies to role B and WTContainer below.
    return (WTContainedIdentified)getRoleAObject();
  }
  public void setContents( WTContainedIdentified contents )
               throws WTPropertyVetoException {
    setRoleAObject( contents );
  }

  public WTContainer getContainer()
  {
    return (WTContainer)getRoleBObject();
  }
  public void setContainer( WTContainer container )
               throws WTPropertyVetoException {
    setRoleBObject( container );
  }
  public String getConceptualClassname() {
    return CLASSNAME;
  }
  public ClassInfo getClassInfo() throws WTIntrospectionException {
    return WTIntrospector.getClassInfo( getConceptualClassname() );
  }
  public String getType() {
    try {
      // Prefers the introspected display name; if introspection fails, it falls back to the part
      // of the class name after the last '.'.
      return getClassInfo().getDisplayName();
    } catch ( WTIntrospectionException wtie ) {
    return WTStringUtilities.tail(getConceptualClassname(),'.');
    }
  }

  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

  public void writeExternal( ObjectOutput output)
                    throws IOException {
    // The version must be written first, because readExternal reads this long before anything
    // else; changing the order breaks reading of stored data.
    output.writeLong(EXTERNALIZATION_VERSION_UID);

    super.writeExternal( output );
  }
  protected void super_writeExternal_IdentifiedContainerLink( ObjectOutput output)
                    throws IOException {

    super.writeExternal( output );
  }

  public void readExternal( ObjectInput input)
      throws IOException, ClassNotFoundException
  {
    long readSerialVersionUID = input.readLong();
    // The cast requires this object to be an IdentifiedContainerLink. The two false flags mean the
    // current internal form is expected and the superclass state is read too.
    readVersion((IdentifiedContainerLink)this, input,
        readSerialVersionUID, false, false);
  }
  protected void super_readExternal_IdentifiedContainerLink( ObjectInput input)
                                    throws IOException, ClassNotFoundException {

    super.readExternal( input );
  }

  public void writeExternal( PersistentStoreIfc output)
                       throws SQLException,
                              DatastoreException
  {
    super.writeExternal( output);
  }
  public void readExternal( PersistentRetrieveIfc input)
                      throws SQLException,
                             DatastoreException
  {
    super.readExternal( input);
  }

  boolean readVersion2454203546147727912L(ObjectInput input,
                                   long classVersionID, boolean skipSuper)
                                   throws IOException, ClassNotFoundException {
    // skipSuper lets a caller read only this class's part when it has already read the superclass
    // state.
    if (!skipSuper)
      super.readExternal(input);
    return true;
  }

  protected boolean readVersion(IdentifiedContainerLink thisObj, ObjectInput input,
                                   long classVersionID, boolean useOldInternalSerialForm, boolean skipSuper)
                                   throws IOException, ClassNotFoundException {
    if (classVersionID == EXTERNALIZATION_VERSION_UID)
      return readVersion2454203546147727912L(input,
                                                classVersionID, skipSuper);
    else {
      boolean result = readOldVersion(input,
                                          classVersionID, useOldInternalSerialForm, skipSuper);
      // For an evolved object read through PDSObjectInput, a rewrite of the stored blob is
      // requested so it is saved again in the current form.
      if (input instanceof PDSObjectInput) {
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return result;
    }
  }
  protected boolean super_readVersion_IdentifiedContainerLink(_IdentifiedContainerLink thisObj, ObjectInput input,
          long classVersionID, boolean useOldInternalSerialForm,
                                      boolean skipSuper)
          throws IOException, ClassNotFoundException {
      return super.readVersion(thisObj, input, classVersionID,
          useOldInternalSerialForm, skipSuper);
  }

  boolean readOldVersion(ObjectInput input,
                               long classVersionID, boolean oldInternalSerialForm, boolean skipSuper)
                               throws IOException, ClassNotFoundException
{
    // The message gives both numbers, the stream's version and this class's
    // EXTERNALIZATION_VERSION_UID, so the mismatch can be seen.
    throw new InvalidClassException(
        CLASSNAME, new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(classVersionID).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
  }
}
