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

/**
  * This is the abstract super class for all value cardinality constraints.
  */
public abstract class ValueCardinalityConstraint implements ValueConstraint, Externalizable {

    private static final String RESOURCE = "wt.iba.constraint.constraintResource";

    private static final String CLASSNAME = ValueCardinalityConstraint.class.getName();

    static final long serialVersionUID = 1L;

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    protected static final long OLD_FORMAT_VERSION_UID = 1039343396507460324L;

    private static final Logger logger = LogR.getLogger(CLASSNAME);

    static {
        // When the debug flag is on, the logger is forced to TRACE so dumpState output appears
        // whatever the log configuration says.
        if(WSFDebug.IBA_CONSTRAINT_MUTABILITY) {
            logger.setLevel(Level.TRACE);
        }
    }
    


/**
 * Method used by Serialized to save state of object.
 *<BR><BR><B>Supported API:</B> false
 */public void writeExternal(ObjectOutput output) throws IOException {
		// The stream holds only this version marker, since the class has no fields of its own.
		// readExternal reads exactly one long back, so adding a field needs a new version UID and
		// a matching read branch.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}

  
  /**
   * Method to external source to restore this persisted object.
   * <BR><BR><B>Supported API: </B>false
   */
  public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException {

    // Reads the marker written by writeExternal, and readVersion picks the format from it.
    long readSerialVersionUID = input.readLong();
    
    // Both flags start false. Neither reader in this class consumes anything after the marker, so
    // they do not change what is read.
    boolean superClassRead = false;
    boolean superclassSkipped = false;
    
    readVersion(this, input, readSerialVersionUID, superClassRead, superclassSkipped);
  }

  /**
   * Dispatches on the marker. The current version reads nothing more. Any other value goes to
   * readOldVersion, which accepts only OLD_FORMAT_VERSION_UID and throws InvalidClassException for
   * everything else.
   */
  protected boolean readVersion(ValueCardinalityConstraint vcc, ObjectInput input, long serialVersionUID, boolean superC, boolean superS)
      throws IOException, ClassNotFoundException {

    if (serialVersionUID == EXTERNALIZATION_VERSION_UID){
      return readVersion957977401221134810L(input, serialVersionUID, superS);
    }
    else {
      boolean temp = readOldVersion(input, serialVersionUID, superC,superS);
      // Only persistence input asks for the old-format object to be rewritten. A plain object
      // stream gets no such request.
      if (input instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return temp;
    }
    
  }

  private boolean readOldVersion(ObjectInput input, long serialVersionUID, boolean superC, boolean superS)
      throws IOException, ClassNotFoundException {

    // The old format also carried nothing after the marker, so a match is enough to finish
    // reading.
    if (serialVersionUID == OLD_FORMAT_VERSION_UID){
    	return true;
    }
    
    // An unknown marker fails here rather than being taken as an empty object.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: "
                                    + "stream classdesc externalizationVersionUID="
                                    + serialVersionUID
                                    + " local class externalizationVersionUID="
                                    + EXTERNALIZATION_VERSION_UID);
  }

    public String toString(){
		// Prints the conceptual class name, so two instances of the same conceptual class print
		// the same text.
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
        // Keys card0, card1 and card2 supply the short description, the long description and the
        // display name. All three use the given locale.
        return WTMessage.getLocalizedMessage(RESOURCE, "card0", null, locale);
    }


    /**
     * This is a long description of this constraint object.
     * @param locale The locale to localize the String value.
     * @return String
     */
    public String getLongDescription(Locale locale){
        return WTMessage.getLocalizedMessage(RESOURCE, "card1", null, locale);
    }

    
    /**
     * This is the constraint object's display name.
     * @return String
     */
     public String getDisplayName(Locale locale){
        return WTMessage.getLocalizedMessage(RESOURCE, "card2", null, locale);
    }

    
    /**
     *
     * Check if
     * proposed object->C->proposed object.attributeName new value.
     * Since this constraint is a value cardinality constraint, this method always returns true.
     * @param attrContainer An AttributeContainer to be checked.
     * @param abstValueView An AbstractValueView to be checked.
     * @return boolean;
     * @exception IBAConstraintException if constraint is bad
     */
    public boolean isAddValueValid(AttributeContainer attrContainer, AbstractValueView abstValueView)
            throws IBAConstraintException{
       // This class restricts no value. The add, update, delete and value checks all accept, so
       // any restriction has to come from an override.
       return true;
    }    
    
    /**
     * Check if
     * proposed  old object->C->old object.attributeName old value.
     * Since this constraint is a value cardinality constraint, this method always returns true.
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
     * Since this constraint is a value cardinality constraint, this method always returns true.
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
     * Since this constraint is a value cardinality constraint, this method always returns true.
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
        // The result depends on the locale of the caller's WTContext, not on a locale passed in.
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

		// The current format has no fields after the marker.
		return true;
	}

    protected void dumpState(String funcName, AbstractValueView avv){

        // The message is built only when tracing is on, so the concatenation and the
        // getLocalizedDisplayString call cost nothing otherwise.
        if(logger.isTraceEnabled()) {
            String trace = "";
            trace += "===> " + getClass().getName() + " : " + funcName + " got invoked\n";
            trace += "        abstValueView = " + avv + "\n";

            // A null view is still logged as null, but its display string and state are skipped.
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
                    // State codes outside 0 to 4 print UNKNOWN instead of failing the trace.
                    default:
                        trace += "UNKNOWN";
                }
            }

            logger.trace(trace);
        }
    }
    


}
