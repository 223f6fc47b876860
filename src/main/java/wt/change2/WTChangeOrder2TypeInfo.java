/*
 * Same shape as the other type-info holders here: an empty property list, basic externalizable
 * serialization, and a factory that pairs construction with the initialize hook.
 */
package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(properties = {}, serializable = Serialization.EXTERNALIZABLE_BASIC)
public class WTChangeOrder2TypeInfo extends _WTChangeOrder2TypeInfo {
	// An explicit serial version means compatibility does not rest on the compiler-computed
	// default.
	static final long serialVersionUID = 1;
	
	public static final int STRING_COLUMN_SIZE = 500;
	
    public static WTChangeOrder2TypeInfo newWTChangeOrder2TypeInfo()
    throws WTException {
        WTChangeOrder2TypeInfo thePersistable = new WTChangeOrder2TypeInfo();
        thePersistable.initialize();
        return thePersistable;
    }
    protected void initialize() 
    throws WTException {}

}
