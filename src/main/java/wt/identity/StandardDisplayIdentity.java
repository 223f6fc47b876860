/*
 * Holds a resource bundle name, a message key and two localizable parts, the type and the
 * identifier, and formats them on demand into one message whose arguments are the type followed by
 * the identifier. Nothing is localized until getLocalizedMessage is called, so a later
 * setDisplayType or setDisplayIdentifier changes every message built afterwards. toEvolvable
 * returns the same message unlocalized, as a WTMessage.
 */
package wt.identity;

import java.io.Serializable;
import java.util.Locale;

import wt.util.EvolvableAdaptable;
import wt.util.LocalizableMessage;
import wt.util.WTMessage;

public class StandardDisplayIdentity implements DisplayIdentity, EvolvableAdaptable, Serializable {
    private static final String RESOURCE = "wt.identity.identityResource";
    private static final String CLASSNAME = StandardDisplayIdentity.class.getName();

    private java.lang.String resourceBundle;
    private java.lang.String messageKey;
    private LocalizableMessage displayType;
    private LocalizableMessage displayIdentifier;

    /**
     * A new WTMessage is built on each call, so the placeholders of messageKey in the bundle must
     * expect the type as argument 0 and the identifier as argument 1.
     */
    public java.lang.String getLocalizedMessage(Locale locale) {
        Object[] arguments = {displayType, displayIdentifier};
        WTMessage message = new WTMessage(resourceBundle, messageKey, arguments);
        return message.getLocalizedMessage(locale);
    }

    /**
     * Builds the same message as getLocalizedMessage but returns it unlocalized, so it can be
     * localized later for any locale.
     */
    public Object toEvolvable() {
        Object[] arguments = {displayType, displayIdentifier};
        WTMessage evolvableMessage = new WTMessage(resourceBundle, messageKey, arguments);
        return evolvableMessage;
    }

    /**
     * Equivalent to getLocalizedMessage(null).
     */
    public java.lang.String toString() {
        return getLocalizedMessage(null);
    }

    /**
     * Constructor
     * Takes the values it needs to form a localized message.
     */
    public StandardDisplayIdentity(java.lang.String resourceBundle, java.lang.String messageKey, LocalizableMessage displayType, LocalizableMessage displayIdentifier) {
        this.resourceBundle = resourceBundle;
        this.messageKey = messageKey;
        this.displayType = displayType;
        this.displayIdentifier = displayIdentifier;
    }

    public LocalizableMessage getDisplayType() {
        return displayType;
    }

    public LocalizableMessage getDisplayIdentifier() {
        return displayIdentifier;
    }

    protected void setDisplayType(LocalizableMessage newType) {
        displayType = newType;
    }

    public void setDisplayIdentifier(LocalizableMessage newIdentifier) {
        displayIdentifier = newIdentifier;
    }

}
