/*
 * Object-mappable holder with an empty property list and basic externalizable serialization.
 * Construction and initialization are paired in the static factory.
 */
package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(properties = {}, serializable = Serialization.EXTERNALIZABLE_BASIC)
public class WTVarianceTypeInfo extends _WTVarianceTypeInfo {
	static final long serialVersionUID = 1;
	
	public static final int STRING_COLUMN_SIZE = 500;

	/**
	 * Simple instantiation and pass-thru initialization method for new WTVarianceTypeInfo
	 * instances.
	 * 
	 * @return A newly instantiated WTVarianceTypeInfo instance
	 */
    public static WTVarianceTypeInfo newWTVarianceTypeInfo()
    throws WTException {
        WTVarianceTypeInfo thePersistable = new WTVarianceTypeInfo();
        thePersistable.initialize();
        return thePersistable;
    }
    // This empty hook throws nothing itself. The factory still declares WTException because an
    // override may throw it.
    protected void initialize() 
    throws WTException {}

}
