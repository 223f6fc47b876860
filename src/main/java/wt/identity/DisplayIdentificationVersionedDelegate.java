package wt.identity;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;

/**
 * Display identification delegate for versioned objects, holding the concept
 * identity and the version identity.
 **/
public abstract class DisplayIdentificationVersionedDelegate extends DisplayIdentificationIteratedDelegate implements Externalizable {
    
    private final static String RESOURCE = "wt.identity.identityResource";
    private final static String CLASSNAME =
        DisplayIdentificationVersionedDelegate.class.getName();

    /*
    ** externalizationVersionUID SHOULD CHANGE whenever any fields (declared or inherited) 
    ** are added or removed, and whenever any non-volatile non-transient field type changes. 
    ** If class evolution comprises only non-volatile non-transient field name changes, then 
    ** it's OK for externalizationVersionUID NOT to change. If changing
    ** externalizationVersionUID, assign the old one to OLD_FORMAT_VERSION_UID.
    */
    static final long serialVersionUID = 1;
    /**
     * Matched against the leading long of the stream. The direct subclass compares the superclass
     * format it read against this value to decide whether a further tag follows.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 7893971373099948652L;
    /**
     * A stream in this format holds only conceptIdentity and versionIdentity, with no superclass
     * block.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -7050834438551428163L;
    
    // member data fields of version 0 (OLD_FORMAT_VERSION_UID)
    private DisplayIdentity conceptIdentity; // display identity of the master
    private DisplayIdentity versionIdentity; // version identity of the version series
    
    public void writeExternal(ObjectOutput out) throws IOException {
       
        // The layout is this UID, the superclass block, conceptIdentity, versionIdentity.
        // readVersion7893971373099948652L reads in the same order, so changing one side alone
        // breaks existing streams.
        out.writeLong(EXTERNALIZATION_VERSION_UID);
        // get superclass to write it's version
        super.writeExternal(out);
        
        // declared & inherited non-transient non-static fields
        out.writeObject(conceptIdentity);
        out.writeObject(versionIdentity);
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
           
        long version = in.readLong();
        readVersion(this, in, version, false, false);
        
    }
    
    /** Reads the serialized format identified by extVersionUID. Formats other than
    * the current one are read as old formats, and blobbed objects read from the
    * database are then flagged for rewriting.
    */
    protected boolean readVersion(DisplayIdentificationVersionedDelegate obj,
                                  ObjectInput in,
                                  long extVersionUID,
                                  boolean calledFromOldFormatVersion,
                                  boolean theLocalVersion)
        throws IOException, ClassNotFoundException {
          
        boolean res = true;
        
        if (extVersionUID == EXTERNALIZATION_VERSION_UID) { // calling version's UID
          res = readVersion7893971373099948652L(in, extVersionUID, theLocalVersion);
        }
        else {
          res = readOldVersion(in, extVersionUID, calledFromOldFormatVersion, theLocalVersion);
          
          // Only streams read through PDSObjectInput flag the object for rewriting in the current
          // format.
          if (in instanceof PDSObjectInput)
             EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        
        return res;
    }
    
    private boolean readOldVersion(ObjectInput in,
                                   long extVersionUID,
                                   boolean calledFromOldFormatVersion,
                                   boolean theLocalVersion)
        throws IOException, ClassNotFoundException {
      
      boolean res = true;
      
      // if old version, read it in
      if (extVersionUID == OLD_FORMAT_VERSION_UID) { // reading version OLD_FORMAT_VERSION_UID
      
        // declared & inherited non-transient non-static fields
        conceptIdentity = (DisplayIdentity)in.readObject();
        // Only the two identities are read. The superclass fields are not touched for this format.
        versionIdentity = (DisplayIdentity)in.readObject();
      }
      else {
        // A true theLocalVersion means the superclass block was already read. A long here that is
        // not this class's format cannot be handled.
        if (theLocalVersion) {
          throw new InvalidClassException(CLASSNAME,
              "Local class not compatible: stream classdesc externalizationVersionUID=" + extVersionUID
              + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
      
        res = super.readVersion(this, in, extVersionUID, false, false);
        
        // Except after superclass format -3370265087780915202L, a second long follows for this
        // class's own block. It is read with theLocalVersion true so the superclass block is not
        // read twice.
        if (res && !calledFromOldFormatVersion && extVersionUID != -3370265087780915202L) {
          long lastEv = in.readLong();
          readVersion(this, in, lastEv, false, true);
        }
      }
      
      return res;
    }
    
    
    protected DisplayIdentity getConceptIdentity() {
        return this.conceptIdentity;
    }
    
    protected void setConceptIdentity(DisplayIdentity id) {
        this.conceptIdentity = id;
    }
    
    protected DisplayIdentity getVersionIdentity() {
        return this.versionIdentity;
    }
    
    protected void setVersionIdentity(DisplayIdentity id) {
        this.versionIdentity = id;
    }
    
    protected abstract void initializeConceptIdentity(Object in);
    
    protected abstract void initializeVersionIdentity(Object in);
    
    public DisplayIdentity getDisplayIdentity() {
        
        if (VERBOSE) System.out.println("DIVersionedDelegate: getDisplayIdentity");
        
        // A cached identity wins. Otherwise a new identity is built from the current fields on
        // every call.
        DisplayIdentity result = getFromCache();
        if (result != null) {
            return result;
        }
        else {
            return new StandardVersionedDisplayIdentity(getResourceBundle(),
                                                    getMessageKey(),
                                                    getDisplayType(),
                                                    getDisplayIdentifier(),
                                                    getConceptIdentity(),
                                                    getVersionIdentity(),
                                                    getIterationIdentity());
        }
    }

    private boolean readVersion7893971373099948652L(ObjectInput in, long extVersionUID, boolean theLocalVersion)
    throws IOException, ClassNotFoundException {
    
      // With theLocalVersion true the superclass block is already read, and only this class's two
      // fields follow.
      if (theLocalVersion) ;
      
      else     super.readExternal(in);
      
      // declared & inherited non-transient non-static fields
      conceptIdentity = (DisplayIdentity)in.readObject();
      versionIdentity = (DisplayIdentity)in.readObject();
      
      return true;
      
    }

}
