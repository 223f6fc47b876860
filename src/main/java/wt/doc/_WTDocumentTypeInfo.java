/*
 * Serializes a type-info object that has no fields of its own. writeExternal emits only a long
 * version tag, and readExternal reads that tag back and passes it to readVersion. A matching tag
 * leads to readVersion957977401221134810L, which reads nothing more and returns true. Any other
 * tag goes to readOldVersion, which throws InvalidClassException. The datastore store and retrieve
 * overloads write and read nothing.
 */
package wt.doc;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;

/** A persistable version of WTDocumentTypeInfo.
 *
 */
public abstract class _WTDocumentTypeInfo implements ObjectMappable, java.io.Externalizable
{
	static final long serialVersionUID = 1;

	static final String
		RESOURCE = "wt.doc.docResource",
		CLASSNAME = WTDocumentTypeInfo.class.getName();


	/**
	 * Returns the conceptual class name of this type info.
	 * @return   The conceptual class name.
	 */

	public String toString()
	{
		// Yields the conceptual class name, here wt.doc.WTDocumentTypeInfo, rather than any
		// per-instance text.
		return getConceptualClassname();
	}

	
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

    
	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		// Resolved through getConceptualClassname by dynamic dispatch, so an override of that name
		// also changes the ClassInfo looked up here.
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}


  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

  public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
    // The tag is the only value written, and readExternal reads exactly one long, so any field
    // added here must be read back in the same order.
    output.writeLong( EXTERNALIZATION_VERSION_UID );

	}

  public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
    long readSerialVersionUID = input.readLong();
    // The cast fails with ClassCastException for any instance that is not a WTDocumentTypeInfo;
    // both false flags request a full, non-refresh read.
    readVersion((WTDocumentTypeInfo)this, input, readSerialVersionUID, false, false);
  }


  public void writeExternal(wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
	}



  public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
	}



    boolean readVersion957977401221134810L(java.io.ObjectInput input, long readSerialVersionUID, boolean skipSuper) throws java.io.IOException, java.lang.ClassNotFoundException {
        
        return true;
    }
    
    protected boolean readVersion(wt.doc.WTDocumentTypeInfo readInto, java.io.ObjectInput input
                                  , long readSerialVersionUID, boolean skipSuper, 
                                  boolean isRefresh) throws java.io.IOException, java.lang.ClassNotFoundException {

		int versionIndex = 1;

        if( readSerialVersionUID == EXTERNALIZATION_VERSION_UID ) {
            // readInto is not used; the stream is read into this object.
            return readVersion957977401221134810L(input, readSerialVersionUID, isRefresh);
        }
        else {
            boolean fixup = readOldVersion(input, readSerialVersionUID, skipSuper, 
                                           isRefresh);
            if( input instanceof wt.pds.PDSObjectInput ) {
                // Reached only if readOldVersion returns normally; for a datastore stream it asks
                // the helper to rewrite the stored blob in the current format.
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return fixup;
        }
    }

    

  boolean readOldVersion(ObjectInput input , long readSerialVersionUID , boolean skipSuper , boolean isRefresh ) throws IOException, ClassNotFoundException
  {
     // Rejects every tag but the current one; a stream tagged 1, for example, fails with a message
     // naming both tag values.
     throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+readSerialVersionUID+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
     }


}
