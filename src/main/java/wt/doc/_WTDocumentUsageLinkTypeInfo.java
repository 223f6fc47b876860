/*
 * Gives the usage-link type info the same bare serialization: only a long version tag goes into an
 * object stream, and nothing goes to or comes from the datastore overloads. readExternal passes
 * the read tag to readVersion, which accepts only the current tag through
 * readVersion957977401221134810L and sends any other to readOldVersion, which throws. toString and
 * getClassInfo both go through getConceptualClassname.
 */
package wt.doc;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;

/** A persistable version of WTDocumentUsageLinkTypeInfo.
 *
 */
public abstract class _WTDocumentUsageLinkTypeInfo implements ObjectMappable, java.io.Externalizable
{
	static final long serialVersionUID = 1;

	static final String
		RESOURCE = "wt.doc.docResource",
		CLASSNAME = WTDocumentUsageLinkTypeInfo.class.getName();


	/**
	 * Returns the conceptual class name of this type info.
	 * @return   The conceptual class name.
	 */

	public String toString()
	{
		// Returns the conceptual class name, wt.doc.WTDocumentUsageLinkTypeInfo, rather than any
		// state of this instance.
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


  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

  public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
    // Nothing follows the tag, which matches the single readLong in readExternal; the two must
    // change together or later reads on the stream shift.
    output.writeLong( EXTERNALIZATION_VERSION_UID );

	}

  public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
    long readSerialVersionUID = input.readLong();
    // The cast fails with ClassCastException unless this is a WTDocumentUsageLinkTypeInfo; passing
    // false twice asks for a full read that is not a refresh.
    readVersion((WTDocumentUsageLinkTypeInfo)this, input, readSerialVersionUID, false, false);
  }


  public void writeExternal(wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
	}



  public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
	}



    boolean readVersion957977401221134810L(java.io.ObjectInput input, long readSerialVersionUID, boolean skipSuper) throws java.io.IOException, java.lang.ClassNotFoundException {
        
        return true;
    }
    
    protected boolean readVersion(wt.doc.WTDocumentUsageLinkTypeInfo readInto, java.io.ObjectInput input
                                  , long readSerialVersionUID, boolean skipSuper, 
                                  boolean isRefresh) throws java.io.IOException, java.lang.ClassNotFoundException {

		int versionIndex = 1;

        // An exact match is the only accepted case; the current-version reader consumes no further
        // bytes and reports true.
        if( readSerialVersionUID == EXTERNALIZATION_VERSION_UID ) {
            // readInto is not used; the stream is read into this object.
            return readVersion957977401221134810L(input, readSerialVersionUID, isRefresh);
        }
        else {
            boolean fixup = readOldVersion(input, readSerialVersionUID, skipSuper, 
                                           isRefresh);
            if( input instanceof wt.pds.PDSObjectInput ) {
                // Runs only when readOldVersion returned instead of throwing; for a datastore
                // stream it requests that the evolved blob be stored again in the current format.
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return fixup;
        }
    }

    

  boolean readOldVersion(ObjectInput input , long readSerialVersionUID , boolean skipSuper , boolean isRefresh ) throws IOException, ClassNotFoundException
  {
     // Any tag other than the current one ends here, e.g. a tag of 0 produces an
     // InvalidClassException citing 0 and the local tag.
     throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+readSerialVersionUID+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
     }


}
