package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * The persistent representation for subtype attribute information associated with WTChangeProposal
 * object instances.
 */
@GenAsObjectMappable(properties = {}, serializable = Serialization.EXTERNALIZABLE_BASIC)
public class WTChangeProposalTypeInfo extends _WTChangeProposalTypeInfo {
	// Serialization version; change it only for an incompatible externalized form.
	static final long serialVersionUID = 1;

	// This is the character cap for string subtype attribute columns on a change proposal; it must
	// fit the database column.
	public static final int STRING_COLUMN_SIZE = 500;
	
	/**
	 * Get a new WTChangeProposalTypeInfo instance
	 * 
	 * @return The newly created WTChangeProposalTypeInfo instance
	 */
    public static WTChangeProposalTypeInfo newWTChangeProposalTypeInfo()
    throws WTException {
        WTChangeProposalTypeInfo thePersistable = new WTChangeProposalTypeInfo();
        // initialize does nothing here; it exists so subclasses can add setup steps.
        thePersistable.initialize();
        return thePersistable;
    }
    
	/**
	 * Initialize a new WTChangeProposalTypeInfo instance
	 */
    protected void initialize() 
    throws WTException {}

}
