package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * The persistent representation for subtype attribute information associated with WTChangeDirective
 * object instances.
 */
@GenAsObjectMappable(properties = {}, serializable = Serialization.EXTERNALIZABLE_BASIC)
public class WTChangeDirectiveTypeInfo extends _WTChangeDirectiveTypeInfo {
	// Serialization version; keep it stable to remain compatible with externalized data.
	static final long serialVersionUID = 1;
	
	// Cap in characters for string-typed subtype attribute columns, the same value as the other
	// change type-info classes.
	public static final int STRING_COLUMN_SIZE = 500;

	/**
	 * Get a new WTChangeDirectiveTypeInfo instance
	 * 
	 * @return The newly created WTChangeDirectiveTypeInfo instance
	 */
    public static WTChangeDirectiveTypeInfo newWTChangeDirectiveTypeInfo()
    throws WTException {
        WTChangeDirectiveTypeInfo thePersistable = new WTChangeDirectiveTypeInfo();
        // This runs the empty initialize hook so subclasses can add defaults without changing the
        // factory.
        thePersistable.initialize();
        return thePersistable;
    }
    
	/**
	 * Initialize a new WTChangeDirectiveTypeInfo instance
	 */
    protected void initialize() 
    throws WTException {}

}
