package wt.build;

import java.io.Externalizable;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.util.WTException;

public class PareCabinetBasedSourceDelegate implements PareSourceDelegate , Externalizable  {
    /**
	 *Resource file For wt.build package
	 **/
    private final static String RESOURCE = "wt.build.buildResource";
    private final static String CLASSNAME = PareCabinetBasedSourceDelegate.class.getName();

    static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    protected static final long OLD_FORMAT_VERSION_UID = 8548248068987270179L;

    /**
    * write the serialized version of this object into the stream.
    *
    * @param output The stream to write the non-transient and non-static fields of the current object
    * to.
    **/
    public void writeExternal (ObjectOutput output)
        throws java.io.IOException
    {
        // Only the version number is written. readExternal must read exactly this one long, so a
        // new field here needs a matching reader and a new version number.
        output.writeLong (EXTERNALIZATION_VERSION_UID);
	}

    /**
    * Reconstitute the values of this object's non-static and non-transient fields from the provided
    * serialized stream.
    *
    * @param input the stream to read data from in order to restore the object
    **/
    public void readExternal (ObjectInput input)
        throws java.io.IOException,
        java.lang.ClassNotFoundException
    {
        long ver = input.readLong();
		readVersion (this, input, ver, false, false);
	}

    /**
     * Read serialization information, and restore state, for the specified
     * object and input stream.
     **/
    protected boolean readVersion (PareCabinetBasedSourceDelegate obj, ObjectInput input, long localEVUID, boolean superDone, boolean superCalled)
        throws java.io.IOException,
        java.lang.ClassNotFoundException
    {
        boolean thisDone = false;

        if (localEVUID == EXTERNALIZATION_VERSION_UID) {
            thisDone = readVersion957977401221134810L (input, localEVUID, superCalled);
        }
        else {
            thisDone = readOldVersion (input, localEVUID, superDone, superCalled);

            // Reached only after readOldVersion accepted the old number, since any other number
            // throws first. Under PDS input a rewrite of the stored blob is then requested.
            if (input instanceof wt.pds.PDSObjectInput)
                 wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }

        return thisDone;
    }

    /**
     * Non-current readVersion, for backward compatibility.
     **/
    private boolean readOldVersion (ObjectInput input, long localEVUID, boolean superDone, boolean superCalled)
        throws java.io.IOException,
        java.lang.ClassNotFoundException
    {
        boolean thisDone = false;
       
        // Only this one old number is accepted. Anything else throws InvalidClassException
        // carrying both the stream and local numbers.
        if (localEVUID == OLD_FORMAT_VERSION_UID) {
             thisDone = true;
        }
        else {
            throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + localEVUID +  " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }

        return thisDone;
    }

	/**
	 * Return false if the Source lives in a Personal Cabinet other than the one returned by
	 * getPersonalCabinet(null), true otherwise.  A true result causes the source to be kept after a Pare.
	 * 
	 * @param source  The SOURCE in the Pare relationship.  Must not be null and must be an instance of CabinetBased.
	 * @param links  The current set of PareLinks for which we are trying to find links to pare.  THIS ARGUMENT IS IGNORED.
	 **/
	 public boolean keepSource (BuildSource source, wt.fc.QueryResult links)
		throws WTException
	 {
		 // A null source throws with message key "0" and the argument name. A source that is not
		 // CabinetBased throws with key "10", which also names the actual and the required class.
		 if (source == null)
         {
             Object args [] = {"source"};
             throw new WTException (RESOURCE, buildResource.NULL_ARGUMENT, args);
         }
		 
		 if (!(source instanceof wt.folder.CabinetBased))
         {
             Object args [] = {"source", source.getClass().getName(), wt.folder.CabinetBased.class.getName()};
             throw new WTException (RESOURCE, buildResource.INVALID_DELEGATE_ARGUMENT_TYPE, args);
         }
		 
		 // Returns false only when the source is in a personal cabinet that is not equivalent to
		 // the one getPersonalCabinet(null) returns. Sources outside personal cabinets are always
		 // kept, and the && means getPersonalCabinet is never called for them.
		 if (wt.folder.FolderHelper.inPersonalCabinet((wt.folder.CabinetBased) source)
				  && !wt.fc.PersistenceHelper.isEquivalent (wt.folder.FolderHelper.service.getPersonalCabinet (null), wt.folder.FolderHelper.getCabinetReference((wt.folder.CabinetBased) source).getObject()))
	       {
			   return false;	   
		   }
		 
		 return true;
	 }

    /**
     * Current version; there are no fields to restore.
     **/
    private boolean readVersion957977401221134810L (ObjectInput input, long localEVUID, boolean superCalled)
        throws java.io.IOException,
        java.lang.ClassNotFoundException
    {
        return true;
    }
}
