/*
 * Produces a localized identifier string from an object's number, name and organization
 * identifier. The constructor sets the two flags first and then picks one of three utility
 * strategies: a caller-supplied name/number map, translated attribute values, or reflective getter
 * calls. The chosen utility computes and stores the three values when it is built.
 * getLocalizedMessage then picks a message key from which of those values are present and from the
 * includeName and includeLabels flags. The setters can change the flags later, and the change
 * affects later messages.
 */
package wt.identity;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.util.LocalizableMessage;
import wt.util.WTMessage;

/**
 * Localizable identifier built from the number, name and
 * organization identifier of an object.
 */

public class StandardNumberedNamedIdentifier implements LocalizableMessage, Serializable {

    private static final long serialVersionUID = 1;

//  attributes
    private static final String CLASSNAME = StandardNumberedNamedIdentifier.class.getName();
    private static final Logger LOGGER = LogR.getLogger(CLASSNAME);

    /**
     * getLocalizedMessage reads only the values this utility stored when it was built, so it never
     * looks at the object again.
     */
    private StandardNumberedNamedIdentifierUtility utility = null;

    /**
     * Both flags are unboxed in getLocalizedMessage, so they must not be null by the time a
     * message is built.
     */
    private Boolean includeLabels = Boolean.FALSE;
    private Boolean includeName = Boolean.FALSE;
//   methods
    public StandardNumberedNamedIdentifier(Object object) {
        // Resolves to the four-Boolean constructor: no labels, no name, and no translation.
        this(object, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * A non-null map takes precedence in populateUtility, so the number and name come from the map
     * and are not read from the object.
     */
    public StandardNumberedNamedIdentifier(Object object, Map<String,Object> localNameNumberMap, Boolean includeLabels, Boolean includeName) {
        setIncludeLabels(includeLabels);
        setIncludeName( includeName);
        populateUtility(Boolean.FALSE, object, localNameNumberMap);
    }

    public StandardNumberedNamedIdentifier(Object object, Boolean includeLabels) {
        this(object, includeLabels, Boolean.FALSE, Boolean.FALSE);
    }

    public StandardNumberedNamedIdentifier(Object object, Boolean includeLabels, Boolean includeName) {
        this (object, includeLabels, includeName, Boolean.FALSE);
     }

     public StandardNumberedNamedIdentifier(Object object, Boolean includeLabels, Boolean includeName, Boolean translatingIdentifier) {
        setIncludeName(includeName);
        setIncludeLabels(includeLabels);
        populateUtility(translatingIdentifier, object, null);
     }

    /**
     * Order of precedence: a map, then translation, then plain reflection. For example, a null map
     * and translatingIdentifier TRUE select the translated utility. The Boolean argument is
     * unboxed into this primitive, so it must not be null.
     */
    private void populateUtility(boolean translatingIdentifier, Object object, Map<String,Object> localNameNumberMap) {
        if (localNameNumberMap != null) {
            utility = new StandardNumberedNamedIdentifierUtility(object, localNameNumberMap); 
        } else if (translatingIdentifier) {
            utility = new StandardTranslatedNumberedNamedIdentifierUtility(object);
        } else {
            utility = new StandardNumberedNamedIdentifierUtility(object);
        }
    }

    public void setIncludeLabels(Boolean includeLabels){
        this.includeLabels = includeLabels;
    }

    /**
     * These calculate methods recompute from the given object each time and do not change the
     * values stored in the utility.
     */
    protected Object calculateName(Object object) {
        return utility.calculateName(object);
    }

    protected Object calculateNumber(Object object) {
        return utility.calculateNumber(object);
    }

    protected Object calculateOrgUniqueIdentifier(Object object) {
        return utility.calculateOrgUniqueIdentifier(object);
    }

    
    /**
     * Chooses the message from the stored values. A null number gives the key with no arguments.
     * The utility copies the name into a null number, so this happens only when both are null.
     * Example: number "0001", no organization, name "Bolt" and includeName true give NUMBER_NAME
     * with {"0001", "Bolt"}. Without includeName they give NUMBERORG_ORG_NULL with {"0001"}.
     */
    public String getLocalizedMessage(Locale locale) {
        Object number = null, name = null, orgUniqueIdentifier = null;
        name = utility.getName();
        number = utility.getNumber();
        orgUniqueIdentifier = utility.getOrgUniqueIdentifier();

        WTMessage message= null;
        if (number == null) {
            message = new WTMessage(identityResource.class.getName(),identityResource.NUMBERORG_BOTH_NULL,null);
        } else if (orgUniqueIdentifier == null) {
            if (name != null && includeName) {
 	 	 	 	Object arguments[]={number,name};
 	 	 	 	message=new WTMessage(identityResource.class.getName(),identityResource.NUMBER_NAME,arguments);
            } else {
                Object arguments[] = { number};
                message = new WTMessage(identityResource.class.getName(),
                                        identityResource.NUMBERORG_ORG_NULL, arguments);
            }
        } else if (!includeLabels) {
            if (name != null && includeName) {
 	 	 	 	Object arguments[]={number,name,orgUniqueIdentifier};
 	 	 	 	message=new WTMessage(identityResource.class.getName(),identityResource.NUMBER_NAME_ORG,arguments);
             } else {
 	 	 	 	Object arguments[]={number,orgUniqueIdentifier};
 	 	 	 	message=new WTMessage(identityResource.class.getName(),identityResource.NUMBERORG,arguments);
            }
        } else {
            // The organization label is looked up for the requested locale, and only in this
            // labelled branch.
            LocalizableMessage organizationLabel = OrganizationServicesHelper.OrganizationLabel(locale);
            if (name != null && includeName) {
     	 	 	Object arguments[]={number,name,organizationLabel,orgUniqueIdentifier};
     	 	 	message=new WTMessage(identityResource.class.getName(),identityResource.NUMBER_NAME_ORG_LABEL,arguments);
            } else {
                Object arguments[] = {number, organizationLabel, orgUniqueIdentifier};
                message = new WTMessage(identityResource.class.getName(),
                                        identityResource.NUMBERORG_LABELS, arguments);
            }
        }
        return message.getLocalizedMessage(locale);
    }

    public java.lang.String toString() {
        return getLocalizedMessage(null);
    }

    protected void setIncludeName(Boolean includeName) {
		this.includeName = includeName;
	}

	protected Object getProperty(String propertyName, Object object) {
		return utility.getProperty(propertyName, object);
	}

    protected boolean hasField(String fieldName, Object object) {
		return utility.hasField(fieldName, object);
	}
}
