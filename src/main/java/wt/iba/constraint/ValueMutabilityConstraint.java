package wt.iba.constraint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.iba.value.AttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.lite.WSFDebug;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.util.WTContext;
import wt.util.WTMessage;

public abstract class ValueMutabilityConstraint implements ValueConstraint, Externalizable {

    private static final String RESOURCE = "wt.iba.constraint.constraintResource";

    private static final String CLASSNAME = ValueMutabilityConstraint.class.getName();

    static final long serialVersionUID = 1L;

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    protected static final long OLD_FORMAT_VERSION_UID = 5198052695914759402L;

    private static final Logger logger = LogR.getLogger(CLASSNAME);

    static {
        // Turning on the debug flag sets the logger to TRACE, so dumpState output shows regardless
        // of log settings.
        if(WSFDebug.IBA_CONSTRAINT_MUTABILITY) {
            logger.setLevel(Level.TRACE);
        }
    }
    


/**
 * Method used by Serialized to save state of object.
 *<BR><BR><B>Supported API:</B> false
 */public void writeExternal(ObjectOutput output) throws IOException {
		// Only the version marker is written, as this class keeps no fields. A new field needs a
		// new version UID and a new branch in readVersion.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}

  
  /**
   * Method to external source to restore this persisted object.
   * <BR><BR><B>Supported API: </B>false
   */
  public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException {

    // The marker decides which format readVersion applies.
    long readSerialVersionUID = input.readLong();
    
    // Both flags start false. No reader here reads past the marker, so their values do not matter
    // to the stream.
    boolean superClassRead = false;
    boolean superclassSkipped = false;
    
    readVersion(this, input, readSerialVersionUID, superClassRead, superclassSkipped);
  }

  /**
   * The current marker equals the one in ValueCardinalityConstraint, and only the old marker
   * differs. The current version reads nothing more. Anything else goes to readOldVersion, which
   * accepts the old marker and throws for the rest.
   */
  protected boolean readVersion(ValueMutabilityConstraint vmc, ObjectInput input, long serialVersionUID, boolean superC, boolean superS)
      throws IOException, ClassNotFoundException {

    if (serialVersionUID == EXTERNALIZATION_VERSION_UID){
      return readVersion957977401221134810L(input, serialVersionUID, superS);
    }
    else {
      boolean temp = readOldVersion(input, serialVersionUID, superC,superS);
      // The rewrite is requested only for persistence input read in the old format. Plain streams
      // skip it.
      if (input instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return temp;
    }
    
  }

  private boolean readOldVersion(ObjectInput input, long serialVersionUID, boolean superC, boolean superS)
      throws IOException, ClassNotFoundException {

    // The old format had no fields after the marker either, so the match ends the read.
    if (serialVersionUID == OLD_FORMAT_VERSION_UID){
    	return true;
    }
    
    // An unrecognized marker is rejected here instead of producing an empty object.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: "
                                    + "stream classdesc externalizationVersionUID="
                                    + serialVersionUID
                                    + " local class externalizationVersionUID="
                                    + EXTERNALIZATION_VERSION_UID);
  }

    public String toString(){
		return this.getConceptualClassname();
	}

   public ClassInfo getClassInfo() throws WTIntrospectionException
   {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
     * This is a short description of this constraint object.
     * @param locale The locale to localize the String value.
     * @return String
     */
    public String getShortDescription(Locale locale){
        // Keys muta0, muta1 and muta2 give the short description, the long description and the
        // display name for the given locale.
        return WTMessage.getLocalizedMessage(RESOURCE, "muta0", null , locale);
    }


    /**
     * This is a long description of this constraint object.
     * @param locale The locale to localize the String value.
     * @return String
     */
    public String getLongDescription(Locale locale){
        return WTMessage.getLocalizedMessage(RESOURCE, "muta1", null , locale);
    }

    
    /**
     * This is the constraint object's display name.
     * @return String
     */
     public String getDisplayName(Locale locale){
        return WTMessage.getLocalizedMessage(RESOURCE, "muta2", null , locale);
    }

    
    /**
     *
     * Check if
     * proposed object->C->proposed object.attributeName new value.
     * Since this constraint is a value mutability constraint, this method always returns true.
     * @param attrContainer An AttributeContainer to be checked.
     * @param abstValueView An AbstractValueView to be checked.
     * @return boolean;
     * @exception IBAConstraintException if constraint is bad
     */
    public boolean isAddValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView)
            throws IBAConstraintException{
     // No value is restricted at this level. All four checks return true, so a restriction must
     // come from an override.
     return true;
    }    
    
    /**
     * Check if
     * proposed  old object->C->old object.attributeName old value.
     * Since this constraint is a value mutability constraint, this method always returns true.
     * @param attrContainer An AttributeContainer to be updated.
     * @param abstValueView An AbstractValueView to be updated.
     * @return boolean.
     * @exception IBAConstraintException if constraint is bad
     */
    public boolean isUpdateValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView)
            throws IBAConstraintException{
     return true;
    }
    
    /**
     * Check if
     * proposed  old object->C->old object.attributeName old value.
     * Since this constraint is a value mutability constraint, this method always returns true.
     * @param attrContainer An AttributeContainer to which the value will be deleted.
     * @param abstValueView An AbstractValueView to be deleted.
     * @return boolean.
     * @exception IBAConstraintException if constraint is bad.
     */
    public boolean isDeleteValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView)
            throws IBAConstraintException{
     return true;
    }

    /** Check if the value is valid.
     * Since this constraint is a value mutability constraint, this method always returns true.
     * @param attrContainer An AttributeContainer to be checked.
     * @param abstractValueView An AbstractValueView to be checked.
     * @return boolean
     * @exception IBAConstraintException if constraint is bad
     **/
    public boolean isValueValid(AttributeContainer attrContainer, AbstractValueView abstractValueView)
            throws IBAConstraintException {
        return true;
    }


    /**
     * Returns the display name localized for the current context's locale.
     */
    public String getLocalizedDisplayString() {
        // Uses the locale of the caller's WTContext.
        return getDisplayName(WTContext.getContext().getLocale());
    }


    /**
     * NOT for public use.
     */
    protected void initialize(){}

   /**
    * Always returns true.
    */
   public boolean isCreatable()
   {
      return true;
   }

   /**
    * Returns null; there is no editor panel.
    */
   public String getEditorPanelClassname()
   {
      return null;
   }

	/**
	 * Reads the current externalization version; there are no fields to read.
	 */
	private boolean readVersion957977401221134810L(ObjectInput input, long serialVersionUID, boolean superS)
			throws IOException, ClassNotFoundException 
    {

		return true;
	}

    protected void dumpState(String funcName, AbstractValueView avv){

        // The trace string is assembled only when tracing is enabled.
        if(logger.isTraceEnabled()) {
            String trace = "";
            trace += "===> " + getClass().getName() + " : " + funcName + " got invoked\n";
            trace += "        abstValueView = " + avv + "\n";

            // A null view logs as null, without its display string or state.
            if(avv != null) {
                trace += "        abstValueView.getLocalizedDisplayString() = " + avv.getLocalizedDisplayString() + "\n";
                trace += "        abstValueView.getState() = ";
                // state codes of AbstractValueView
                switch(avv.getState()){
                    case 0:
                        trace += "UNCHANGED_STATE";
                        break;
                    case 1:
                        trace += "CHANGED_STATE";
                        break;
                    case 2:
                        trace += "DELETED_STATE";
                        break;
                    case 3:
                        trace += "NEW_STATE";
                        break;
                    case 4:
                        trace += "UNINITIALIZED_STATE";
                        break;
                    // Any state code other than 0 to 4 prints UNKNOWN rather than throwing.
                    default:
                        trace += "UNKNOWN";
                }
            }

            logger.trace(trace);
        }
    }
}
