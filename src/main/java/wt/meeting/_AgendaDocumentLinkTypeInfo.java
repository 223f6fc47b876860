/*
 * Supplies the externalization and introspection behavior for AgendaDocumentLinkTypeInfo, a type
 * with no fields. The stream form is a single version long. readExternal reads that long and hands
 * it to readVersion. The current value goes to an empty reader that returns true; any other value
 * goes to readOldVersion, and that method throws InvalidClassException. The datastore store and
 * retrieve methods do nothing, so the class has no persisted columns of its own.
 */
package wt.meeting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _AgendaDocumentLinkTypeInfo implements ObjectMappable, Externalizable 
{
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.meeting.meetingResource";
  static final String CLASSNAME = AgendaDocumentLinkTypeInfo.class.getName();
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  
  
  public String toString()
  {
    return getConceptualClassname();
  }

  public String getConceptualClassname()
  {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo() throws WTIntrospectionException
  {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  
  /**
   * Nothing else is written, so readExternal must read exactly this one long and no more.
   */
  public void writeExternal(ObjectOutput output)  throws IOException { 
    output.writeLong(EXTERNALIZATION_VERSION_UID);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException { 
    long version = input.readLong();
    // The cast requires this object to be an AgendaDocumentLinkTypeInfo or a subclass of it,
    // otherwise ClassCastException is thrown.
    readVersion((AgendaDocumentLinkTypeInfo)this, input, version, false, false);
  }

  /**
   * Both datastore methods are empty because there are no fields to map.
   */
  public void writeExternal(PersistentStoreIfc store)  throws SQLException, DatastoreException { 
  }

  public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException { 
  }
           

  boolean readVersion957977401221134810L(ObjectInput input, long version, boolean superHasRead) 
    throws IOException, ClassNotFoundException {
      return true;
  }

  protected boolean readVersion(AgendaDocumentLinkTypeInfo instance, ObjectInput input, long version, boolean superHasRead, boolean superDelegated)
      throws IOException, ClassNotFoundException {
    boolean okToReadFields = false;
    // Only an exact match with the local constant takes the normal path; every other value is
    // handled as an old version.
    if (version == EXTERNALIZATION_VERSION_UID) {
      okToReadFields = readVersion957977401221134810L(input, version, superDelegated);
    } else {
      okToReadFields = readOldVersion(input, version, superHasRead, superDelegated);
            // This is reached only when readOldVersion returns instead of throwing. It then asks
            // for objects read through a PDSObjectInput to be rewritten.
            if (input instanceof PDSObjectInput) {
              EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
    }
    return okToReadFields;
  } // end readVersion

  boolean readOldVersion(ObjectInput input, long version, boolean superHasRead, boolean superDelegated)
     throws IOException, ClassNotFoundException {
    // The message puts both numbers side by side; a stream carrying 7 reports 7 against
    // 957977401221134810.
    throw new InvalidClassException(CLASSNAME, 
       "Local class not compatible: stream classdesc externalizationVersionUID="
      	      +version+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
  }

}
