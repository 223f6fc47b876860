/*
 * Holds no properties of its own and serializes in the basic externalizable form. The factory is
 * the path that runs initialize on a new instance.
 */
package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(properties = {}, serializable = Serialization.EXTERNALIZABLE_BASIC)
public class WTChangeRequest2TypeInfo extends _WTChangeRequest2TypeInfo {
	static final long serialVersionUID = 1;
	
	// Public constant of 500. Nothing in this class uses it, so changing it affects only code
	// outside this class that reads it.
	public static final int STRING_COLUMN_SIZE = 500;

	/**
	 * Simple instantiation and pass-thru initialization method for new WTChangeRequest2TypeInfo
	 * instances.
	 * 
	 * @return A newly instantiated WTChangeRequest2TypeInfo instance
	 */
    public static WTChangeRequest2TypeInfo newWTChangeRequest2TypeInfo()
    throws WTException {
        WTChangeRequest2TypeInfo thePersistable = new WTChangeRequest2TypeInfo();
        thePersistable.initialize();
        return thePersistable;
    }
    protected void initialize() 
    throws WTException {}

}
