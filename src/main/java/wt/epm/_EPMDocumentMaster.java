package wt.epm;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.epm.occurrence.EPMOccurrenceTable;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectReference;
import wt.fc.fcResource;
import wt.generic.GenericType;
import wt.iba.value.AttributeContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.introspectionResource;
import wt.org.WTPrincipalReference;
import wt.part.QuantityUnit;
import wt.type.TypeDefinitionReference;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Abstract persistent master for EPM documents. It holds the identity fields (number, name, CAD
 * name), the application and type enumerations, and references to the container, organization,
 * occurrence table and type definition. It defines two externalized forms: a versioned stream and
 * a persistent-store row. In both, the write order and the read order must stay in step.
 */
public abstract class _EPMDocumentMaster extends wt.enterprise.Master
        implements wt.doc.DocumentMaster, wt.fc.UniquelyIdentified,
        wt.epm.EPMObject, wt.ufid.Federatable, wt.org.OrganizationOwnedMaster,
        wt.inf.container.WTContainedIdentified, wt.type.Typed,
        wt.build.BuildSourceMaster, wt.representation.RepresentableMaster,
        wt.inf.container.WTContainedFilterable,
        wt.epm.interfaces.EPMDependencyMaster,
        wt.generic.GenericizableMaster, wt.option.OptionSetAssignable,
        java.io.Externalizable {

    static final long serialVersionUID = 1;

    static final String RESOURCE =
            "wt.epm.epmResource";

    /**
     * The name of the concrete EPMDocumentMaster class, not this abstract base class. It serves as
     * the conceptual class name for introspection and in error messages.
     */
    static final String CLASSNAME = EPMDocumentMaster.class.getName();


    /**
     * Property name of the <code>number</code> field.
     *  
     * @see #getNumber
     * @see #setNumber
     **/
    public static final String NUMBER = "number";

    /**
     * The limit is static, so it is shared by all instances. The value -1 means it has not been
     * looked up yet. The first validation replaces it with the introspected UpperLimit, or with
     * 200 if introspection fails, and later calls reuse that value.
     */
    static int NUMBER_UPPER_LIMIT = -1;

    String number;

    /**
     * Gets the value of the <code>number</code> field.
     * @return The value of the <code>number</code> field
     * @see #setNumber(String)
     */

    public String getNumber()
    {
        return (String) number;
    }

    /**
     * Sets the value of the <code>number</code> field; the value is stored in upper case.
     * @param value The new value to assign to the <code>number</code> field
     * @exception WTPropertyVetoException Thrown if the new value fails validation.
     * @see #getNumber()
     */

    public void setNumber(String value)
            throws wt.util.WTPropertyVetoException {
        numberValidate(value);
        // Validation runs on the value as given, and only then is it stored in upper case. For
        // example, "abc-1" is stored as "ABC-1". A blank value never reaches this line because
        // numberValidate rejects it.
        number = value != null ? value.toUpperCase() : null;
    }

    void numberValidate(String value)
            throws wt.util.WTPropertyVetoException {
        // Once the identity is no longer changeable, any new number is vetoed before the value
        // itself is checked.
        if (!wt.fc.IdentityHelper.isChangeable(this)) {
            throw new wt.util.WTPropertyVetoException(
                    "wt.fc.fcResource",
                    fcResource.IDENTITY_NOT_CHANGEABLE,
                    new Object[]{new wt.introspection.PropertyDisplayName(
                    "wt.epm.EPMDocumentMaster", NUMBER)},
                    new java.beans.PropertyChangeEvent(this, NUMBER,
                    this.number, value));
        } else {

            // Null, empty and whitespace-only numbers are all rejected. For example, "   " has a
            // trimmed length of 0.
            if ((value == null) || (value.trim().length() == 0)) {
                throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                        fcResource.NULL_VALUE, new Object[]{
                            new wt.introspection.PropertyDisplayName(
                            "wt.epm.EPMDocumentMaster", "number")},
                        new java.beans.PropertyChangeEvent(this, "number",
                        this.number, value));
            }
            // A limit below 1 means not yet resolved, so the lookup is done lazily on first use.
            if (NUMBER_UPPER_LIMIT < 1) {
                try {
                    NUMBER_UPPER_LIMIT =
                            ((Integer) wt.introspection.WTIntrospector.getClassInfo(
                            "wt.epm.EPMDocumentMaster").getPropertyDescriptor(
                            "number").getValue("UpperLimit")).intValue();
                } catch (wt.introspection.WTIntrospectionException wte) {
                    // Set to default if this cannot be computed
                    NUMBER_UPPER_LIMIT = 200;
                }
            }

            if (value != null) {
                // The stored-length check uses the limit resolved above. The veto message reports
                // the smaller of that limit and DB_MAX_SQL_STRING_SIZE divided by
                // DB_MAX_BYTES_PER_CHAR, so the figure shown may be lower than the introspected
                // limit.
                if (!wt.fc.PersistenceHelper.checkStoredLength((value.toString()),
                        NUMBER_UPPER_LIMIT, true)) {
                    throw new wt.util.WTPropertyVetoException(
                            "wt.introspection.introspectionResource",
                            introspectionResource.UPPER_LIMIT,
                            new Object[]{new wt.introspection.PropertyDisplayName(
                            "wt.epm.EPMDocumentMaster", "number"),
                                String.valueOf(
                            Math.min(NUMBER_UPPER_LIMIT,
                            wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                            new java.beans.PropertyChangeEvent(this, "number",
                            this.number, value));
                }
            }

        }
    }

    /**
     * Property name of the <code>name</code> field.
     *  
     * @see #getName
     * @see #setName
     **/
    public static final String NAME = "name";

    /**
     * Same lazy, shared limit scheme as NUMBER_UPPER_LIMIT; the fallback here is 400.
     */
    static int NAME_UPPER_LIMIT = -1;

    String name;

    /**
     * Gets the value of the <code>name</code> field.
     * @return The value of the <code>name</code> field
     * @see #setName(String)
     */

    public String getName()
    {
        return (String) name;
    }

    /**
     * Sets the value of the <code>name</code> field.
     * @param value The new value to assign to the <code>name</code> field
     * @exception WTPropertyVetoException Thrown if the new value fails validation.
     * @see #getName()
     */

    public void setName(String value)
            throws wt.util.WTPropertyVetoException {
        nameValidate(value);
        // Unlike the number, the name is stored exactly as given, with no case change.
        name = value;
    }

    void nameValidate(String value)
            throws wt.util.WTPropertyVetoException {
        // Same rules as numberValidate: no change once the identity is fixed, no blank values, and
        // a bounded stored length.
        if (!wt.fc.IdentityHelper.isChangeable(this)) {
            throw new wt.util.WTPropertyVetoException(
                    "wt.fc.fcResource",
                    fcResource.IDENTITY_NOT_CHANGEABLE,
                    new Object[]{new wt.introspection.PropertyDisplayName(
                    "wt.epm.EPMDocumentMaster", NAME)},
                    new java.beans.PropertyChangeEvent(this, NAME,
                    this.name, value));
        } else {

            if ((value == null) || (value.trim().length() == 0)) {
                throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                        fcResource.NULL_VALUE, new Object[]{
                            new wt.introspection.PropertyDisplayName(
                            "wt.epm.EPMDocumentMaster", "name")},
                        new java.beans.PropertyChangeEvent(this, "name",
                        this.name, value));
            }
            if (NAME_UPPER_LIMIT < 1) {
                try {
                    NAME_UPPER_LIMIT =
                            ((Integer) wt.introspection.WTIntrospector.getClassInfo(
                            "wt.epm.EPMDocumentMaster").getPropertyDescriptor(
                            "name").getValue("UpperLimit")).intValue();
                } catch (wt.introspection.WTIntrospectionException wte) {
                    // Set to default if this cannot be computed
                    NAME_UPPER_LIMIT = 400;
                }
            }

            if (value != null) {
                if (!wt.fc.PersistenceHelper.checkStoredLength((value.toString()),
                        NAME_UPPER_LIMIT, true)) {
                    throw new wt.util.WTPropertyVetoException(
                            "wt.introspection.introspectionResource",
                            introspectionResource.UPPER_LIMIT,
                            new Object[]{new wt.introspection.PropertyDisplayName(
                            "wt.epm.EPMDocumentMaster", "name"),
                                String.valueOf(
                            Math.min(NAME_UPPER_LIMIT,
                            wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                            new java.beans.PropertyChangeEvent(this, "name",
                            this.name, value));
                }
            }

        }
    }

    /**
     * Property name of the <code>CADName</code> field.
     *  
     * @see #getCADName
     * @see #setCADName
     **/
    public static final String CADNAME = "CADName";

    /**
     * Same lazy, shared limit scheme as NUMBER_UPPER_LIMIT; the fallback here is 200.
     */
    static int CADNAME_UPPER_LIMIT = -1;

    String CADName;

    /**
     * Gets the value of the <code>CADName</code> field.
     * @return The value of the <code>CADName</code> field
     * @see #setCADName(String)
     */

    public String getCADName()
    {
        return (String) CADName;
    }

    /**
     * Sets the value of the <code>CADName</code> field.
     * @param value The new value to assign to the <code>CADName</code> field
     * @exception WTPropertyVetoException Thrown if the new value fails validation.
     * @see #getCADName()
     */

    public void setCADName(String value)
            throws wt.util.WTPropertyVetoException {
        CADNameValidate(value);
        CADName = value;
    }

    /**
     * The CAD name follows the same rules as the number: no change once the identity is fixed, no
     * blank values, and a bounded stored length. It is stored without any case change.
     */
    void CADNameValidate(String value)
            throws wt.util.WTPropertyVetoException {
        if (!wt.fc.IdentityHelper.isChangeable(this)) {
            throw new wt.util.WTPropertyVetoException(
                    "wt.fc.fcResource",
                    fcResource.IDENTITY_NOT_CHANGEABLE,
                    new Object[]{new wt.introspection.PropertyDisplayName(
                    "wt.epm.EPMDocumentMaster", CADNAME)},
                    new java.beans.PropertyChangeEvent(this, CADNAME,
                    this.CADName, value));
        } else {

            if ((value == null) || (value.trim().length() == 0)) {
                throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                        fcResource.NULL_VALUE, new Object[]{
                            new wt.introspection.PropertyDisplayName(
                            "wt.epm.EPMDocumentMaster", "CADName")},
                        new java.beans.PropertyChangeEvent(this, "CADName",
                        this.CADName, value));
            }
            if (CADNAME_UPPER_LIMIT < 1) {
                try {
                    CADNAME_UPPER_LIMIT =
                            ((Integer) wt.introspection.WTIntrospector.getClassInfo(
                            "wt.epm.EPMDocumentMaster").getPropertyDescriptor(
                            "CADName").getValue("UpperLimit")).intValue();
                } catch (wt.introspection.WTIntrospectionException wte) {
                    // Set to default if this cannot be computed
                    CADNAME_UPPER_LIMIT = 200;
                }
            }

            if (value != null) {
                if (!wt.fc.PersistenceHelper.checkStoredLength((value.toString()),
                        CADNAME_UPPER_LIMIT, true)) {
                    throw new wt.util.WTPropertyVetoException(
                            "wt.introspection.introspectionResource",
                            introspectionResource.UPPER_LIMIT,
                            new Object[]{new wt.introspection.PropertyDisplayName(
                            "wt.epm.EPMDocumentMaster", "CADName"),
                                String.valueOf(
                            Math.min(CADNAME_UPPER_LIMIT,
                            wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                            new java.beans.PropertyChangeEvent(this, "CADName",
                            this.CADName, value));
                }
            }

        }
    }

    /**
     * Property name of the <code>ownerApplication</code> field.
     *  
     * @see #getOwnerApplication
     * @see #setOwnerApplication
     * @see EPMApplicationType
     **/
    public static final String OWNER_APPLICATION = "ownerApplication";
    EPMApplicationType ownerApplication;

    /**
     * Gets the value of the <code>ownerApplication</code> field.
     * @return The value of the <code>ownerApplication</code> field
     * @see #setOwnerApplication(EPMApplicationType)
     */
    public EPMApplicationType getOwnerApplication()
    {
        return ownerApplication;
    }

    /**
     * Sets the value of the <code>ownerApplication</code> field.
     * @param value The new value to assign to the <code>ownerApplication</code> field
     * @exception WTPropertyVetoException Thrown if the new value fails validation.
     * @see #getOwnerApplication()
     */

    public void setOwnerApplication(EPMApplicationType value)
            throws wt.util.WTPropertyVetoException {
        ownerApplicationValidate(value);
        ownerApplication = value;
    }

    /**
     * Only null is rejected. There is no changeability check, so this value may change after
     * creation.
     */
    void ownerApplicationValidate(EPMApplicationType value)
            throws wt.util.WTPropertyVetoException {

        if (value == null) {
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                    fcResource.NULL_VALUE, new Object[]{
                        new wt.introspection.PropertyDisplayName(
                        "wt.epm.EPMDocumentMaster", "ownerApplication")},
                    new java.beans.PropertyChangeEvent(this, OWNER_APPLICATION,
                    this.ownerApplication, value));
        }

    }

    /**
     * Property name of the <code>authoringApplication</code> field.
     *  
     * @see #getAuthoringApplication
     * @see #setAuthoringApplication
     * @see EPMAuthoringAppType
     **/
    public static final String AUTHORING_APPLICATION = "authoringApplication";
    EPMAuthoringAppType authoringApplication;

    /**
     * Gets the value of the <code>authoringApplication</code> field.
     * @return The value of the <code>authoringApplication</code> field
     * @see #setAuthoringApplication(EPMAuthoringAppType)
     */
    public EPMAuthoringAppType getAuthoringApplication()
    {
        return authoringApplication;
    }

    /**
     * Sets the value of the <code>authoringApplication</code> field.
     * @param value The new value to assign to the <code>authoringApplication</code> field
     * @exception WTPropertyVetoException Thrown if the new value fails validation.
     * @see #getAuthoringApplication()
     */

    public void setAuthoringApplication(EPMAuthoringAppType value)
            throws wt.util.WTPropertyVetoException {
        authoringApplicationValidate(value);
        authoringApplication = value;
    }

    void authoringApplicationValidate(EPMAuthoringAppType value)
            throws wt.util.WTPropertyVetoException {

        if (value == null) {
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                    fcResource.NULL_VALUE, new Object[]{
                        new wt.introspection.PropertyDisplayName(
                        "wt.epm.EPMDocumentMaster", "authoringApplication")},
                    new java.beans.PropertyChangeEvent(this,
                    AUTHORING_APPLICATION, this.authoringApplication, value));
        }

    }

    /**
     * Property name of the <code>docType</code> field. The document type cannot
     * be changed once the object is persistent.
     *  
     * @see #getDocType
     * @see #setDocType
     * @see EPMDocumentType
     **/
    public static final String DOC_TYPE = "docType";
    EPMDocumentType docType;

    /**
     * Gets the value of the <code>docType</code> field.
     * @return The value of the <code>docType</code> field
     * @see #setDocType(EPMDocumentType)
     */
    public EPMDocumentType getDocType()
    {
        return docType;
    }

    /**
     * Sets the value of the <code>docType</code> field.
     * @param value The new value to assign to the <code>docType</code> field
     * @exception WTPropertyVetoException Thrown if the new value fails validation.
     * @see #getDocType()
     */

    public void setDocType(EPMDocumentType value)
            throws wt.util.WTPropertyVetoException {
        docTypeValidate(value);
        docType = value;
    }

    /**
     * The document type can be set only before the object is persistent. After that, every call is
     * vetoed, even one that passes the current value.
     */
    void docTypeValidate(EPMDocumentType value)
            throws wt.util.WTPropertyVetoException {

        if (wt.fc.PersistenceHelper.isPersistent(this)) {
            throw new wt.util.WTPropertyVetoException(
                    "wt.fc.fcResource",
                    fcResource.IDENTITY_NOT_CHANGEABLE,
                    new Object[]{new wt.introspection.PropertyDisplayName(
                    "wt.epm.EPMDocumentMaster", DOC_TYPE)},
                    new java.beans.PropertyChangeEvent(this, DOC_TYPE,
                    this.docType, value));
        } else {
            // This null check runs only while the object is not yet persistent.
            if (value == null) {
                throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                        fcResource.NULL_VALUE, new Object[]{
                            new wt.introspection.PropertyDisplayName(
                            "wt.epm.EPMDocumentMaster", "docType")},
                        new java.beans.PropertyChangeEvent(this, DOC_TYPE,
                        this.docType, value));
            }
        }
    }

    /**
     * Property name of the <code>docSubType</code> field.
     *  
     * @see #getDocSubType
     * @see #setDocSubType
     * @see EPMDocSubType
     **/
    public static final String DOC_SUB_TYPE = "docSubType";
    EPMDocSubType docSubType;

    /**
     * Gets the value of the <code>docSubType</code> field.
     * @return The value of the <code>docSubType</code> field
     * @see #setDocSubType(EPMDocSubType)
     */
    public EPMDocSubType getDocSubType()
    {
        return docSubType;
    }

    /**
     * Sets the value of the <code>docSubType</code> field.
     * @param value The new value to assign to the <code>docSubType</code> field
     * @exception WTPropertyVetoException Thrown if the new value fails validation.
     * @see #getDocSubType()
     */

    public void setDocSubType(EPMDocSubType value)
            throws wt.util.WTPropertyVetoException {
        docSubTypeValidate(value);
        docSubType = value;
    }

    /**
     * No checks are made, so null is accepted for the sub type.
     */
    void docSubTypeValidate(EPMDocSubType value)
            throws wt.util.WTPropertyVetoException {
    }

    /**
     * Property name of the <code>defaultUnit</code> field.
     *  
     * @see #getDefaultUnit
     * @see #setDefaultUnit
     * @see QuantityUnit
     **/
    public static final String DEFAULT_UNIT = "defaultUnit";
    /**
     * Same lazy, shared limit scheme as NUMBER_UPPER_LIMIT; the fallback here is 30. It bounds the
     * length of the unit's toString form.
     */
    static int DEFAULT_UNIT_UPPER_LIMIT = -1;

    /**
     * A new master starts with unit EA. readExternal(PersistentRetrieveIfc) keeps this value when
     * the stored column is null.
     */
    QuantityUnit defaultUnit = QuantityUnit.EA;

    /**
     * Gets the value of the <code>defaultUnit</code> field.
     * @return The value of the <code>defaultUnit</code> field
     * @see #setDefaultUnit(QuantityUnit)
     */
    public QuantityUnit getDefaultUnit()
    {
        return defaultUnit;
    }

    /**
     * Sets the value of the <code>defaultUnit</code> field.
     * @param value The new value to assign to the <code>defaultUnit</code> field
     * @exception WTPropertyVetoException Thrown if the new value fails validation.
     * @see #getDefaultUnit()
     */

    public void setDefaultUnit(QuantityUnit value)
            throws wt.util.WTPropertyVetoException {
        defaultUnitValidate(value);
        defaultUnit = value;
    }

    /**
     * Null is rejected before the limit is resolved, so the length check below only ever sees a
     * non-null unit.
     */
    void defaultUnitValidate(QuantityUnit value)
            throws wt.util.WTPropertyVetoException {

        if (value == null) {
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                    fcResource.NULL_VALUE, new Object[]{
                        new wt.introspection.PropertyDisplayName(
                        "wt.epm.EPMDocumentMaster", "defaultUnit")},
                    new java.beans.PropertyChangeEvent(this, DEFAULT_UNIT,
                    this.defaultUnit, value));
        }

        if (DEFAULT_UNIT_UPPER_LIMIT < 1) {
            try {
                DEFAULT_UNIT_UPPER_LIMIT =
                        ((Integer) wt.introspection.WTIntrospector.getClassInfo(
                        "wt.epm.EPMDocumentMaster").getPropertyDescriptor(
                        "defaultUnit").getValue("UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException wte) {
                // Set to default if this cannot be computed
                DEFAULT_UNIT_UPPER_LIMIT = 30;
            }
        }

        if (value != null) {
            if (!wt.fc.PersistenceHelper.checkStoredLength((value.toString()),
                    DEFAULT_UNIT_UPPER_LIMIT, true)) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource",
                        introspectionResource.UPPER_LIMIT,
                        new Object[]{new wt.introspection.PropertyDisplayName(
                        "wt.epm.EPMDocumentMaster", "defaultUnit"),
                            String.valueOf(
                        Math.min(DEFAULT_UNIT_UPPER_LIMIT,
                        wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                        new java.beans.PropertyChangeEvent(this, DEFAULT_UNIT,
                        this.defaultUnit, value));
            }
        }

    }
    /**
     * Property name of the <code>globalID</code> field.
     *  
     * @see #getGlobalID
     **/
    public static final String GLOBAL_ID = "globalID";

    static int GLOBAL_ID_UPPER_LIMIT = -1;

    String globalID;

    /**
     * Gets the value of the <code>globalID</code> field.
     * @return The value of the <code>globalID</code> field
     */
    public String getGlobalID()
    {
        return (String) globalID;
    }

    /**
     * Property name of the <code>occurrenceTable</code> object.
     */
    public static final String OCCURRENCE_TABLE = "occurrenceTable";

    /**
     * Property name of the reference to the <code>EPMOccurrenceTable</code>.
     *  
     * @see #getOccurrenceTableReference
     * @see #setOccurrenceTableReference
     * @see wt.epm.occurrence.EPMOccurrenceTable
     **/
    public static final String OCCURRENCE_TABLE_REFERENCE = "occurrenceTableReference";

    ObjectReference occurrenceTableReference;

    /**
     * Gets the value of the <code>occurrenceTable</code> field.
     * @return The value of the <code>occurrenceTable</code> field
     * @exception WTException Thrown when operation is unable to complete.
     * @see #setOccurrenceTable(EPMOccurrenceTable)
     */

    public EPMOccurrenceTable getOccurrenceTable()
            throws WTException
    {
        return (EPMOccurrenceTable) (this.occurrenceTableReference != null
                ? this.occurrenceTableReference.getObject() : null);
    }

    /**
     * Gets the value of the <code>occurrenceTableReference</code> field.
     * @return The value of the <code>occurrenceTableReference</code> field
     * @exception WTException Thrown when operation is unable to complete.
     * @see #setOccurrenceTableReference(ObjectReference)
     */
    public ObjectReference getOccurrenceTableReference()
            throws WTException
    {
        return this.occurrenceTableReference;
    }

    /**
     * Sets the value of the <code>occurrenceTable</code> field.
     * @param value The new value to assign to the <code>occurrenceTable</code> field
     * @exception WTPropertyVetoException Thrown if the new value fails validation.
     * @exception WTException Thrown when operation is unable to complete.
     * @see #getOccurrenceTable()
     */

    public void setOccurrenceTable(EPMOccurrenceTable value)
            throws WTPropertyVetoException, WTException
    {
        // A null table clears the reference. Any other table is wrapped in a new ObjectReference
        // and checked by the reference setter.
        this.setOccurrenceTableReference((value == null ? null : ObjectReference.newObjectReference(value)));
    }

    public void setOccurrenceTableReference(ObjectReference value)
            throws WTPropertyVetoException
    {
        occurrenceTableReferenceValidate(value);
        this.occurrenceTableReference = value;
    }

    void occurrenceTableReferenceValidate(ObjectReference value)
            throws WTPropertyVetoException
    {

        // Null references and references with no referenced class pass. Only a known class that is
        // not an EPMOccurrenceTable is vetoed.
        if (value != null && value.getReferencedClass() != null
                && !EPMOccurrenceTable.class.isAssignableFrom(value.getReferencedClass())) {
            throw new wt.util.WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    introspectionResource.WRONG_TYPE, new Object[]{
                        new wt.introspection.PropertyDisplayName(
                        "wt.epm.EPMDocumentMaster", OCCURRENCE_TABLE_REFERENCE),
                        "ObjectReference"},
                    new java.beans.PropertyChangeEvent(this,
                    OCCURRENCE_TABLE_REFERENCE, this.occurrenceTableReference, this.occurrenceTableReference));
        }

    }

    FederatableInfo federatableInfo;

    /**
     * Gets the value of the <code>federatableInfo</code> field.
     * @return The value of the <code>federatableInfo</code> field
     * @see #setFederatableInfo(FederatableInfo)
     */

    public FederatableInfo getFederatableInfo()
    {
        return federatableInfo;
    }

    /**
     * Sets the value of the <code>federatableInfo</code> field.
     * @param value The new value to assign to the <code>federatableInfo</code> field
     * @exception WTPropertyVetoException Thrown if the new value fails validation.
     * @see #getFederatableInfo()
     */

    public void setFederatableInfo(FederatableInfo value)
            throws wt.util.WTPropertyVetoException {
        federatableInfoValidate(value);
        federatableInfo = value;
    }

    /**
     * federatableInfo may not be null. No changeability check is made.
     */
    void federatableInfoValidate(FederatableInfo value)
            throws wt.util.WTPropertyVetoException {

        if (value == null) {
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                    fcResource.NULL_VALUE, new Object[]{
                        new wt.introspection.PropertyDisplayName(
                        "wt.epm.EPMDocumentMaster", "federatableInfo")},
                    new java.beans.PropertyChangeEvent(this, "federatableInfo",
                    this.federatableInfo, value));
        }

    }

    WTPrincipalReference organizationReference;

    /**
     * Gets the value of the <code>organizationReference</code> field.
     * @return The value of the <code>organizationReference</code> field
     * @see #setOrganizationReference(WTPrincipalReference)
     */

    public WTPrincipalReference getOrganizationReference()
    {
        return organizationReference;
    }

    /**
     * Sets the value of the <code>organizationReference</code> field.
     * @param value The new value to assign to the <code>organizationReference</code> field
     * @exception WTPropertyVetoException Thrown if the new value fails validation.
     * @see #getOrganizationReference()
     */

    public void setOrganizationReference(WTPrincipalReference value)
            throws wt.util.WTPropertyVetoException {
        organizationReferenceValidate(value);
        organizationReference = value;
    }

    /**
     * The organization can change only while the identity is changeable, and it is never null.
     */
    void organizationReferenceValidate(WTPrincipalReference value)
            throws wt.util.WTPropertyVetoException {
        if (!wt.fc.IdentityHelper.isChangeable(this)) {
            throw new wt.util.WTPropertyVetoException(
                    "wt.fc.fcResource",
                    fcResource.IDENTITY_NOT_CHANGEABLE,
                    new Object[]{new wt.introspection.PropertyDisplayName(
                    "wt.epm.EPMDocumentMaster", "organizationReference")},
                    new java.beans.PropertyChangeEvent(this,
                    "organizationReference", this.organizationReference, value));
        } else {

            if (value == null) {
                throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                        fcResource.NULL_VALUE, new Object[]{
                            new wt.introspection.PropertyDisplayName(
                            "wt.epm.EPMDocumentMaster",
                            "organizationReference")},
                        new java.beans.PropertyChangeEvent(this,
                        "organizationReference", this.organizationReference, value));
            }

        }
    }

    /**
     * Gets the value of the <code>organizationUniqueIdentifier</code> field.
     * @return The value of the <code>organizationUniqueIdentifier</code> field
     */

    public String getOrganizationUniqueIdentifier()
    {
        // Any NullPointerException raised along this chain, for example when no organization is
        // set or it has no identifier, results in null.
        try {
            return getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Gets the value of the <code>organizationCodingSystem</code> field.
     * @return The value of the <code>organizationCodingSystem</code> field
     */

    public String getOrganizationCodingSystem()
    {
        try {
            return getOrganization().getOrganizationIdentifier().getCodingSystem();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Gets the value of the <code>organizationName</code> field.
     * @return The value of the <code>organizationName</code> field
     */

    public String getOrganizationName()
    {
        // Returns null when no organization reference is set.
        try {
            return getOrganizationReference().getName();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    WTContainerRef containerReference;

    /**
     * Gets the parent <code>WTContainer</code> of this object.
     * @return The parent <code>WTContainer</code> for this object.
     * @see #setContainer(WTContainer)
     */

    public WTContainer getContainer()
    {
        return (WTContainer) (this.containerReference != null
                ? this.containerReference.getObject() : null);
    }

    /**
     * @see #setContainerReference(WTContainerRef)
     */
    public WTContainerRef getContainerReference()
    {
        return this.containerReference;
    }

    /**
     * Sets the parent <code>WTContainer</code> for this object.
     * @param value The new container to assign to this object
     * @exception WTPropertyVetoException Thrown if the new value fails validation.
     * @exception wt.util.WTException Thrown when operation is unable to complete.
     * @see #getContainer
     */

    public void setContainer(WTContainer value)
            throws WTPropertyVetoException, wt.util.WTException
    {
        // A null container is passed on as a null reference, which containerReferenceValidate then
        // rejects.
        this.setContainerReference((value == null ? null : WTContainerRef.newWTContainerRef(value)));
    }

    /**
     * @see #getContainerReference
     */
    public void setContainerReference(WTContainerRef value)
            throws WTPropertyVetoException
    {
        containerReferenceValidate(value);
        this.containerReference = value;
    }

    /**
     * The container is required. It must be set while the identity is changeable, must have a
     * referenced class, and that class must be a WTContainer.
     */
    void containerReferenceValidate(WTContainerRef value)
            throws WTPropertyVetoException
    {

        if (!wt.fc.IdentityHelper.isChangeable(this)) {
            throw new wt.util.WTPropertyVetoException(
                    "wt.fc.fcResource",
                    fcResource.IDENTITY_NOT_CHANGEABLE,
                    new Object[]{new wt.introspection.PropertyDisplayName(
                    "wt.epm.EPMDocumentMaster", "containerReference")},
                    new java.beans.PropertyChangeEvent(this, "containerReference",
                    this.containerReference, this.containerReference));
        } else {

            // A reference whose referenced class is unknown is treated the same as a missing
            // reference.
            if (value == null || value.getReferencedClass() == null) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource",
                        introspectionResource.REQUIRED_ATTRIBUTE,
                        new Object[]{new wt.introspection.PropertyDisplayName(
                        "wt.epm.EPMDocumentMaster", "containerReference")},
                        new java.beans.PropertyChangeEvent(this, "containerReference",
                        this.containerReference, this.containerReference));
            }

            if (value != null && value.getReferencedClass() != null
                    && !WTContainer.class.isAssignableFrom(value.getReferencedClass())) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource",
                        introspectionResource.WRONG_TYPE,
                        new Object[]{new wt.introspection.PropertyDisplayName(
                        "wt.epm.EPMDocumentMaster", "containerReference"),
                            "WTContainerRef"},
                        new java.beans.PropertyChangeEvent(this, "containerReference",
                        this.containerReference, this.containerReference));
            }

        }
    }

    /**
     * Gets the value of the <code>containerName</code> field.
     * @return The value of the <code>containerName</code> field
     */

    public String getContainerName()
    {
        // Returns null when no container reference is set.
        try {
            return getContainerReference().getName();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    TypeDefinitionReference typeDefinitionReference;

    /**
     * Gets the value of the <code>typeDefinitionReference</code> field.
     * @return The value of the <code>typeDefinitionReference</code> field
     * @see #setTypeDefinitionReference(TypeDefinitionReference)
     */

    public TypeDefinitionReference getTypeDefinitionReference()
    {
        return typeDefinitionReference;
    }

    /**
     * Sets the value of the <code>typeDefinitionReference</code> field.
     * @param value The new value to assign to the <code>typeDefinitionReference</code> field
     * @exception WTPropertyVetoException Thrown if the new value fails validation.
     * @see #getTypeDefinitionReference()
     */

    public void setTypeDefinitionReference(TypeDefinitionReference value)
            throws wt.util.WTPropertyVetoException {
        typeDefinitionReferenceValidate(value);
        typeDefinitionReference = value;
    }

    /**
     * The type definition reference may not be null.
     */
    void typeDefinitionReferenceValidate(TypeDefinitionReference value)
            throws wt.util.WTPropertyVetoException {

        if (value == null) {
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                    fcResource.NULL_VALUE, new Object[]{
                        new wt.introspection.PropertyDisplayName(
                        "wt.epm.EPMDocumentMaster", "typeDefinitionReference")},
                    new java.beans.PropertyChangeEvent(this, "typeDefinitionReference",
                    this.typeDefinitionReference, value));
        }

    }

    AttributeContainer theAttributeContainer;

    /**
     * Gets the value of the <code>attributeContainer</code> field.
     * @return The value of the <code>attributeContainer</code> field
     * @see #setAttributeContainer(AttributeContainer)
     */

    public AttributeContainer getAttributeContainer()
    {
        return theAttributeContainer;
    }

    /**
     * Sets the value of the <code>attributeContainer</code> field.
     * @param value The new value to assign to the <code>attributeContainer</code> field
     * @see #getAttributeContainer()
     */

    public void setAttributeContainer(AttributeContainer value)
    {
        // Set directly with no validation, so null is accepted.
        theAttributeContainer = value;
    }

    /**
     * @see #isCollapsible
     * @see #setCollapsible
     **/
    boolean collapsible = false;

    /**
     * Gets the value of the <code>collapsible</code> field.
     * @return The value of the <code>collapsible</code> field
     * @see #setCollapsible(boolean)
     */

    public boolean isCollapsible()
    {
        return collapsible;
    }

    /**
     * Sets the value of the <code>collapsible</code> field.
     * @param value The new value to assign to the <code>collapsible</code> field
     * @exception WTPropertyVetoException Thrown if the new value fails validation.
     * @see #isCollapsible()
     */

    public void setCollapsible(boolean value)
            throws wt.util.WTPropertyVetoException {
        collapsibleValidate(value);
        collapsible = value;
    }

    /**
     * No checks are made; both values are accepted.
     */
    void collapsibleValidate(boolean value)
            throws wt.util.WTPropertyVetoException {
    }

    /**
     * New masters start as STANDARD, and genericTypeValidate rejects null.
     */
    GenericType genericType = GenericType.STANDARD;

    /**
     * Version identifier written at the start of the externalized form.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 177466932261223087L;

    /**
     * Gets the value of the <code>genericType</code> field.
     * @return The value of the <code>genericType</code> field
     * @see #setGenericType(GenericType)
     */

    public GenericType getGenericType()
    {
        return genericType;
    }

    /**
     * Sets the value of the <code>genericType</code> field.
     * @param value The new value to assign to the <code>genericType</code> field
     * @exception WTPropertyVetoException Thrown if the new value fails validation.
     * @see #getGenericType()
     */

    public void setGenericType(GenericType value)
            throws wt.util.WTPropertyVetoException {
        genericTypeValidate(value);
        genericType = value;
    }

    void genericTypeValidate(GenericType value)
            throws wt.util.WTPropertyVetoException {

        // Only null is rejected. There is no changeability check.
        if (value == null) {
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                    fcResource.NULL_VALUE, new Object[]{
                        new wt.introspection.PropertyDisplayName(
                        "wt.epm.EPMDocumentMaster", "genericType")},
                    new java.beans.PropertyChangeEvent(this, "genericType",
                    this.genericType, value));
        }

    }

    /**
     * @see wt.introspection.ClassInfo
     */
    public String getConceptualClassname()
    {
        // Subclasses and instances report the EPMDocumentMaster name, so introspection resolves
        // metadata for that class.
        return CLASSNAME;
    }

    /**
     * @see wt.introspection.ClassInfo
     */
    public wt.introspection.ClassInfo getClassInfo()
            throws wt.introspection.WTIntrospectionException
    {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Returns the display name of the class, or the simple class name if it
     * cannot be introspected.
     * @see wt.introspection.ClassInfo
     */
    public String getType()
    {
        try {
            return getClassInfo().getDisplayName();
        } catch (wt.introspection.WTIntrospectionException introspectionException) {
            // If introspection fails, the type falls back to the last segment of the class name.
            // For example, "wt.epm.EPMDocumentMaster" becomes "EPMDocumentMaster".
            return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * This <code>writeExternal</code> method is used for serialization.
     * @param output the stream to write the object to
     * @exception IOException Includes any I/O exceptions that may occur.
     * @serialData Class attributes
     */

    public void writeExternal(java.io.ObjectOutput output)
            throws IOException {
        // The version is written first, and readExternal reads it back before anything else to
        // pick the matching readVersion method. If the field order below changes, the value must
        // change too, or older streams will be read with the wrong layout.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);

        // Fields are written in a fixed alphabetical order that readVersion177466932261223087L
        // reads back one by one. Adding, removing or reordering a write here needs the same change
        // there. Enumerated fields are written as their string value, or null when unset.
        output.writeObject(CADName);
        output.writeObject(authoringApplication == null ? null : authoringApplication.getStringValue());
        output.writeBoolean(collapsible);
        output.writeObject(containerReference);
        output.writeObject(defaultUnit == null ? null : defaultUnit.getStringValue());
        output.writeObject(docSubType == null ? null : docSubType.getStringValue());
        output.writeObject(docType == null ? null : docType.getStringValue());
        output.writeObject(genericType == null ? null : genericType.getStringValue());
        output.writeObject(globalID);
        output.writeObject(name);
        output.writeObject(number);
        output.writeObject(occurrenceTableReference);
        output.writeObject(organizationReference);
        output.writeObject(ownerApplication == null ? null : ownerApplication.getStringValue());
        output.writeObject(typeDefinitionReference);

        // PDS streams leave out federatableInfo and the attribute container.
        // readVersion177466932261223087L applies the same instanceof test when reading, so both
        // sides must change together or the stream goes out of step.
        if (!(output instanceof wt.pds.PDSObjectOutput)) {
            output.writeObject(this.federatableInfo);
            output.writeObject(this.theAttributeContainer);
        }

    }

    /**
     * Calls the super-class's writeExternal.
     * @param output the stream to write the object to
     * @exception IOException Includes any I/O exceptions that may occur.
     */
    protected void super_writeExternal_EPMDocumentMaster(java.io.ObjectOutput output)
            throws IOException {
        // Lets subclasses write only the superclass state, without the version long and fields
        // this class writes.
        super.writeExternal(output);
    }

    /**
     * This <code>readExternal</code> method is used for serialization.
     * @param input the stream to read the object from
     * @exception IOException Any of the usual Input/Output related exceptions.
     * @exception ClassNotFoundException Class of a serialized object cannot be found.
     */

    public void readExternal(java.io.ObjectInput input)
            throws IOException, ClassNotFoundException {
        // The version long must be consumed before the superclass data, because writeExternal
        // writes it before calling super.writeExternal.
        long readSerialVersionUID_ = input.readLong();
        // Both flags are false, so the superclass state is read from the stream and
        // federatableInfo is not treated as already passed.
        readVersion((EPMDocumentMaster) this, input, readSerialVersionUID_,
                false, false);
    }

    /**
     * Calls the super-class's readExternal.
     * @param input the stream to read the object from
     * @exception IOException Any of the usual Input/Output related exceptions.
     * @exception ClassNotFoundException Class of a serialized object cannot be found.
     */
    protected void super_readExternal_EPMDocumentMaster(
            java.io.ObjectInput input)
            throws IOException, ClassNotFoundException {
        // Lets subclasses read only the superclass state. It must match a stream written by
        // super_writeExternal_EPMDocumentMaster.
        super.readExternal(input);
    }

    /**
     * This <code>writeExternal</code> method is used for persistence.
     * @param output the store to write the object to
     * @exception DatastoreException Datastore errors.
     */

    public void writeExternal(wt.pds.PersistentStoreIfc output)
            throws java.sql.SQLException, wt.pom.DatastoreException {
        // In the persistent-store form, federatableInfo and the attribute container are never
        // written, unlike the non-PDS stream form.
        super.writeExternal(output);

        output.setString(CADNAME, CADName);
        // Enumerated values are stored as their toString form and resolved again by
        // readExternal(PersistentRetrieveIfc). A null is stored when the field is unset.
        output.setString(AUTHORING_APPLICATION, authoringApplication == null ? null : authoringApplication.toString());
        output.setBoolean("collapsible", collapsible);
        output.writeObject("containerReference", containerReference,
                WTContainerRef.class, true);
        output.setString(DEFAULT_UNIT, defaultUnit == null ? null : defaultUnit.toString());
        output.setString(DOC_SUB_TYPE, docSubType == null ? null : docSubType.toString());
        output.setString(DOC_TYPE, docType == null ? null : docType.toString());
        output.setString("genericType", genericType == null ? null : genericType.toString());
        output.setString(GLOBAL_ID, globalID);
        output.setString(NAME, name);
        output.setString(NUMBER, number);
        output.writeObject(OCCURRENCE_TABLE_REFERENCE, occurrenceTableReference,
                ObjectReference.class, true);
        output.writeObject("organizationReference", organizationReference,
                WTPrincipalReference.class, true);
        output.setString(OWNER_APPLICATION, ownerApplication == null ? null : ownerApplication.toString());
        output.writeObject("typeDefinitionReference", typeDefinitionReference,
                TypeDefinitionReference.class, true);
    }

    /**
     * This <code>readExternal</code> method is used for persistence.
     * @param input the store to read the object from
     * @exception DatastoreException Datastore errors.
     */

    public void readExternal(wt.pds.PersistentRetrieveIfc input)
            throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(input);

        CADName = (String) input.getString(CADNAME);

        String rawAuthoringApplication = (String) input.getString(
                AUTHORING_APPLICATION);
        // A null column leaves the field at its current value; it is not reset to null. The
        // constrained enum lookup is tried first, and the type's own factory is used only when
        // that lookup returns null.
        if (rawAuthoringApplication != null) {
            authoringApplication = (EPMAuthoringAppType) wt.introspection.ClassInfo.getConstrainedEnum(
                    getClass(), AUTHORING_APPLICATION, rawAuthoringApplication);
            if (authoringApplication == null) {
                authoringApplication = EPMAuthoringAppType.toEPMAuthoringAppType(
                        rawAuthoringApplication);
            }
        }
        collapsible = input.getBoolean("collapsible");
        containerReference = (WTContainerRef) input.readObject(
                "containerReference", this.containerReference,
                WTContainerRef.class, true);

        String rawDefaultUnit = (String) input.getString(DEFAULT_UNIT);
        // With a null column, defaultUnit keeps its initial value of QuantityUnit.EA.
        if (rawDefaultUnit != null) {
            defaultUnit = (QuantityUnit) wt.introspection.ClassInfo.getConstrainedEnum(
                    getClass(), DEFAULT_UNIT, rawDefaultUnit);
            if (defaultUnit == null) {
                defaultUnit = QuantityUnit.toQuantityUnit(rawDefaultUnit);
            }
        }

        String rawDocSubType = (String) input.getString(DOC_SUB_TYPE);
        if (rawDocSubType != null) {
            docSubType = (EPMDocSubType) wt.introspection.ClassInfo.getConstrainedEnum(
                    getClass(), DOC_SUB_TYPE, rawDocSubType);
            if (docSubType == null) {
                docSubType = EPMDocSubType.toEPMDocSubType(rawDocSubType);
            }
        }

        String rawDocType = (String) input.getString(DOC_TYPE);
        if (rawDocType != null) {
            docType = (EPMDocumentType) wt.introspection.ClassInfo.getConstrainedEnum(
                    getClass(), DOC_TYPE, rawDocType);
            if (docType == null) {
                docType = EPMDocumentType.toEPMDocumentType(rawDocType);
            }
        }

        String rawGenericType = (String) input.getString("genericType");
        // With a null column, genericType keeps its initial value of GenericType.STANDARD.
        if (rawGenericType != null) {
            genericType = (GenericType) wt.introspection.ClassInfo.getConstrainedEnum(
                    getClass(), "genericType", rawGenericType);
            if (genericType == null) {
                genericType = GenericType.toGenericType(rawGenericType);
            }
        }
        // globalID has no setter in this class. It is filled only by the read methods.
        globalID = (String) input.getString(GLOBAL_ID);
        name = (String) input.getString(NAME);
        number = (String) input.getString(NUMBER);
        occurrenceTableReference = (ObjectReference) input.readObject(
                OCCURRENCE_TABLE_REFERENCE, this.occurrenceTableReference,
                ObjectReference.class, true);
        organizationReference = (WTPrincipalReference) input.readObject(
                "organizationReference", this.organizationReference,
                WTPrincipalReference.class, true);

        String rawOwnerApplication = (String) input.getString(OWNER_APPLICATION);
        if (rawOwnerApplication != null) {
            ownerApplication = (EPMApplicationType) wt.introspection.ClassInfo.getConstrainedEnum(
                    getClass(), OWNER_APPLICATION, rawOwnerApplication);
            if (ownerApplication == null) {
                ownerApplication = EPMApplicationType.toEPMApplicationType(
                        rawOwnerApplication);
            }
        }
        typeDefinitionReference = (TypeDefinitionReference) input.
                readObject("typeDefinitionReference",
                this.typeDefinitionReference, TypeDefinitionReference.class, true);
    }

    /**
     * Reads the fields written by the current externalization version.
     * @param input the stream to read the object from.
     * @param readSerialVersionUID_ The serial version UID that was read from the stream.
     * @param skipSuperReadExternal If the super read external should be skipped.
     * @exception IOException Any of the usual Input/Output related exceptions.
     * @exception ClassNotFoundException Class of a serialized object cannot be found.
     * @return always true
     */

    boolean readVersion177466932261223087L(
            ObjectInput input, long readSerialVersionUID_,
            boolean skipSuperReadExternal)
            throws IOException, ClassNotFoundException {

        // Callers that have already read the superclass state pass true, so it is not read twice.
        // Reading it twice would shift every field that follows.
        if (!skipSuperReadExternal) {
            super.readExternal(input);
        }

        CADName = (String) (String) input.readObject();

        String rawAuthoringApplication;
        rawAuthoringApplication = (String) input.readObject();
        // The stored string is first resolved through EnumeratedTypeUtil. If it is rejected as
        // invalid, the type's own factory is used instead. A null string written for an unset
        // field goes through the same path.
        try {
            authoringApplication = (EPMAuthoringAppType) EnumeratedTypeUtil.toEnumeratedType(
                    rawAuthoringApplication);
        } catch (wt.util.WTInvalidParameterException wtipe) {
            authoringApplication = EPMAuthoringAppType.toEPMAuthoringAppType(rawAuthoringApplication);
        }

        collapsible = input.readBoolean();
        containerReference = (WTContainerRef) input.readObject();

        String rawDefaultUnit;
        rawDefaultUnit = (String) input.readObject();
        try {
            defaultUnit = (QuantityUnit) EnumeratedTypeUtil.toEnumeratedType(rawDefaultUnit);
        } catch (wt.util.WTInvalidParameterException wtipe) {
            defaultUnit = QuantityUnit.toQuantityUnit(rawDefaultUnit);
        }

        String rawDocSubType;
        rawDocSubType = (String) input.readObject();
        try {
            docSubType = (EPMDocSubType) EnumeratedTypeUtil.toEnumeratedType(rawDocSubType);
        } catch (wt.util.WTInvalidParameterException wtipe) {
            docSubType = EPMDocSubType.toEPMDocSubType(rawDocSubType);
        }

        String rawDocType;
        rawDocType = (String) input.readObject();
        try {
            docType = (EPMDocumentType) EnumeratedTypeUtil.toEnumeratedType(rawDocType);
        } catch (wt.util.WTInvalidParameterException wtipe) {
            docType = EPMDocumentType.toEPMDocumentType(rawDocType);
        }

        String rawGenericType;
        rawGenericType = (String) input.readObject();
        try {
            genericType = (GenericType) EnumeratedTypeUtil.toEnumeratedType(rawGenericType);
        } catch (wt.util.WTInvalidParameterException wtipe) {
            genericType = GenericType.toGenericType(rawGenericType);
        }
        globalID = (String) (String) input.readObject();
        name = (String) (String) input.readObject();
        number = (String) (String) input.readObject();
        occurrenceTableReference = (ObjectReference) input.readObject();
        organizationReference = (WTPrincipalReference) input.readObject();

        String rawOwnerApplication;
        rawOwnerApplication = (String) input.readObject();
        try {
            ownerApplication = (EPMApplicationType) EnumeratedTypeUtil.toEnumeratedType(
                    rawOwnerApplication);
        } catch (wt.util.WTInvalidParameterException wtipe) {
            ownerApplication = EPMApplicationType.toEPMApplicationType(
                    rawOwnerApplication);
        }
        typeDefinitionReference = (TypeDefinitionReference) input.readObject();

        // These fields are not part of PDS streams.
        if (!(input instanceof wt.pds.PDSObjectInput)) {
            this.federatableInfo = (FederatableInfo) input.readObject();
            this.theAttributeContainer = (AttributeContainer) input.readObject();
        }

        // Returns true for every stream this method reads.
        return true;
    }

    /**
     * Determines which version of readVersion to call for the version read
     * from the stream, and calls it.
     * @param input the stream to read the object from
     * @exception IOException Any of the usual Input/Output related exceptions.
     * @exception ClassNotFoundException Class of a serialized object cannot be found.
     * @return the result of the version-specific read
     */

    protected boolean readVersion(
            EPMDocumentMaster theEPMDocumentMaster,
            ObjectInput input, long readSerialVersionUID_,
            boolean passedFederatableInfo, boolean skipSuperReadExternal)
            throws IOException, ClassNotFoundException {

        // Only the current version and one other known version are read directly. Any other value
        // goes to readOldVersion, which in this class always throws InvalidClassException.
        if (readSerialVersionUID_ == EXTERNALIZATION_VERSION_UID) {
            return readVersion177466932261223087L(input, readSerialVersionUID_,
                    skipSuperReadExternal);
        } else if (readSerialVersionUID_ == -7079988827139988606L) {
            // The other known version is handed to the EPMDocumentMaster reader for that version,
            // with the same skip flag.
            return ((EPMDocumentMaster) this).readVersion_7079988827139988606L(
                    input, readSerialVersionUID_, skipSuperReadExternal);
        } else {
            // Read an old version.
            boolean externalLibraryWasRead = readOldVersion(input,
                                                            readSerialVersionUID_, passedFederatableInfo,
                                                            skipSuperReadExternal);

            // Request that the evolved blobbed object be rewritten.
            if (input instanceof wt.pds.PDSObjectInput) {
                // An object read from an older PDS blob is flagged so the store writes it back in
                // the current layout.
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }

            return externalLibraryWasRead;
        }
    }

    /**
     * Calls the super-class's readVersion.
     * @param theEPMDocumentMaster The object to read the version into.
     * @param input the stream to read the object from.
     * @param readSerialVersionUID_ The serial version UID that was read from the stream.
     * @param passedFederatableInfo Whether the simple external object passed federatableInfo.
     * @param skipSuperReadExternal If the super read external should be skipped.
     * @exception IOException Any of the usual Input/Output related exceptions.
     * @exception ClassNotFoundException Class of a serialized object cannot be found.
     * @return result returned by readVersion method of the super-class
     */
    protected boolean super_readVersion_EPMDocumentMaster(
            _EPMDocumentMaster theEPMDocumentMaster,
            ObjectInput input, long readSerialVersionUID_,
            boolean passedFederatableInfo, boolean skipSuperReadExternal)
            throws IOException, ClassNotFoundException {
        // Delegates version handling to the superclass and passes every argument through
        // unchanged.
        return super.readVersion(theEPMDocumentMaster, input,
                                 readSerialVersionUID_, passedFederatableInfo, skipSuperReadExternal);
    }

    /**
     * Handles an unknown externalization version; always fails.
     * @param input the stream to read the object from
     * @param serialVersion the version as described by its serial number
     * @param passedFederatableInfo Whether the simple external object passed federatableInfo.
     * @param skipSuperReadExternal If the super read external should be skipped.
     * @exception IOException Any of the usual Input/Output related exceptions.
     * @exception ClassNotFoundException Class of a serialized object cannot be found.
     * @return never returns normally
     */


    boolean readOldVersion(
            ObjectInput input, long serialVersion,
            boolean passedFederatableInfo, boolean skipSuperReadExternal)
            throws IOException, ClassNotFoundException {
        // Every unrecognised version ends here. The message shows both the version found in the
        // stream and the local EXTERNALIZATION_VERSION_UID, so a mismatch can be diagnosed.
        throw new InvalidClassException(
                CLASSNAME, "Local class not compatible: stream classdesc "
                + "externalizationVersionUID=" + serialVersion + " local class externalizationVersionUID=" +
                EXTERNALIZATION_VERSION_UID);
    }
}
