/*
 * Copies EPM reference links from an old document to a new one and supports versioned
 * externalization. Copying delegates to the inherited copyGenericLinks with the role name
 * "referencedBy". Serialization writes a version long followed by the superclass state, and
 * reading dispatches on that long. The current version reads the superclass state. Any other
 * version goes through an older-format path and, for blobbed input, asks for the stored object to
 * be rewritten.
 */
package wt.epm.structure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;

public class CopyEPMReferenceLinkDelegate extends CopyEPMObject implements wt.enterprise.CopyBinaryLinkDelegate, Externalizable {
    private static final String RESOURCE = "wt.epm.structure.structureResource";
    private static final String CLASSNAME = CopyEPMReferenceLinkDelegate.class.getName();

    static final long serialVersionUID = 1L;

    /**
     * Written first by writeExternal and compared first on read. A stream with any other leading
     * long takes the older-format path.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -8756367965733121369L;
    protected static final long OLD_FORMAT_VERSION_UID = 3769141620236297782L;

     //writes the version, then the superclass state
    public void writeExternal( ObjectOutput output ) throws IOException {
        output.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal(output);
    }


    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version= input.readLong();
        // Starts a top-level read, so neither skipSuper nor calledDuringVersionRead is set.
        readVersion(this, input, version,false,false);
    }

     //method common to reading externalized and blobbed versions
    protected boolean readVersion(CopyEPMReferenceLinkDelegate copyEPMReferenceLinkDelegate, ObjectInput input, long version, boolean skipSuper, boolean calledDuringVersionRead) throws IOException, ClassNotFoundException{

                 if(version == EXTERNALIZATION_VERSION_UID){
                                // calledDuringVersionRead is passed as skipSuper. A nested read
                                // therefore skips the superclass state, which the outer read
                                // already consumed.
                                return readVersion_8756367965733121369L(input, version,calledDuringVersionRead);
                 }

                 boolean result = readOldVersion(input, version, skipSuper, calledDuringVersionRead);
                if(input instanceof PDSObjectInput){
                         // When reading from persistent blob storage, asks that the object be
                         // rewritten in the current format.
                         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
                }

                return result;
    }
        //older formats are read through the superclass, followed by a nested version read of this class
        private boolean readOldVersion(ObjectInput input,long version,boolean skipSuper,boolean calledDuringVersionRead) throws IOException, ClassNotFoundException{
                        	boolean canHandleVersion=true;
                         // The old-format version needs nothing read and returns true. Any other
                         // version is rejected with InvalidClassException if it arrived in a
                         // nested read; otherwise it is handed to the superclass reader.
                         if(version!=OLD_FORMAT_VERSION_UID){
                                 if(calledDuringVersionRead){
                              	java.io.InvalidClassException iee=new java.io.InvalidClassException(CLASSNAME,
		"Local class not compatible: stream classdesc externalizationVersionUID="+
		version+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
                                 throw iee;
                                 }
	     	canHandleVersion= super.readVersion(this, input, version,false,false);
                    		if(canHandleVersion && !skipSuper){
        // Unless the version read by the superclass is 957977401221134810L, the next long is this
        // class's own version and is read as a nested read.
        if (version !=957977401221134810L )
           readVersion(this, input, input.readLong(),false,true);
        }
                         }
 return canHandleVersion;
}

    public wt.fc.BinaryLink copyRelationship(wt.fc.WTObject oldObj, wt.fc.WTObject newObj, wt.fc.BinaryLink oldLink, java.lang.String oldLinkRole) throws wt.util.WTException {
        // Performs the same copy with no context object.
        return copyRelationship(oldObj, newObj, null, oldLink, oldLinkRole);
    }

    public wt.fc.BinaryLink copyRelationship(wt.fc.WTObject oldObj, wt.fc.WTObject newObj, wt.fc.WTObject contextObj, wt.fc.BinaryLink oldLink, java.lang.String oldLinkRole) throws wt.util.WTException {
        try {
            // Both documents must be EPMDocument instances. A property veto is rethrown as
            // WTException.
            return (EPMReferenceLink) copyGenericLinks( (wt.epm.EPMDocument) oldObj, (wt.epm.EPMDocument) newObj, contextObj, oldLink, oldLinkRole, "referencedBy");
        } catch (wt.util.WTPropertyVetoException wtpve) {
            throw new wt.util.WTException(wtpve);
        }
    }
    //reads the current version; the superclass state is read unless this is a nested version read
       private boolean readVersion_8756367965733121369L(ObjectInput input,long version,boolean skipSuper) throws IOException, ClassNotFoundException{
                        	boolean canHandleVersion=true;       
                  		if(!skipSuper)
                		     super.readExternal(input);       
 return canHandleVersion;
}
}
