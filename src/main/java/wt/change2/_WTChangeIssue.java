/*
 * Extends ChangeConcern with a confirmation category, a confirmation audit and a
 * WTChangeIssueTypeInfo. Number and name are read from and written to the master, cast to
 * WTChangeIssueMaster. The validate hooks called by the setters veto nothing, so any value,
 * including null, is accepted. The externalized stream holds a version id, the superclass data,
 * the audit, the category as a string and the type info. readVersion reads the current layout here
 * and sends three earlier ids to readVersion methods of WTChangeIssue. The PersistentStoreIfc pair
 * stores the same three values as named columns and rebuilds the category from its text on read.
 */
package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/** 
 * Change issue holding a confirmation category, a confirmation audit and type information.
 */
@SuppressWarnings("serial")
public abstract class _WTChangeIssue extends wt.change2.ChangeConcern implements wt.inf.container.WTContained,wt.access.IdentityAccessControlled,
				wt.change2.WTChangeIssueTypeInterface, Externalizable {
	// --------------------------------------------------------------------------
	//    Constants
	// --------------------------------------------------------------------------
	static final long serialVersionUID = 1;
	static final String RESOURCE		= "wt.change2.change2Resource";
	static final String CLASSNAME		= WTChangeIssue.class.getName();
        /**
         * Serves as the column name for the category in writeExternal(PersistentStoreIfc) and as
         * the attribute name passed to ClassInfo.getConstrainedEnum on read.
         */
        public static final String CONFIRMATION_CATEGORY = "theConfirmationCategory";
        

	// --------------------------------------------------------------------------
	//    Properties
	// --------------------------------------------------------------------------
        ConfirmationCategory theConfirmationCategory;

        
        public ConfirmationCategory getConfirmationCategory(){
            return theConfirmationCategory;
        }

        public void setConfirmationCategory(ConfirmationCategory theConfirmationCategory) throws WTPropertyVetoException{
            // The hook below is empty, so any category, including null, is stored.
            theConfirmationCategoryValidate(theConfirmationCategory);
            this.theConfirmationCategory = theConfirmationCategory;
        }
        
        void theConfirmationCategoryValidate(ConfirmationCategory theConfirmationCategory)throws WTPropertyVetoException{
            
        }

        
        ConfirmationAudit theConfirmationAudit;
        /**
         * Also used as the column name for the audit in both PersistentStoreIfc methods.
         */
        public static final String CONFIRMATION_AUDIT = "theConfirmationAudit";
        
        public ConfirmationAudit getConfirmationAudit(){
            return theConfirmationAudit;
        }

         public void setConfirmationAudit(ConfirmationAudit theConfirmationAudit) throws WTPropertyVetoException{
            theConfirmationAuditValidate(theConfirmationAudit);
            this.theConfirmationAudit=theConfirmationAudit;
        }
        
        void theConfirmationAuditValidate(ConfirmationAudit theConfirmationAudit)throws WTPropertyVetoException{
            
        }

        
	// --------------------------------------------------------------------------
	//    Visible Fields
	// --------------------------------------------------------------------------

    public String getNumber() {
        try {
            // With no master, the call chain throws NullPointerException, which is caught and
            // returned as a null number.
            return ((WTChangeIssueMaster)this.getMaster()).getNumber();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Here a null master is not caught and raises NullPointerException; a master that is not a
     * WTChangeIssueMaster raises ClassCastException.
     */
    public void setNumber(String number) throws WTPropertyVetoException {
        ((WTChangeIssueMaster)this.getMaster()).setNumber(number);
    }


    public String getName() {
        // Uses the same null-tolerant path to the master as getNumber.
        try {
            return ((WTChangeIssueMaster)this.getMaster()).getName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public void setName(String name) throws WTPropertyVetoException {
        ((WTChangeIssueMaster)this.getMaster()).setName(name);
    }

  
	// --------------------------------------------------------------------------
	//    WTChangeIssueTypeInfo
	// --------------------------------------------------------------------------

  WTChangeIssueTypeInfo typeInfoWTChangeIssue = new WTChangeIssueTypeInfo(); // By default a new (empty) typeInfoWTChangeIssue is instantiated


	/**
	 * Starts as the empty instance created with the object, so it is non-null unless null is
	 * passed to setTypeInfoWTChangeIssue.
	 */
	public WTChangeIssueTypeInfo getTypeInfoWTChangeIssue() {
		return typeInfoWTChangeIssue;
	}


	public void setTypeInfoWTChangeIssue(WTChangeIssueTypeInfo typeInfoWTChangeIssue) {
		// No validation runs, so null is accepted.
		this.typeInfoWTChangeIssue = typeInfoWTChangeIssue;
	}


	// --------------------------------------------------------------------------
	//    Type Information Methods
	// --------------------------------------------------------------------------
	public String getConceptualClassname() {
		return CLASSNAME;
	}


	public ClassInfo getClassInfo () throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}


	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			// If introspection fails, falls back to the tail of the class name.
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}


	// --------------------------------------------------------------------------
	//    Serialization Methods
	// --------------------------------------------------------------------------
	public static final long EXTERNALIZATION_VERSION_UID = 3484508342067052905L;


	public void writeExternal(ObjectOutput out) throws IOException {
		// Writes the version id first, then the superclass data, then the three fields in the
		// order readVersion3484508342067052905L reads them.
		out.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(out);
                out.writeObject(theConfirmationAudit);
                // The category is written as its getStringValue() string, or null, and not as an
                // object; it is rebuilt from that string on read.
                out.writeObject(theConfirmationCategory == null ? null : theConfirmationCategory.getStringValue());
		out.writeObject(typeInfoWTChangeIssue);
	}
	protected void super_writeExternal_WTChangeIssue(ObjectOutput out) throws IOException {
		super.writeExternal(out);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = in.readLong();
		readVersion((WTChangeIssue) this, in, readSerialVersionUID, false, false);
	}

	protected void super_readExternal_WTChangeIssue(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
	}

	public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, DatastoreException {
		super.writeExternal(output);
                output.writeObject(CONFIRMATION_AUDIT, this.theConfirmationAudit, ConfirmationAudit.class, false);
                // Stored as the category's toString() text; readExternal(PersistentRetrieveIfc)
                // rebuilds the enum from that text.
                output.setString(CONFIRMATION_CATEGORY, theConfirmationCategory == null ? null : theConfirmationCategory.toString());
		output.writeObject("typeInfoWTChangeIssue", typeInfoWTChangeIssue , WTChangeIssueTypeInfo.class, true );
	}


	public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, DatastoreException {
		super.readExternal(input);

                // Reads in the order the values were written, after the superclass has read its
                // own columns.
                this.theConfirmationAudit = (ConfirmationAudit) input.readObject(CONFIRMATION_AUDIT, this.theConfirmationAudit, ConfirmationAudit.class, false);
                String theCatString = input.getString(CONFIRMATION_CATEGORY);
                // A null column leaves the field at its current value instead of clearing it.
                if(theCatString != null){
                    // First tries the constrained enum registered for this attribute. If that
                    // yields null, falls back to ConfirmationCategory.toConfirmationCategory on
                    // the same string.
                    this.theConfirmationCategory = (ConfirmationCategory) ClassInfo.getConstrainedEnum(getClass(), CONFIRMATION_CATEGORY, theCatString);
                    if(theConfirmationCategory == null){
                        this.theConfirmationCategory = ConfirmationCategory.toConfirmationCategory(theCatString);
                    }
                }
		this.typeInfoWTChangeIssue = (WTChangeIssueTypeInfo) input.readObject("typeInfoWTChangeIssue", this.typeInfoWTChangeIssue, WTChangeIssueTypeInfo.class, true);
	}


	boolean readVersion3484508342067052905L(ObjectInput in, long arg_readSerialVersionUID, boolean arg_skipSuper) throws IOException, ClassNotFoundException {
		if (!arg_skipSuper) {
                    // Skipped when the caller has already consumed the superclass data, which
                    // keeps the reads below in step.
                    super.readExternal(in);
                }
                this.theConfirmationAudit = (ConfirmationAudit) in.readObject();
                // The category arrives as a string, which may be null.
                String catStr = (String) in.readObject();
                try{
                    // EnumeratedTypeUtil is tried first. When it rejects the string with
                    // WTInvalidParameterException, ConfirmationCategory.toConfirmationCategory
                    // converts it instead.
                    this.theConfirmationCategory = (ConfirmationCategory) EnumeratedTypeUtil.toEnumeratedType(catStr);
                } catch (WTInvalidParameterException e){
                    this.theConfirmationCategory = ConfirmationCategory.toConfirmationCategory(catStr);
                }
		// Read last, matching the order in writeExternal.
		this.typeInfoWTChangeIssue = (WTChangeIssueTypeInfo) in.readObject();
		
		return true;
	}


	protected boolean readVersion(WTChangeIssue _this, ObjectInput in, long readSerialVersionUID, boolean skip_anecentor_versions, boolean arg_skipSuper) throws IOException, ClassNotFoundException {

		boolean rewriteRequested;

		// Four ids are read directly: the current one here and three earlier ones, each handled by
		// the WTChangeIssue readVersion method named after it. Every one of these branches returns
		// at once, so none requests a rewrite.
		if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID)
			return readVersion3484508342067052905L(in, readSerialVersionUID, arg_skipSuper);
		else if(readSerialVersionUID == 1286821023030838339L){
                    // The cast requires the object to be a WTChangeIssue, because the older-format
                    // readers are declared there.
                    return ((WTChangeIssue) this).readVersion1286821023030838339L(in, readSerialVersionUID, arg_skipSuper);
                }else if(readSerialVersionUID == 1591932579490818023L){
                    return ((WTChangeIssue) this).readVersion1591932579490818023L(in, readSerialVersionUID, arg_skipSuper);
                }else if(readSerialVersionUID == -899059503475807949L){
                    return ((WTChangeIssue) this).readVersion_899059503475807949L(in, readSerialVersionUID, arg_skipSuper);
                }
                else 
			rewriteRequested = readOldVersion(in, readSerialVersionUID, skip_anecentor_versions, arg_skipSuper);

            // Execution gets here only when an override of readOldVersion returns normally.
            if (in instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }


		return rewriteRequested;
	}


        protected boolean super_readVersion_WTChangeIssue(_WTChangeIssue _this, ObjectInput in, long readSerialVersionUID, boolean skip_anecentor_versions, boolean arg_skipSuper) throws IOException, ClassNotFoundException {

		// Gives subclasses access to ChangeConcern's version dispatch, past this class's override.
		return super.readVersion(_this, in, readSerialVersionUID, skip_anecentor_versions, arg_skipSuper);
	}

	boolean readOldVersion(ObjectInput in, long readSerialVersionUID, boolean skip_anecentor_versions, boolean arg_skipSuper) throws IOException, ClassNotFoundException {
		// Thrown for any id not matched above; the message names both the stream id and the local
		// one.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID="
				+ readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

}
