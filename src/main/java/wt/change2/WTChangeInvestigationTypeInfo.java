package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * The persistent representation for subtype attribute information associated with WTChangeInvestigation
 * object instances.
 */
@GenAsObjectMappable(properties = {}, serializable = Serialization.EXTERNALIZABLE_BASIC)
public class WTChangeInvestigationTypeInfo extends _WTChangeInvestigationTypeInfo {
	// Serialization version; change it only for incompatible changes to the externalized form.
	static final long serialVersionUID = 1;
	
	// This is the maximum size for string subtype attribute columns on a WTChangeInvestigation,
	// the same as for the sibling change objects.
	public static final int STRING_COLUMN_SIZE = 500;

	/**
	 * Get a new WTChangeInvestigationTypeInfo instance
	 * 
	 * @return The newly created WTChangeInvestigationTypeInfo instance
	 */
    public static WTChangeInvestigationTypeInfo newWTChangeInvestigationTypeInfo()
    throws WTException {
        WTChangeInvestigationTypeInfo thePersistable = new WTChangeInvestigationTypeInfo();
        // This delegates to initialize, which is empty here but can be overridden by extending
        // classes.
        thePersistable.initialize();
        return thePersistable;
    }
    
	/**
	 * Initialize a new WTChangeInvestigationTypeInfo instance
	 */	
    protected void initialize() 
    throws WTException {}

}
