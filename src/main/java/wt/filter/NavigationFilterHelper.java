/*
 * Converts between attribute definitions and attribute type identifiers for navigation filters. An
 * identifier factory, fetched once at class load, builds an identifier from "IBA|" plus the
 * definition's external hid, scoped to the given type id. getAttributeDefinition goes back the
 * other way, looking up a definition by the identifier's attribute name. A format error from the
 * factory is rethrown as WTException.
 */
package wt.filter;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.IllegalFormatException;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.server.IBAModel;

import wt.iba.definition.AbstractAttributeDefinition;
import wt.services.ServiceFactory;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;

/**
 * Helps manage the filters used by navigation criteria.
 */
public class NavigationFilterHelper {


	private static final String	RESOURCE	= "wt.filter.filterResource";

	private static final String	CLASSNAME	= NavigationFilterHelper.class.getName();

	public static final NavigationFilterService service = (NavigationFilterService)ServiceFactory.getService( NavigationFilterService.class );

    /**
     * Fetched with the "logical" selector. Any lookup failure aborts class initialisation with
     * ExceptionInInitializerError, so the static methods never run without a factory.
     */
    private static IdentifierFactory IDENTIFIER_FACTORY = null;
    
    static {
        try {
        	IDENTIFIER_FACTORY = (IdentifierFactory)DefaultServiceProvider.getService(com.ptc.core.meta.common.IdentifierFactory.class, "logical");
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }	
    
    public static final String EXCLUSION_IBANAME = "EXCLUSION";
    
    public static AttributeTypeIdentifier getAttributeTypeIdentifier(AbstractAttributeDefinition definition,
													                 TypeIdentifier everywhereMasterId)
                                                         throws WTException {
        
        try {
            // The identifier string is "IBA|" plus the definition's hierarchy id, the key that
            // getAttributeDefinition looks the definition up by.
            return (AttributeTypeIdentifier)IDENTIFIER_FACTORY.get("IBA|" + IBAModel.getExternalHid(definition),
                                                                   everywhereMasterId);
        } catch (IllegalFormatException ex) {
            throw new WTException(ex);
        }
    }
    
    public static AbstractAttributeDefinition getAttributeDefinition(AttributeTypeIdentifier attrId)
                                                                     throws WTException {
        // The attribute name serves as the hid key for the definition lookup.
        String hardId = attrId.getAttributeName();
        return IBAModel.getIBADefinitionByHid(hardId);
    }

}
