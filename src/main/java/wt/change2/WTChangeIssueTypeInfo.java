/*
 * Declares no properties and uses basic externalizable serialization. The static factory
 * constructs each instance and runs initialize before returning it.
 */
package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(properties = {}, serializable = Serialization.EXTERNALIZABLE_BASIC)
public class WTChangeIssueTypeInfo extends _WTChangeIssueTypeInfo {
	static final long serialVersionUID = 1;
	
	public static final int STRING_COLUMN_SIZE = 500;

    public static WTChangeIssueTypeInfo newWTChangeIssueTypeInfo()
    throws WTException {
        WTChangeIssueTypeInfo thePersistable = new WTChangeIssueTypeInfo();
        // Initialization is kept apart from construction so that an overriding subclass can add
        // its own setup here.
        thePersistable.initialize();
        return thePersistable;
    }
    protected void initialize() 
    throws WTException {}

}
