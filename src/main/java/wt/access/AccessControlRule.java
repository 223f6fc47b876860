/*
 * Holds one access control rule: the selector parts (domain, type, lifecycle state, principal and
 * the all-except flag), all kept in an AccessControlRuleSelector, plus grant, deny and absolute
 * deny permission sets and one entry identifier per set. The domain, type, state, principal and
 * flag accessors forward to that selector, so the rule itself stores only the permission sets and
 * entry identifiers. Serialization writes a version marker followed by the fields, and reading
 * picks a field layout from that marker, so streams in an older layout can still be read. Equality
 * and hashing look at the selector and the three permission sets but not at the entry identifiers.
 */
package wt.access;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.admin.AdminDomainRef;
import wt.admin.adminResource;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectIdentifier;
import wt.lifecycle.State;
import wt.org.WTPrincipalReference;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;

/**
 * An access control rule for objects of a type in a domain, optionally restricted to a state,
 * for a principal, with its grant, deny and absolute deny permissions.
 */
public class AccessControlRule implements Externalizable
{
    /**
     * Used as the class name in the InvalidClassException raised for an unknown stream version.
     */
    private static final String CLASSNAME = AccessControlRule.class.getName();
    
    /**
     * Created with the rule so that the older-format reader and both argument constructors can
     * call its setters without creating it first.
     */
    private AccessControlRuleSelector accessControlRuleSelector = new AccessControlRuleSelector();

    /**
     * Each permission set may be null; equals, hashCode and toString all treat null as a distinct
     * value rather than failing.
     */
    private AccessPermissionSet grantPermissions;
    private AccessPermissionSet denyPermissions;
    private AccessPermissionSet absoluteDenyPermissions;

    /**
     * Written and read in the current stream layout but left out of equals and hashCode, so two
     * rules with different entry identifiers can still be equal.
     */
    private ObjectIdentifier grantEntryId;
    private ObjectIdentifier denyEntryId;
    private ObjectIdentifier absoluteDenyEntryId;

    static final long serialVersionUID = 1;
    /**
     * Marker written first by writeExternal; any change to the order or set of fields written
     * needs a new value, or readers would assign stream items to the wrong fields.
     */
    public static final long EXTERNALIZATION_VERSION_UID =
            -4593500928090779033L;
    /**
     * Marker for the older stream layout, which readExternal still accepts.
     */
    private static final long OLD_EXTERNALIZATION_VERSION_UID =
            -1072418254553084241L;

    /**
     * Resource bundle used for the null and invalid parameter messages thrown by the public
     * constructor.
     */
    private static final String ADMIN_RESOURCE = "wt.admin.adminResource";

    @Override
    public void writeExternal (ObjectOutput theOutput)
            throws IOException
    {
        // The marker must come first because readExternal reads it before anything else to choose
        // the layout.
        theOutput.writeLong(EXTERNALIZATION_VERSION_UID);
        // The seven objects below must stay in the same order as the reads in the current-layout
        // reader.
        theOutput.writeObject(accessControlRuleSelector);
        theOutput.writeObject(grantPermissions);
        theOutput.writeObject(denyPermissions);
        theOutput.writeObject(absoluteDenyPermissions);
        theOutput.writeObject(grantEntryId);
        theOutput.writeObject(denyEntryId);
        theOutput.writeObject(absoluteDenyEntryId);
    }

    @Override
    public void readExternal (ObjectInput theInput)
            throws IOException, ClassNotFoundException
    {
        // Selects the reader for this marker; a stream from any other layout fails instead of
        // being misread.
        long externalizationSerialVersionUID = theInput.readLong();
        if (externalizationSerialVersionUID == EXTERNALIZATION_VERSION_UID)
        {
            readExternal4593500928090779033L(theInput);
        }
        else if (externalizationSerialVersionUID ==
                OLD_EXTERNALIZATION_VERSION_UID)
        {
            readExternal1072418254553084241L(theInput);
        }
        else
        {
            // The message carries both the stream's marker and the local one.
            throw new InvalidClassException(CLASSNAME,
                                            "Local class not compatible: stream classdesc externalizationVersionUID=" +
                    externalizationSerialVersionUID +
                    " local class externalizationVersionUID=" +
                    EXTERNALIZATION_VERSION_UID);
        }
    }

    /**
     * Mirrors writeExternal item by item; the casts fail with ClassCastException if the stream
     * does not match this layout.
     */
    private void readExternal4593500928090779033L (ObjectInput theInput)
            throws ClassNotFoundException, IOException
    {
        accessControlRuleSelector = (AccessControlRuleSelector)theInput.readObject();
        grantPermissions = (AccessPermissionSet)theInput.readObject();
        denyPermissions = (AccessPermissionSet)theInput.readObject();
        absoluteDenyPermissions = (AccessPermissionSet)theInput.readObject();
        grantEntryId = (ObjectIdentifier)theInput.readObject();
        denyEntryId = (ObjectIdentifier)theInput.readObject();
        absoluteDenyEntryId = (ObjectIdentifier)theInput.readObject();
    }

    /**
     * Older layout: the selector parts arrive one by one, interleaved with the permission sets,
     * and no entry identifiers are present, so those stay null after this read.
     */
    private void readExternal1072418254553084241L (ObjectInput theInput)
            throws ClassNotFoundException, IOException
    {
        absoluteDenyPermissions = (AccessPermissionSet)theInput.readObject();
        // A primitive boolean sits between two objects here, so the read order must match exactly.
        accessControlRuleSelector.setAllExceptPrincipal(theInput.readBoolean());
        denyPermissions = (AccessPermissionSet)theInput.readObject();
        accessControlRuleSelector.setDomainRef((AdminDomainRef)theInput.readObject());
        grantPermissions = (AccessPermissionSet)theInput.readObject();
        accessControlRuleSelector.setPrincipalRef((WTPrincipalReference)theInput.readObject());
        // The state travels as its name, not as a State object.
        String stateName = (String)theInput.readObject();
        try
        {
            // First tries a general enumerated-type lookup of the name; if that rejects it with
            // WTInvalidParameterException, the name is resolved directly as a lifecycle State
            // instead.
            State state = (State)EnumeratedTypeUtil.toEnumeratedType(stateName);
            accessControlRuleSelector.setState(state);
        }
        catch (WTInvalidParameterException e)
        {
            accessControlRuleSelector.setState(State.toState(stateName));
        }

        // The type identifier is the last item in this layout.
        accessControlRuleSelector.setTypeId((String)theInput.readObject());
    }

    public AdminDomainRef getDomainRef ()
    {
        return accessControlRuleSelector.getDomainRef();
    }

    protected void setDomainRef (AdminDomainRef domainRef)
    {
        accessControlRuleSelector.setDomainRef(domainRef);
    }

    public String getTypeId ()
    {
        return accessControlRuleSelector.getTypeId();
    }

    protected void setTypeId (String typeId)
    {
        accessControlRuleSelector.setTypeId(typeId);
    }


    public State getState ()
    {
        return accessControlRuleSelector.getState();
    }

    protected void setState (State state)
    {
        accessControlRuleSelector.setState(state);
    }

    /**
     * Returns the rule's own selector object, so changes made through it change this rule.
     */
    protected AccessControlRuleSelector getAccessControlRuleSelector ()
    {
        return accessControlRuleSelector;
    }

    protected void setAccessControlRuleSelector (AccessControlRuleSelector accessRuleSelector)
    {
        this.accessControlRuleSelector = accessRuleSelector;
    }

    /**
     * Builds the selector through the AccessControlRuleSelector and passes on any WTException it
     * raises.
     */
    protected AccessSelector getSelector() throws WTException
    {
        return accessControlRuleSelector.getSelector();
    }

    public boolean isAllExceptPrincipal ()
    {
        return accessControlRuleSelector.getAllExceptPrincipal();
    }

    public void setAllExceptPrincipal (boolean allExceptPrincipal)
    {
        accessControlRuleSelector.setAllExceptPrincipal(allExceptPrincipal);
    }

    /**
     * Get the reference to the role or user to whom this rule applies to 
     */
    public WTPrincipalReference getPrincipalRef ()
    {
        return accessControlRuleSelector.getPrincipalRef();
    }

    protected void setPrincipalRef (WTPrincipalReference principalRef)
    {
        accessControlRuleSelector.setPrincipalRef(principalRef);
    }

    public AccessPermissionSet getGrantPermissions ()
    {
        return this.grantPermissions;
    }

    public void setGrantPermissions (AccessPermissionSet theSet)
    {
        this.grantPermissions = theSet;
    }

    public AccessPermissionSet getDenyPermissions ()
    {
        return this.denyPermissions;
    }

    public void setDenyPermissions (AccessPermissionSet theSet)
    {
        this.denyPermissions = theSet;
    }

    public AccessPermissionSet getAbsoluteDenyPermissions ()
    {
        return this.absoluteDenyPermissions;
    }

    public void setAbsoluteDenyPermissions (AccessPermissionSet theSet)
    {
        this.absoluteDenyPermissions = theSet;
    }

    public ObjectIdentifier getGrantEntryId ()
    {
        return grantEntryId;
    }

    public void setGrantEntryId (ObjectIdentifier id)
    {
        this.grantEntryId = id;
    }

    public ObjectIdentifier getDenyEntryId ()
    {
        return denyEntryId;
    }

    public void setDenyEntryId (ObjectIdentifier id)
    {
        this.denyEntryId = id;
    }

    public ObjectIdentifier getAbsoluteDenyEntryId ()
    {
        return absoluteDenyEntryId;
    }

    public void setAbsoluteDenyEntryId (ObjectIdentifier id)
    {
        this.absoluteDenyEntryId = id;
    }

    public AccessControlRule()
    {

    }

    /**
     * Domain, type name and principal must be non-null, and the type name must resolve to a
     * persisted type; each failure throws WTInvalidParameterException naming the bad parameter.
     * The state may be null.
     */
    public AccessControlRule (AdminDomainRef adminDomain, String typeName, State state, WTPrincipalReference principalRef)
    {

        if (adminDomain == null)
        {
            Object[] params =
            {
                "a_DomainRef"
            };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, adminResource.NULL_PARAMETER, params);
        }
        if (typeName == null)
        {
            Object[] params =
            {
                "a_ExternalTypeId"
            };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, adminResource.NULL_PARAMETER, params);
        }
        if (principalRef == null)
        {
            Object[] params =
            {
                "a_PrincipalRef"
            };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, adminResource.NULL_PARAMETER, params);
        }

        // The domain is stored before the type check, but a failed check throws, so the caller
        // never receives a half-built rule.
        accessControlRuleSelector.setDomainRef(adminDomain);

        // Resolves the external type name to make sure it names a persisted type before it is
        // stored.
        if (null == TypedUtility.getPersistedType(typeName))
        {
            Object[] params =
            {
                "a_ExternalTypeId"
            };
            throw new WTInvalidParameterException(null, ADMIN_RESOURCE, adminResource.INVALID_PARAMETER, params);
        }

        accessControlRuleSelector.setTypeId(typeName);

        accessControlRuleSelector.setState(state);
        accessControlRuleSelector.setPrincipalRef(principalRef);
    }
    
    /**
     * Builds a rule from an existing AccessSelector: the domain comes from the selector owner's
     * key, the type is converted to its external identifier, and the selector's state name is
     * mapped to a State.
     */
    protected AccessControlRule (AccessSelector selector, 
                                    WTPrincipalReference principalRef, 
                                    boolean isAllExceptPrincipal)
                                    
        throws WTException
    {
        // set domain
        AdminDomainRef domainRef = AdminDomainRef.newAdminDomainRef((ObjectIdentifier)selector.getOwnerRef().getKey());
        accessControlRuleSelector.setDomainRef(domainRef);
        
        // set type
        String externalEntryType = TypedUtility.getExternalTypeIdentifier(selector.getTypeId());
        // A type with no external identifier is rejected with a WTException that has no message.
        if (externalEntryType == null)
            throw new WTException();
        accessControlRuleSelector.setTypeId(externalEntryType);        
        
        // set state; "ALL" means no specific state
        String lifecycleString = selector.getStateName();
        // A state name of "ALL" yields a null state, so the rule is not limited to one state; any
        // other name, for example one naming a single lifecycle state, is resolved through
        // State.toState.
        State state = lifecycleString.equals("ALL") ? null : State.toState(lifecycleString);        
        accessControlRuleSelector.setState(state);        
        
        // set principal 
        accessControlRuleSelector.setPrincipalRef(principalRef);
        
        // set all except      
        accessControlRuleSelector.setAllExceptPrincipal(isAllExceptPrincipal);
    }

    /**
     * A <tt>rule</tt> is equal to this <tt>rule</tt> if both have equal selectors and
     * equal grant, deny and absolute deny permissions.
     * 
     * @param other the <tt>rule</tt> to compare
     * @return whether two <tt>rule</tt>s have same data
     */
    @Override
    public boolean equals (Object other)
    {
        boolean equals = false;

        // The instanceof test also returns false for null.
        if (!(other instanceof AccessControlRule))
            return equals;

        AccessControlRule anotherRule = (AccessControlRule) other;

        // Each of the four fields is compared null-safely, and the first mismatch makes the result
        // false.
        boolean isSame = accessControlRuleSelector == null ? anotherRule.accessControlRuleSelector == null : accessControlRuleSelector.equals(anotherRule.accessControlRuleSelector);
        isSame = isSame && (grantPermissions == null ? anotherRule.grantPermissions == null : grantPermissions.equals(anotherRule.grantPermissions));
        isSame = isSame && (denyPermissions == null ? anotherRule.denyPermissions == null : denyPermissions.equals(anotherRule.denyPermissions));
        isSame = isSame && (absoluteDenyPermissions == null ? anotherRule.absoluteDenyPermissions == null : absoluteDenyPermissions.equals(anotherRule.absoluteDenyPermissions));

        return isSame;
    }


    @Override
    public int hashCode()
    {
        // Uses the same four fields as equals, so equal rules hash alike. With all four null the
        // result is 11*13*17*19*23 = 1062347.
        int prime = 11;
        prime = prime * 13 + (accessControlRuleSelector != null ? accessControlRuleSelector.hashCode() : 0);

        prime = prime * 17 + (grantPermissions != null ? grantPermissions.hashCode() : 0);
        prime = prime * 19 + (denyPermissions != null ? denyPermissions.hashCode() : 0);
        prime = prime * 23 + (absoluteDenyPermissions != null ? absoluteDenyPermissions.hashCode() : 0);

        return prime;
    }

    @Override
    public String toString ()
    {
        // Produces "[" + selector text + "GRANT: g, DENY: d, ABSOLUTEDENY: a]", with no separator
        // between the selector text and "GRANT:" and with "null" for an unset permission set.
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("[");
        strBuffer.append(accessControlRuleSelector.toString());

        strBuffer.append("GRANT: ");
        if (grantPermissions != null)
            strBuffer.append(grantPermissions.getDisplay() + ", ");
        else
            strBuffer.append("null, ");

        strBuffer.append("DENY: ");
        if (denyPermissions != null)
            strBuffer.append(denyPermissions.getDisplay() + ", ");
        else
            strBuffer.append("null, ");

        strBuffer.append("ABSOLUTEDENY: ");
        if (absoluteDenyPermissions != null)
            strBuffer.append(absoluteDenyPermissions.getDisplay());
        else
            strBuffer.append("null");

        strBuffer.append("]");

        return strBuffer.toString();
    }
}
