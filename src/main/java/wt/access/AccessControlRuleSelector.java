package wt.access;

import java.io.InvalidClassException;

import wt.admin.AdminDomainRef;
import wt.fc.EnumeratedTypeUtil;
import wt.lifecycle.State;
import wt.org.WTPrincipalReference;
import wt.type.TypedUtility;
import wt.util.WTException;

/**
 * for internal use
 * class used to uniquely identify a rule
 */
class AccessControlRuleSelector implements java.io.Externalizable {
    private static final String CLASSNAME = AccessControlRuleSelector.class.getName();

    static final long serialVersionUID = 1;

    // These members together uniquely identify a rule
    private AdminDomainRef domainRef;
    private String typeId;
    private State state;
    private boolean allExceptPrincipal;
    private WTPrincipalReference principalRef;

    private static final long EXTERNALIZATION_VERSION_UID = -1240264379531949797L;

    @Override
    public void writeExternal(java.io.ObjectOutput output)
            throws java.io.IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        // Fields are written in this order, and readExternal1240264379531949797L reads them back
        // in the same order. Adding, removing or reordering a field needs a new
        // EXTERNALIZATION_VERSION_UID and a reader for it.
        output.writeObject(domainRef);
        output.writeObject(typeId);
        // The state goes into the stream as its string value and becomes a State again on read.
        // Null is written as null, so a selector meaning all states keeps that meaning after a
        // round trip.
        output.writeObject((state == null) ? null : state.getStringValue());
        output.writeBoolean(allExceptPrincipal);
        output.writeObject(principalRef);
    }

    @Override
    public void readExternal(java.io.ObjectInput input)
            throws java.io.IOException, ClassNotFoundException {
        long version = input.readLong();

        // Only this exact version is read; any other value fails with InvalidClassException before
        // any field is read.
        if (version == EXTERNALIZATION_VERSION_UID) {
            readExternal1240264379531949797L(input);
        } else {
            throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + version
                            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
    }

    private void readExternal1240264379531949797L(java.io.ObjectInput input)
            throws java.lang.ClassNotFoundException, java.io.IOException {
        domainRef = (AdminDomainRef) input.readObject();
        typeId = (String) input.readObject();
        state = (State) EnumeratedTypeUtil.toEnumeratedType((String) input.readObject());
        // a null state stands for all states, resolved in getSelector
        allExceptPrincipal = input.readBoolean();
        principalRef = (WTPrincipalReference) input.readObject();
    }

    /**
     * Constructor
     *
     * @param domainRef   - the domain for this rule
     * @param typeId      - the type id for this rule
     * @param state       - the state for this rule
     * @param allExceptPr - the all except principal value for this rule
     * @param pRef        - the principal reference for this rule
     **/
    public AccessControlRuleSelector(AdminDomainRef domainRef, String typeId, State state, boolean allExceptPr,
            WTPrincipalReference pRef) {
        this.domainRef = domainRef;
        this.typeId = typeId;
        this.state = state;
        allExceptPrincipal = allExceptPr;
        principalRef = pRef;
    }

    /**
     * Externalizable needs a public no-argument constructor; readExternal then fills every field.
     */
    public AccessControlRuleSelector() {}

    /**
     * for getting the AdminDomainRef for this rule
     *
     * @return - the AdminDomainRef for this rule
     **/
    protected AdminDomainRef getDomainRef() {
        return domainRef;
    }

    /**
     * Setters change fields that equals and hashCode use, so a selector must not be changed while
     * it is a key in a hash set or map, as findAccessControlRules uses it.
     */
    protected void setDomainRef(AdminDomainRef adminDomainRef) {
        this.domainRef = adminDomainRef;
    }

    /**
     * for getting the type id for this rule
     *
     * @return - the type id for this rule
     **/
    protected String getTypeId() {
        return typeId;
    }

    protected void setTypeId(String id) {
        this.typeId = id;
    }

    /**
     * for getting the State for this rule
     *
     * @return - the State for this rule
     **/
    protected State getState() {
        return state;
    }

    protected void setState(State state) {
        this.state = state;
    }

    /**
     * for getting the all except principal value for this rule
     *
     * @return - the all except principal value for this rule
     **/
    protected boolean getAllExceptPrincipal() {
        return allExceptPrincipal;
    }

    protected void setAllExceptPrincipal(boolean allExceptPr) {
        allExceptPrincipal = allExceptPr;
    }

    /**
     * for getting the principal reference for this rule
     *
     * @return - the principal reference for this rule
     **/
    protected WTPrincipalReference getPrincipalRef() {
        return principalRef;
    }

    protected void setPrincipalRef(WTPrincipalReference pref) {
        this.principalRef = pref;
    }

    /**
     * for creating an AccessSelector based off the information contained in this
     * rule
     *
     * @return - the AccessSelector created by this rule
     * @throws WTException
     **/
    protected AccessSelector getSelector() throws WTException {
        // "ALL" is the same marker the AccessPolicyRule lookup queries put in place of a null
        // state name, so both sides agree on the all-states rule.
        String state = null;
        if (this.state == null) {
            state = "ALL";
        } else {
            state = this.state.toString();
        }

        // Any WTException from resolving typeId to its persisted type reaches the caller.
        return AccessSelector.newAccessSelector(domainRef, TypedUtility.getPersistedType(typeId), state);
    }

    /**
     * for creating a printable version of this rule
     *
     * @return - a printable version of this rule
     **/
    @Override
    public String toString() {
        // Every field, the last included, is followed by ", "; the state shows its display text
        // rather than its stored string value.
        StringBuffer result = new StringBuffer();

        // add the AdminDomainRef information (may be null)
        result.append("AdminDomainRef: ");
        if (domainRef != null) {
            result.append(domainRef + ", ");
        } else {
            result.append("null, ");
        }

        // add the type information (may be null)
        result.append("Type: ");
        if (typeId != null) {
            result.append(typeId + ", ");
        } else {
            result.append("null, ");
        }

        // add the state information (may be null)
        result.append("State: ");
        if (state != null) {
            result.append(state.getDisplay() + ", ");
        } else {
            result.append("null, ");
        }

        // add the principal reference information (may be null)
        result.append("PrincipalReference: ");
        if (principalRef != null) {
            result.append(principalRef + ", ");
        } else {
            result.append("null, ");
        }

        // add the allExceptPrincipal information (never null)
        result.append("AllExceptPrinciapl: " + allExceptPrincipal + ", ");

        // return the resulting buffer's string version
        return result.toString();
    }

    /**
     * for determining if another object equals this rule
     *
     * @param o - the other object being tested
     * @return - true if the other object equals this rule, false otherwise
     **/
    @Override
    public boolean equals(Object o) {
        // has to be an AccessControlRuleSelector to be equal to this one
        if (!(o instanceof AccessControlRuleSelector)) {
            return false;
        }
        AccessControlRuleSelector other = (AccessControlRuleSelector) o;

        // all AccessControlRuleSelector members must be equal to each be equal
        return (domainRef == null ? other.domainRef == null : domainRef.equals(other.domainRef))
                && (typeId == null ? other.typeId == null : typeId.equals(other.typeId))
                && (state == null ? other.state == null : state.equals(other.state))
                && allExceptPrincipal == other.allExceptPrincipal
                && (principalRef == null ? other.principalRef == null : principalRef.equals(other.principalRef));
    }

    /**
     * for creating hash code for this rule
     *
     * @return - the hash code for this rule
     **/
    @Override
    public int hashCode() {
        int result = 1;

        // With every reference null and allExceptPrincipal false the result is
        // ((((1*3)*5)*7)*11)*13 = 15015; with allExceptPrincipal true it is (1155+1)*13 = 15028.
        // Overflow from real hash codes simply wraps.
        result = result * 3 + (domainRef != null ? domainRef.hashCode() : 0);
        result = result * 5 + (typeId != null ? typeId.hashCode() : 0);
        result = result * 7 + (state != null ? state.hashCode() : 0);
        result = result * 11 + (allExceptPrincipal ? 1 : 0);
        result = result * 13 + (principalRef != null ? principalRef.hashCode() : 0);

        return result;
    }
}
