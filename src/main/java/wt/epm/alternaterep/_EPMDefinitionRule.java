/*
 * Holds the stored attributes of an alternate-representation definition rule: enumerated action,
 * representation and rule types, integer order and level, length-limited statement, scope path and
 * substitute id strings, substitute info, and references to a representation, a parent rule and a
 * referenced rule. Each setter runs its package-private validator before assigning, so a veto
 * leaves the old value untouched. The string validators resolve their length limits once from
 * introspection metadata into static fields, falling back to fixed defaults. Two persistence paths
 * exist: a versioned stream form (writeExternal/readExternal through readVersion) and a
 * named-column database form (PersistentStoreIfc/PersistentRetrieveIfc), and each read must mirror
 * its write order exactly.
 */
package wt.epm.alternaterep;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.alternaterep.AlternateRepDefinitionRule;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _EPMDefinitionRule extends WTObject implements AlternateRepRule, EPMAlternateRepDefinitionRule , AlternateRepDefinitionRule
    , Externalizable
{
    /**
     * Stays at 1; compatibility of the externalized layout is checked with
     * EXTERNALIZATION_VERSION_UID instead.
     */
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.epm.alternaterep.alternaterepResource";
    /**
     * Names the concrete EPMDefinitionRule rather than this abstract base, so introspection
     * lookups, veto messages and getConceptualClassname all use the subclass's metadata.
     */
    static final String CLASSNAME = EPMDefinitionRule.class.getName();
    /**
     * These public property-name constants hold the same literals that the validators,
     * PropertyChangeEvents and database column names use.
     */
    public static final String ACTION_TYPE = "actionType";
    /**
     * Non-null whenever set through setActionType, but may be null after construction, or after a
     * read that finds no stored value.
     */
    EPMRuleActionType actionType;
    public static final String REPRESENTATION_TYPE = "representationType";
    EPMRepRuleType representationType;
    public static final String ORDER = "order";
    int order;
    public static final String STATEMENT = "statement";

    public EPMRuleActionType getActionType()
    {
        return actionType;
    }

    public void setActionType(EPMRuleActionType _actionType)
        throws WTPropertyVetoException
    {
        // Validation runs first so that a veto exception leaves the previous value in place.
        actionTypeValidate(_actionType);
        this.actionType = _actionType;
    }

    /**
     * The only rule is non-null; the veto carries the NULL_VALUE message, the property display
     * name and an event with the old and proposed values.
     */
    void actionTypeValidate(EPMRuleActionType _actionType) throws WTPropertyVetoException
    {
        if (_actionType == null)
        {
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] {
                new PropertyDisplayName(CLASSNAME, "actionType")
            }, new PropertyChangeEvent(this, "actionType", this.actionType, _actionType));
        }
    }

    public EPMRepRuleType getRepresentationType()
    {
        return representationType;
    }

    public void setRepresentationType(EPMRepRuleType _representationType)
        throws WTPropertyVetoException
    {
        representationTypeValidate(_representationType);
        this.representationType = _representationType;
    }

    /**
     * Accepts every value, null included.
     */
    void representationTypeValidate(EPMRepRuleType _representationType) throws WTPropertyVetoException
    {
    }

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int _order)
        throws WTPropertyVetoException
    {
        orderValidate(_order);
        this.order = _order;
    }

    /**
     * Accepts every int, including zero and negatives.
     */
    void orderValidate(int _order) throws WTPropertyVetoException
    {
    }

    /**
     * -1 marks the limit as not yet resolved; the first statementValidate call replaces it, and
     * all instances share the result.
     */
    static int STATEMENT_UPPER_LIMIT = -1;
    String statement;
    public static final String LEVEL = "level";
    int level;
    public static final String SCOPE_PATH = "scopePath";

    public String getStatement()
    {
        return statement;
    }

    public void setStatement(String _statement)
        throws WTPropertyVetoException
    {
        statementValidate(_statement);
        this.statement = _statement;
    }

    /**
     * Resolves the limit on first use, then vetoes a non-null statement whose stored length fails
     * checkStoredLength. The reported limit is capped by what the database can hold: for example,
     * with the fallback limit 2000, the message shows DB_MAX_SQL_STRING_SIZE /
     * DB_MAX_BYTES_PER_CHAR instead whenever that quotient is below 2000. Null always passes.
     */
    void statementValidate(String _statement) throws WTPropertyVetoException
    {
        // Any value below 1, not only the initial -1, triggers a fresh lookup on the next call.
        if (STATEMENT_UPPER_LIMIT < 1)
            try
            {
                // Only WTIntrospectionException leads to the fallback; any other failure from the
                // lookup or the Integer cast propagates to the setter's caller.
                STATEMENT_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("statement").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException exception)
            {
                // The fallback is stored in the static field, so later calls do not retry
                // introspection.
                STATEMENT_UPPER_LIMIT = 2000;
            }
        if (_statement != null && !PersistenceHelper.checkStoredLength(_statement.toString(), STATEMENT_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] {
                new PropertyDisplayName(CLASSNAME, "statement"), String.valueOf(Math.min(STATEMENT_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "statement", this.statement, _statement));
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int _level)
        throws WTPropertyVetoException
    {
        levelValidate(_level);
        this.level = _level;
    }

    /**
     * Accepts every int, including zero and negatives.
     */
    void levelValidate(int _level) throws WTPropertyVetoException
    {
    }

    /**
     * Same lazy scheme as STATEMENT_UPPER_LIMIT, with a fallback of 4000 in scopePathValidate.
     */
    static int SCOPE_PATH_UPPER_LIMIT = -1;
    String scopePath;
    public static final String SUBSTITUTE_ND_ID = "substituteNdID";

    /**
     * Protected, unlike most accessors here, so only subclasses and classes in this package can
     * read or change the scope path.
     */
    protected String getScopePath()
    {
        return scopePath;
    }

    protected void setScopePath(String _scopePath)
        throws WTPropertyVetoException
    {
        scopePathValidate(_scopePath);
        this.scopePath = _scopePath;
    }

    /**
     * Same steps as statementValidate: lazy limit (4000 on introspection failure), null passes,
     * and an over-length value is vetoed with the capped limit in the message.
     */
    void scopePathValidate(String _scopePath) throws WTPropertyVetoException
    {
        if (SCOPE_PATH_UPPER_LIMIT < 1)
            try
            {
                SCOPE_PATH_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("scopePath").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException exception)
            {
                SCOPE_PATH_UPPER_LIMIT = 4000;
            }
        if (_scopePath != null && !PersistenceHelper.checkStoredLength(_scopePath.toString(), SCOPE_PATH_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] {
                new PropertyDisplayName(CLASSNAME, "scopePath"), String.valueOf(Math.min(SCOPE_PATH_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "scopePath", this.scopePath, _scopePath));
    }

    /**
     * Same lazy scheme, with a fallback of 200 in substituteNdIDValidate.
     */
    static int SUBSTITUTE_ND_ID_UPPER_LIMIT = -1;
    String substituteNdID;
    public static final String RULE_TYPE = "ruleType";
    EPMDefinitionRuleType ruleType;
    public static final String SUBSTITUTE_REP_INFO = "substituteRepInfo";
    EPMSubstituteRepInfo substituteRepInfo;
    public static final String REFERENCED_RULE_REFERENCE = "referencedRuleReference";
    /**
     * Has only a protected setter in this class and no column in the database path; it travels
     * only in non-PDS streams.
     */
    ObjectReference referencedRuleReference;
    /**
     * Required: its validator rejects null and references without a referenced class.
     */
    ObjectReference representationReference;
    /**
     * Optional: null is accepted, and only a reference to a non-AlternateRepRule class is
     * rejected.
     */
    ObjectReference parentReference;

    public String getSubstituteNdID()
    {
        return substituteNdID;
    }

    public void setSubstituteNdID(String _substituteNdID)
        throws WTPropertyVetoException
    {
        substituteNdIDValidate(_substituteNdID);
        this.substituteNdID = _substituteNdID;
    }

    /**
     * Same steps as statementValidate: lazy limit (200 on introspection failure), null passes,
     * over-length values are vetoed.
     */
    void substituteNdIDValidate(String _substituteNdID) throws WTPropertyVetoException
    {
        if (SUBSTITUTE_ND_ID_UPPER_LIMIT < 1)
            try
            {
                SUBSTITUTE_ND_ID_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("substituteNdID").getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException exception)
            {
                SUBSTITUTE_ND_ID_UPPER_LIMIT = 200;
            }
        if (_substituteNdID != null && !PersistenceHelper.checkStoredLength(_substituteNdID.toString(), SUBSTITUTE_ND_ID_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] {
                new PropertyDisplayName(CLASSNAME, "substituteNdID"), String.valueOf(Math.min(SUBSTITUTE_ND_ID_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "substituteNdID", this.substituteNdID, _substituteNdID));
    }

    public EPMDefinitionRuleType getRuleType()
    {
        return ruleType;
    }

    public void setRuleType(EPMDefinitionRuleType _ruleType)
        throws WTPropertyVetoException
    {
        ruleTypeValidate(_ruleType);
        this.ruleType = _ruleType;
    }

    /**
     * Accepts every value, null included.
     */
    void ruleTypeValidate(EPMDefinitionRuleType _ruleType) throws WTPropertyVetoException
    {
    }

    public EPMSubstituteRepInfo getSubstituteRepInfo()
    {
        return substituteRepInfo;
    }

    public void setSubstituteRepInfo(EPMSubstituteRepInfo _substituteRepInfo)
        throws WTPropertyVetoException
    {
        substituteRepInfoValidate(_substituteRepInfo);
        this.substituteRepInfo = _substituteRepInfo;
    }

    /**
     * Accepts every value, null included.
     */
    void substituteRepInfoValidate(EPMSubstituteRepInfo _substituteRepInfo) throws WTPropertyVetoException
    {
    }

    protected void setReferencedRuleReference(ObjectReference _referencedRuleReference)
        throws WTPropertyVetoException
    {
        referencedRuleReferenceValidate(_referencedRuleReference);
        this.referencedRuleReference = _referencedRuleReference;
    }

    /**
     * Accepts every value, null included.
     */
    void referencedRuleReferenceValidate(ObjectReference _referencedRuleReference) throws WTPropertyVetoException
    {
    }

    /**
     * Resolves the stored reference through getObject and returns null when no reference is set;
     * the cast relies on the type check made when the reference was set through the setter.
     */
    public AlternateRepresentation getRepresentation()
    {
        return representationReference != null ? (AlternateRepresentation)representationReference.getObject() : null;
    }

    public ObjectReference getRepresentationReference()
    {
        return representationReference;
    }

    /**
     * A null argument becomes a null reference, which setRepresentationReference then vetoes as a
     * missing required attribute, so the representation cannot be cleared this way.
     */
    public void setRepresentation(AlternateRepresentation _representation)
        throws WTPropertyVetoException, WTException
    {
        setRepresentationReference(_representation != null ? ObjectReference.newObjectReference(_representation) : null);
    }

    public void setRepresentationReference(ObjectReference _representationReference)
        throws WTPropertyVetoException
    {
        representationReferenceValidate(_representationReference);
        this.representationReference = _representationReference;
    }

    /**
     * First rejects null or class-less references with REQUIRED_ATTRIBUTE, then rejects references
     * whose class is not an AlternateRepresentation with WRONG_TYPE.
     */
    void representationReferenceValidate(ObjectReference _representationReference) throws WTPropertyVetoException{
        if (_representationReference == null || _representationReference.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] {
                new PropertyDisplayName(CLASSNAME, "representationReference")
            }, new PropertyChangeEvent(this, "representationReference", this.representationReference, _representationReference));
        if (_representationReference != null && _representationReference.getReferencedClass() != null)
        {
            if (!AlternateRepresentation.class.isAssignableFrom(_representationReference.getReferencedClass()))
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] {
                    new PropertyDisplayName(CLASSNAME, "representationReference"), "ObjectReference"
                }, new PropertyChangeEvent(this, "representationReference", this.representationReference, _representationReference));
        }
    }

    public AlternateRepRule getParent()
    {
        // Null when no parent reference is set; otherwise the referenced object is resolved and
        // cast to AlternateRepRule.
        return parentReference != null ? (AlternateRepRule)parentReference.getObject() : null;
    }

    public ObjectReference getParentReference()
    {
        return parentReference;
    }

    public void setParent(AlternateRepRule _parent)
        throws WTPropertyVetoException, WTException
    {
        // Unlike setRepresentation, passing null here clears the parent, because
        // parentReferenceValidate accepts a null reference.
        setParentReference(_parent != null ? ObjectReference.newObjectReference(_parent) : null);
    }

    public void setParentReference(ObjectReference _parentReference)
        throws WTPropertyVetoException
    {
        parentReferenceValidate(_parentReference);
        this.parentReference = _parentReference;
    }

    /**
     * A null reference, or one with no referenced class, passes; only a reference to a class that
     * is not an AlternateRepRule is vetoed.
     */
    void parentReferenceValidate(ObjectReference _parentReference) throws WTPropertyVetoException
    {
        if (_parentReference != null && _parentReference.getReferencedClass() != null)
        {
            if (!AlternateRepRule.class.isAssignableFrom(_parentReference.getReferencedClass()))
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] {
                    new PropertyDisplayName(CLASSNAME, "parentReference"), "ObjectReference"
                }, new PropertyChangeEvent(this, "parentReference", parentReference, _parentReference));
        }
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Prefers the introspected display name; if introspection fails, it falls back to the tail of
     * the conceptual class name taken at '.'.
     */
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException exception)
        {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * Written first in every stream; readVersion compares the value it reads against this constant
     * to pick the reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -5199577601691539303L;

    /**
     * Writes the version, then the superclass state, then the fields in a fixed order that
     * readVersion_5199577601691539303L reads back one for one; enums go out as their string
     * values, and a null enum is written as null.
     */
    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(actionType == null ? ((Object) (null)) : actionType.getStringValue());
        output.writeInt(level);
        output.writeInt(order);
        output.writeObject(parentReference);
        output.writeObject(representationReference);
        output.writeObject(representationType == null ? ((Object) (null)) : representationType.getStringValue());
        output.writeObject(ruleType == null ? ((Object) (null)) : ruleType.getStringValue());
        output.writeObject(scopePath);
        output.writeObject(statement);
        output.writeObject(substituteNdID);
        output.writeObject(substituteRepInfo);
        // The referenced-rule reference is appended only for non-PDS streams; the reader applies
        // the matching PDSObjectInput test, and if the two ends disagree on stream kind, the last
        // object is missed or read out of place.
        if (!(output instanceof PDSObjectOutput))
            output.writeObject(referencedRuleReference);
    }

    /**
     * Lets subclasses write only the WTObject state, without this class's fields.
     */
    protected void super_writeExternal_EPMDefinitionRule(ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }

    /**
     * Reads the leading version long and dispatches with superDone false, so the superclass state
     * is read as part of the same call.
     */
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long versionUID = input.readLong();
        readVersion((EPMDefinitionRule)this, input, versionUID, false, false);
    }

    /**
     * Lets subclasses read only the WTObject state, without this class's fields.
     */
    protected void super_readExternal_EPMDefinitionRule(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    /**
     * Database form: each field goes to a named column; enums are stored via toString (the stream
     * form uses getStringValue), and referencedRuleReference is not stored.
     */
    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
        super.writeExternal(store);
        store.setString("actionType", actionType == null ? ((String) (null)) : actionType.toString());
        store.setInt("level", level);
        store.setInt("order", order);
        store.writeObject("parentReference", parentReference, ObjectReference.class, true);
        store.writeObject("representationReference", representationReference, ObjectReference.class, true);
        store.setString("representationType", representationType == null ? ((String) (null)) : representationType.toString());
        store.setString("ruleType", ruleType == null ? ((String) (null)) : ruleType.toString());
        store.setString("scopePath", scopePath);
        store.setString("statement", statement);
        store.setString("substituteNdID", substituteNdID);
        store.writeObject("substituteRepInfo", substituteRepInfo, EPMSubstituteRepInfo.class, false);
    }

    /**
     * Reads the columns written by the store method; each enum column is matched first against the
     * class's constrained enum, then against the enum type's own parser.
     */
    public void readExternal(PersistentRetrieveIfc retrieve)
        throws SQLException, DatastoreException
    {
        super.readExternal(retrieve);
        String value = retrieve.getString("actionType");
        // A null column leaves actionType at whatever value it already had; representationType and
        // ruleType below follow the same rule.
        if (value != null)
        {
            actionType = (EPMRuleActionType)ClassInfo.getConstrainedEnum(getClass(), "actionType", value);
            if (actionType == null)
                actionType = EPMRuleActionType.toEPMRuleActionType(value);
        }
        level = retrieve.getInt("level");
        order = retrieve.getInt("order");
        parentReference = (ObjectReference)retrieve.readObject("parentReference", parentReference, ObjectReference.class, true);
        representationReference = (ObjectReference)retrieve.readObject("representationReference", representationReference, ObjectReference.class, true);
        value = retrieve.getString("representationType");
        if (value != null)
        {
            representationType = (EPMRepRuleType)ClassInfo.getConstrainedEnum(getClass(), "representationType", value);
            if (representationType == null)
                representationType = EPMRepRuleType.toEPMRepRuleType(value);
        }
        value = retrieve.getString("ruleType");
        if (value != null)
        {
            ruleType = (EPMDefinitionRuleType)ClassInfo.getConstrainedEnum(getClass(), "ruleType", value);
            if (ruleType == null)
                ruleType = EPMDefinitionRuleType.toEPMDefinitionRuleType(value);
        }
        scopePath = retrieve.getString("scopePath");
        statement = retrieve.getString("statement");
        substituteNdID = retrieve.getString("substituteNdID");
        substituteRepInfo = (EPMSubstituteRepInfo)retrieve.readObject("substituteRepInfo", substituteRepInfo, EPMSubstituteRepInfo.class, false);
    }

    /**
     * Reads the current stream layout in exactly the order writeExternal wrote it; a superDone of
     * true skips the superclass read because a caller has already done it.
     */
    boolean readVersion_5199577601691539303L(ObjectInput input, long versionUID, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        if (!superDone)
            super.readExternal(input);
        String value = (String)input.readObject();
        try
        {
            // Tries the generic enumerated-type lookup first and falls back to the type's own
            // parser if the generic lookup rejects the value.
            actionType = (EPMRuleActionType)EnumeratedTypeUtil.toEnumeratedType(value);
        }
        catch (WTInvalidParameterException e)
        {
            actionType = EPMRuleActionType.toEPMRuleActionType(value);
        }
        level = input.readInt();
        order = input.readInt();
        parentReference = (ObjectReference)input.readObject();
        representationReference = (ObjectReference)input.readObject();
        value = (String)input.readObject();
        try
        {
            representationType = (EPMRepRuleType)EnumeratedTypeUtil.toEnumeratedType(value);
        }
        catch (WTInvalidParameterException e)
        {
            representationType = EPMRepRuleType.toEPMRepRuleType(value);
        }
        value = (String)input.readObject();
        try
        {
            ruleType = (EPMDefinitionRuleType)EnumeratedTypeUtil.toEnumeratedType(value);
        }
        catch (WTInvalidParameterException e)
        {
            ruleType = EPMDefinitionRuleType.toEPMDefinitionRuleType(value);
        }
        scopePath = (String)input.readObject();
        statement = (String)input.readObject();
        substituteNdID = (String)input.readObject();
        substituteRepInfo = (EPMSubstituteRepInfo)input.readObject();
        // Mirrors the PDSObjectOutput test in writeExternal, so PDS streams carry no
        // referenced-rule reference.
        if (!(input instanceof PDSObjectInput))
            referencedRuleReference = (ObjectReference)input.readObject();
        return true;
    }

    /**
     * Only the current version constant is read directly; any other value goes to readOldVersion.
     * Because readOldVersion in this class always throws, the rewrite request for PDS input is
     * reached only when readOldVersion is overridden and returns.
     */
    protected boolean readVersion(EPMDefinitionRule rule, ObjectInput input, long versionUID, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        boolean result = false;
        if (versionUID == EXTERNALIZATION_VERSION_UID)
        {
            result = readVersion_5199577601691539303L(input, versionUID, superDone);
        }
        else
        {
            result = readOldVersion(input, versionUID, passThrough, superDone);
            if ((input instanceof PDSObjectInput))
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    /**
     * Lets subclasses reach WTObject's readVersion, skipping this class's field reading.
     */
    protected boolean super_readVersion_EPMDefinitionRule(_EPMDefinitionRule rule, ObjectInput input, long versionUID, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        return super.readVersion(rule, input, versionUID, passThrough, superDone);
    }

    /**
     * Rejects every other version: for a stream whose version reads 1, the InvalidClassException
     * message names 1 as the stream value and EXTERNALIZATION_VERSION_UID as the local value.
     */
    boolean readOldVersion(ObjectInput input, long versionUID, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        throw new InvalidClassException(CLASSNAME, new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(versionUID).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }
}
