package wt.access.agreement;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * Delegate that supplies the guardian objects of a persistable object.
 */

public abstract class AuthorizationAgreementsDelegate
{
	private static final String RESOURCE = "wt.access.agreement.agreementResource";
	
	/**
     * Logger for this class.
     */
    private static Logger logger = LogR.getLogger(AuthorizationAgreementsDelegate.class.getName());
    
    /**
     * Subclasses return the objects that guard access to the given persistable; the default
     * returns an empty collection.
     */
    public abstract WTCollection getGuardianObjects(Persistable persistable) throws WTException;
}
