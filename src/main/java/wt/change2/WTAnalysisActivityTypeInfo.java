package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * The persistent representation for subtype attribute information associated with WTAnalysisActivity 
 * object instances.
 */
@GenAsObjectMappable(properties = {}, serializable = Serialization.EXTERNALIZABLE_BASIC)
public class WTAnalysisActivityTypeInfo extends _WTAnalysisActivityTypeInfo {
	// Serialization version; bump only when the externalized form changes incompatibly.
	static final long serialVersionUID = 1;
	
	/**
	 * The maximum column size for any String type attribute on a WTAnalysisActivity
	 */
    public static final int STRING_COLUMN_SIZE = 500;
    
	/**
	 * Get a new WTAnalysisActivityTypeInfo instance
	 * 
	 * @return a new WTAnalysisActivityTypeInfo instance
	 */
    public static WTAnalysisActivityTypeInfo newWTAnalysisActivityTypeInfo()
    throws WTException {
        WTAnalysisActivityTypeInfo thePersistable = new WTAnalysisActivityTypeInfo();
        // initialize is an empty hook; subclasses can override it to set defaults.
        thePersistable.initialize();
        return thePersistable;
    }
    
	/**
	 * Initialize a new WTAnalysisActivityTypeInfo instance
	 */
    protected void initialize() 
    throws WTException {}

}
