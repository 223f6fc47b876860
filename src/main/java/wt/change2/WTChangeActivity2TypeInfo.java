/*
 * Object-mappable type that declares no properties of its own. The static factory builds an
 * instance and then calls initialize, an empty protected hook that a subclass may override.
 */
package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(properties = {}, serializable = Serialization.EXTERNALIZABLE_BASIC)
public class WTChangeActivity2TypeInfo extends _WTChangeActivity2TypeInfo {
	static final long serialVersionUID = 1;
	
	// Fixed at 500 and public, but nothing in this class reads it.
	public static final int STRING_COLUMN_SIZE = 500;
	
    public static WTChangeActivity2TypeInfo newWTChangeActivity2TypeInfo()
    throws WTException {
        WTChangeActivity2TypeInfo thePersistable = new WTChangeActivity2TypeInfo();
        thePersistable.initialize();
        return thePersistable;
    }
    protected void initialize() 
    throws WTException {}
}
