/*
 * Holds the document-level state of a versioned document: its own attributes, content and
 * container links, and the name, number and organization that it delegates to the master returned
 * by getMaster. Each validated setter first runs a matching package-private validate method, which
 * may throw WTPropertyVetoException, and assigns the field only if that method returns. Title,
 * description and department lengths are checked against limits read once from introspection and
 * cached in static fields. Two serialization paths mirror each other: object streams, which begin
 * with EXTERNALIZATION_VERSION_UID and choose a reader by that value, and the named-column
 * datastore path. Both handle the superclass state before this class's fields, and each reader
 * must consume fields in the order its writer emits them.
 */
package wt.doc;

import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.IdentityHelper;
import wt.fc.fcResource;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.util.WTInvalidParameterException;

/**
 * Abstract base for WTDocument. CLASSNAME, the introspection lookups and the casts in the read
 * methods all refer to WTDocument rather than to this class, so property metadata and display
 * names resolve against the concrete type.
 */
public abstract class _WTDocument extends wt.enterprise.RevisionControlled implements wt.doc.DocumentVersion, wt.content.FormatContentHolder, wt.vc.baseline.Baselineable, wt.viewmarkup.Viewable, wt.workflow.requirement.RequirementsManageable, wt.type.Typed, wt.inf.container.WTContained, wt.enterprise.Templateable, wt.representation.Representable, wt.org.OrganizationOwnedVersion, wt.vc.OneOffVersioned, wt.ufid.Federatable, wt.esi.Releasable, wt.access.IdentityAccessControlled, wt.fc.archive.ArchiveablePrimary, wt.sandbox.Interoperable, wt.facade.persistedcollection.PersistedCollectable, wt.folder.history.Movable, wt.doc.WTDocumentTypeInterface, wt.eff.EffManagedVersion, wt.change2.Changeable2, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.doc.docResource";
    /**
     * Conceptual class name. It is passed to WTIntrospector to look up property limits, and it
     * labels the property in every veto message.
     */
    static final String CLASSNAME = WTDocument.class.getName();

    /**
     * Returns the stored title as is. No trimming or defaulting is applied, so the value may be
     * null.
     */
    public String getTitle()
    {
        return title;
    }

    public void setTitle(String newTitle) throws wt.util.WTPropertyVetoException
    {
        // Validation runs before the assignment, so a vetoed title leaves the old value in place.
        titleValidate(newTitle);
        title = newTitle;
    }

    /**
     * Null is accepted. The length limit is loaded lazily on the first call: any value below 1
     * means the limit has not been loaded yet. The limit is read from the "UpperLimit" descriptor
     * value of the title property, and 64 is used only when introspection throws
     * WTIntrospectionException. When checkStoredLength reports that a non-null title does not fit,
     * a veto is raised whose message shows the smaller of the cached limit and
     * DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR.
     */
    void titleValidate(String newTitle) throws wt.util.WTPropertyVetoException
    {
        if (TITLE_UPPER_LIMIT < 1)
        {
            try
            {
                ClassInfo ci = WTIntrospector.getClassInfo(CLASSNAME);
                PropertyDescriptor pd = ci.getPropertyDescriptor(TITLE);
                // The result is stored in a static field, so one introspection lookup serves every
                // instance afterwards.
                TITLE_UPPER_LIMIT = ((Integer)pd.getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException wte)
            {
                TITLE_UPPER_LIMIT = 64;
            }
        }
        // The limit shown to the user can be lower than the configured one when the database
        // character budget is smaller. For example, a configured limit of 64 against a budget that
        // works out to 50 reports 50.
        if ((newTitle != null) &&
                !wt.fc.PersistenceHelper.checkStoredLength(newTitle.toString(), TITLE_UPPER_LIMIT, true))
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
                    new Object[]
                    { new PropertyDisplayName(CLASSNAME, TITLE),
                            String.valueOf(Math.min(TITLE_UPPER_LIMIT,
                                    wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                                    / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                    new java.beans.PropertyChangeEvent(this, TITLE, title, newTitle));
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Validation runs first, so a description that is too long never replaces the current one.
     */
    public void setDescription(String newDescription) throws wt.util.WTPropertyVetoException
    {
        descriptionValidate(newDescription);
        description = newDescription;
    }

    /**
     * Works like titleValidate, but uses its own cached limit, which falls back to 4000 when
     * introspection fails. Null passes without a length check.
     */
    void descriptionValidate(String newDescription) throws wt.util.WTPropertyVetoException
    {
        if (DESCRIPTION_UPPER_LIMIT < 1)
        {
            try
            {
                ClassInfo ci = WTIntrospector.getClassInfo(CLASSNAME);
                PropertyDescriptor pd = ci.getPropertyDescriptor(DESCRIPTION);
                DESCRIPTION_UPPER_LIMIT = ((Integer)pd.getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException wte)
            {
                DESCRIPTION_UPPER_LIMIT = 4000;
            }
        }
        if ((newDescription != null) &&
                !wt.fc.PersistenceHelper.checkStoredLength(newDescription.toString(), DESCRIPTION_UPPER_LIMIT, true))
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
                    new Object[]
                    { new PropertyDisplayName(CLASSNAME, DESCRIPTION),
                            String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT,
                                    wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                                    / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                    new java.beans.PropertyChangeEvent(this, DESCRIPTION, description, newDescription));
    }

    /**
     * Returns the department enumeration value. It is null only before a setter or a reader has
     * assigned it.
     */
    public wt.doc.DepartmentList getDepartment()
    {
        return department;
    }

    public void setDepartment(wt.doc.DepartmentList newDepartment) throws wt.util.WTPropertyVetoException
    {
        departmentValidate(newDepartment);
        department = newDepartment;
    }

    /**
     * Unlike title and description, department is mandatory. Null is vetoed with NULL_VALUE before
     * the length limit is even loaded. The length check then measures the toString form of the
     * enumeration against a limit that falls back to 30.
     */
    void departmentValidate(wt.doc.DepartmentList newDepartment) throws wt.util.WTPropertyVetoException
    {
        if (newDepartment == null) throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
                new Object[]
                { new PropertyDisplayName(CLASSNAME, DEPARTMENT) },
                new java.beans.PropertyChangeEvent(this, DEPARTMENT, department, newDepartment));
        if (DEPARTMENT_UPPER_LIMIT < 1)
        {
            try
            {
                ClassInfo ci = WTIntrospector.getClassInfo(CLASSNAME);
                PropertyDescriptor pd = ci.getPropertyDescriptor(DEPARTMENT);
                DEPARTMENT_UPPER_LIMIT = ((Integer)pd.getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException wte)
            {
                DEPARTMENT_UPPER_LIMIT = 30;
            }
        }
        if ((newDepartment != null) &&
                !wt.fc.PersistenceHelper.checkStoredLength(newDepartment.toString(), DEPARTMENT_UPPER_LIMIT, true))
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
                    new Object[]
                    { new PropertyDisplayName(CLASSNAME, DEPARTMENT),
                            String.valueOf(Math.min(DEPARTMENT_UPPER_LIMIT,
                                    wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                                    / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                    new java.beans.PropertyChangeEvent(this, DEPARTMENT, department, newDepartment));
    }

    public wt.doc.DocumentType getDocType()
    {
        return docType;
    }

    /**
     * Both the changeability check and the null check in docTypeValidate must pass before docType
     * changes.
     */
    public void setDocType(wt.doc.DocumentType newDocType) throws wt.util.WTPropertyVetoException
    {
        docTypeValidate(newDocType);
        docType = newDocType;
    }

    /**
     * The identity check comes first. So on an object whose identity cannot change, even a null
     * argument is reported as IDENTITY_NOT_CHANGEABLE rather than NULL_VALUE. This method applies
     * no length check.
     */
    void docTypeValidate(wt.doc.DocumentType newDocType) throws wt.util.WTPropertyVetoException
    {
        if (!IdentityHelper.isChangeable(this))
        {
            throw new wt.util.WTPropertyVetoException(
                    "wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object[]
                    { new PropertyDisplayName(CLASSNAME, DOC_TYPE) },
                    new java.beans.PropertyChangeEvent(this, DOC_TYPE, docType, newDocType));
        }
        if (newDocType == null) throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
                new Object[]
                { new PropertyDisplayName(CLASSNAME, DOC_TYPE) },
                new java.beans.PropertyChangeEvent(this, DOC_TYPE, docType, newDocType));
    }

    /**
     * Delegates to the master. A NullPointerException, for example from a missing master or a null
     * name on it, is turned into a null return.
     */
    public java.lang.String getName()
    {
        try
        {
            return ((WTDocumentMaster)getMaster()).getName();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    /**
     * Writes through to the master, so the change belongs to the master rather than to this
     * version. Unlike getName, a missing master is not caught here.
     */
    public void setName(java.lang.String obj) throws wt.util.WTPropertyVetoException
    {
        ((WTDocumentMaster)getMaster()).setName(obj);
    }

    /**
     * Same delegation as getName: the number lives on the master, and a NullPointerException
     * yields null.
     */
    public java.lang.String getNumber()
    {
        try
        {
            return ((WTDocumentMaster)getMaster()).getNumber();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    /**
     * Sets the number on the master. Any veto comes from the master's own setter.
     */
    public void setNumber(java.lang.String obj) throws wt.util.WTPropertyVetoException
    {
        ((WTDocumentMaster)getMaster()).setNumber(obj);
    }

    public wt.content.ContentItem getPrimary()
    {
        return primary;
    }

    public void setPrimary(wt.content.ContentItem newPrimary) throws wt.util.WTPropertyVetoException
    {
        primaryValidate(newPrimary);
        primary = newPrimary;
    }

    /**
     * Accepts any primary content item, including null.
     */
    void primaryValidate(wt.content.ContentItem newPrimary) throws wt.util.WTPropertyVetoException
    {}

    public wt.content.DataFormatReference getFormat()
    {
        return format;
    }

    public void setFormat(wt.content.DataFormatReference newFormat) throws wt.util.WTPropertyVetoException
    {
        formatValidate(newFormat);
        format = newFormat;
    }

    /**
     * A format reference is mandatory. Null is vetoed with NULL_VALUE, and the "format" property
     * name labels the message.
     */
    void formatValidate(wt.content.DataFormatReference newFormat) throws wt.util.WTPropertyVetoException
    {
        if (newFormat == null) throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
                new Object[]
                { new PropertyDisplayName(CLASSNAME, "format") },
                new java.beans.PropertyChangeEvent(this, "format", format, newFormat));
    }

    /**
     * Reads the name through the format reference. When no format is set, the resulting
     * NullPointerException yields null.
     */
    public java.lang.String getFormatName()
    {
        try
        {
            return getFormat().getFormatName();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    public java.util.Vector getContentVector()
    {
        return contentVector;
    }

    public void setContentVector(java.util.Vector newContentVector) throws wt.util.WTPropertyVetoException
    {
        contentVectorValidate(newContentVector);
        contentVector = newContentVector;
    }

    /**
     * Accepts any content vector, null included.
     */
    void contentVectorValidate(java.util.Vector newContentVector) throws wt.util.WTPropertyVetoException
    {}

    public boolean isHasContents()
    {
        return hasContents;
    }

    public void setHasContents(boolean newHasContents) throws wt.util.WTPropertyVetoException
    {
        hasContentsValidate(newHasContents);
        hasContents = newHasContents;
    }

    /**
     * Accepts either boolean value.
     */
    void hasContentsValidate(boolean newHasContents) throws wt.util.WTPropertyVetoException
    {}

    public wt.content.HttpContentOperation getOperation()
    {
        return operation;
    }

    public void setOperation(wt.content.HttpContentOperation newOperation) throws wt.util.WTPropertyVetoException
    {
        operationValidate(newOperation);
        operation = newOperation;
    }

    /**
     * Accepts any operation, including null.
     */
    void operationValidate(wt.content.HttpContentOperation newOperation) throws wt.util.WTPropertyVetoException
    {}

    public java.util.Vector getHttpVector()
    {
        return httpVector;
    }

    public void setHttpVector(java.util.Vector newHttpVector) throws wt.util.WTPropertyVetoException
    {
        httpVectorValidate(newHttpVector);
        httpVector = newHttpVector;
    }

    /**
     * Accepts any vector, including null.
     */
    void httpVectorValidate(java.util.Vector newHttpVector) throws wt.util.WTPropertyVetoException
    {}

    public wt.type.TypeDefinitionReference getTypeDefinitionReference()
    {
        return typeDefinitionReference;
    }

    public void setTypeDefinitionReference(wt.type.TypeDefinitionReference newTypeDefinitionReference)
            throws wt.util.WTPropertyVetoException
    {
        typeDefinitionReferenceValidate(newTypeDefinitionReference);
        typeDefinitionReference = newTypeDefinitionReference;
    }

    /**
     * The type definition reference is mandatory. Null is vetoed, and there are no further checks
     * on the reference itself.
     */
    void typeDefinitionReferenceValidate(wt.type.TypeDefinitionReference newTypeDefinitionReference)
            throws wt.util.WTPropertyVetoException
    {
        if (newTypeDefinitionReference == null) throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
                new Object[]
                { new PropertyDisplayName(CLASSNAME, "typeDefinitionReference") },
                new java.beans.PropertyChangeEvent(this, "typeDefinitionReference", typeDefinitionReference,
                        newTypeDefinitionReference));
    }

    public wt.iba.value.AttributeContainer getAttributeContainer()
    {
        return theAttributeContainer;
    }

    /**
     * Assigns directly without any validate step, so this setter never vetoes and accepts null.
     */
    public void setAttributeContainer(wt.iba.value.AttributeContainer newAttributeContainer)
    {
        theAttributeContainer = newAttributeContainer;
    }

    /**
     * Takes the name from the container reference. With no reference set, the NullPointerException
     * is caught and null is returned.
     */
    public java.lang.String getContainerName()
    {
        try
        {
            return getContainerReference().getName();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    /**
     * Resolves the referenced container through getObject only when a reference exists. Otherwise
     * it returns null without raising an exception.
     */
    public wt.inf.container.WTContainer getContainer()
    {
        return ((containerReference != null) ? (WTContainer)containerReference.getObject() : null);
    }

    public wt.inf.container.WTContainerRef getContainerReference()
    {
        return containerReference;
    }

    /**
     * Wraps the container in a new WTContainerRef, which can throw WTException. Passing null
     * forwards a null reference, which containerReferenceValidate then rejects as a required
     * attribute.
     */
    public void setContainer(wt.inf.container.WTContainer newContainer)
            throws wt.util.WTPropertyVetoException, wt.util.WTException
    {
        setContainerReference((newContainer == null) ? null : WTContainerRef.newWTContainerRef(newContainer));
    }

    public void setContainerReference(wt.inf.container.WTContainerRef newContainerReference)
            throws wt.util.WTPropertyVetoException
    {
        containerReferenceValidate(newContainerReference);
        containerReference = newContainerReference;
    }

    /**
     * Two separate checks produce different messages. A missing reference gives
     * REQUIRED_ATTRIBUTE, and a reference to a class outside WTContainer gives WRONG_TYPE. For
     * example, a reference whose referenced class is an unrelated persistable passes the first
     * check and fails the second.
     */
    void containerReferenceValidate(wt.inf.container.WTContainerRef newContainerReference)
            throws wt.util.WTPropertyVetoException
    {
        // A reference is rejected if it is null or carries no referenced class.
        if ((newContainerReference == null) || (newContainerReference.getReferencedClass() == null))
            throw new wt.util.WTPropertyVetoException(
                    "wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[]
                    { new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference") },
                    new java.beans.PropertyChangeEvent(this, "containerReference",
                            containerReference, newContainerReference));
        if ((newContainerReference != null) && (newContainerReference.getReferencedClass() != null) &&
                !WTContainer.class.isAssignableFrom(newContainerReference.getReferencedClass()))
            throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
                    new Object[]
                    { new PropertyDisplayName(CLASSNAME, "containerReference"),
                            "WTContainerRef" },
                    new java.beans.PropertyChangeEvent(this, "containerReference", containerReference,
                            newContainerReference));
    }

    public wt.enterprise.TemplateInfo getTemplate()
    {
        return template;
    }

    public void setTemplate(wt.enterprise.TemplateInfo newTemplate) throws wt.util.WTPropertyVetoException
    {
        templateValidate(newTemplate);
        template = newTemplate;
    }

    /**
     * A template info object is mandatory. Null is vetoed with NULL_VALUE.
     */
    void templateValidate(wt.enterprise.TemplateInfo newTemplate) throws wt.util.WTPropertyVetoException
    {
        if (newTemplate == null) throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
                new Object[]
                { new PropertyDisplayName(CLASSNAME, "template") },
                new java.beans.PropertyChangeEvent(this, "template", template, newTemplate));
    }

    /**
     * Returns false when no template info is set, because the NullPointerException is caught.
     * Otherwise the template info's own flag decides.
     */
    public boolean isTemplated()
    {
        try
        {
            return getTemplate().isTemplated();
        }
        catch (NullPointerException e)
        {
            return false;
        }
    }

    /**
     * The organization owner is held by the master, cast to OrganizationOwned. A null master gives
     * null, but a master of another type is not caught.
     */
    public wt.org.WTPrincipalReference getOrganizationReference()
    {
        try
        {
            return ((wt.org.OrganizationOwned)getMaster()).getOrganizationReference();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    /**
     * Writes the organization reference onto the master, so every version that shares that master
     * sees the change.
     */
    public void setOrganizationReference(wt.org.WTPrincipalReference obj) throws wt.util.WTPropertyVetoException
    {
        ((wt.org.OrganizationOwned)getMaster()).setOrganizationReference(obj);
    }

    /**
     * Follows the chain from organization to organization identifier to unique identifier. A null
     * anywhere along the chain makes the result null.
     */
    public java.lang.String getOrganizationUniqueIdentifier()
    {
        try
        {
            return getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    /**
     * Same chain as getOrganizationUniqueIdentifier, but ending at the coding system. A null link
     * yields null.
     */
    public java.lang.String getOrganizationCodingSystem()
    {
        try
        {
            return getOrganization().getOrganizationIdentifier().getCodingSystem();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    /**
     * Takes the name from the principal reference on the master. A missing master or reference
     * yields null.
     */
    public java.lang.String getOrganizationName()
    {
        try
        {
            return getOrganizationReference().getName();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    public wt.vc.OneOffVersionInfo getOneOffVersionInfo()
    {
        return oneOffVersionInfo;
    }

    public void setOneOffVersionInfo(wt.vc.OneOffVersionInfo newOneOffVersionInfo) throws wt.util.WTPropertyVetoException
    {
        oneOffVersionInfoValidate(newOneOffVersionInfo);
        oneOffVersionInfo = newOneOffVersionInfo;
    }

    /**
     * Accepts any one-off version info, including null.
     */
    void oneOffVersionInfoValidate(wt.vc.OneOffVersionInfo newOneOffVersionInfo) throws wt.util.WTPropertyVetoException
    {}

    /**
     * Returns null when no one-off version info is present, instead of failing.
     */
    public wt.vc.OneOffVersionIdentifier getOneOffVersionIdentifier()
    {
        try
        {
            return getOneOffVersionInfo().getIdentifier();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    public wt.ufid.FederatableInfo getFederatableInfo()
    {
        return federatableInfo;
    }

    public void setFederatableInfo(wt.ufid.FederatableInfo newFederatableInfo) throws wt.util.WTPropertyVetoException
    {
        federatableInfoValidate(newFederatableInfo);
        federatableInfo = newFederatableInfo;
    }

    /**
     * Federatable info is mandatory through this setter. Null is vetoed with NULL_VALUE.
     */
    void federatableInfoValidate(wt.ufid.FederatableInfo newFederatableInfo) throws wt.util.WTPropertyVetoException
    {
        if (newFederatableInfo == null) throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
                new Object[]
                { new PropertyDisplayName(CLASSNAME, "federatableInfo") },
                new java.beans.PropertyChangeEvent(this, "federatableInfo", federatableInfo, newFederatableInfo));
    }

    /**
     * @return interopInfo
     **/
    public wt.sandbox.InteropInfo getInteropInfo()
    {
        return interopInfo;
    }

    /**
     * @param newInteropInfo
     * @exception wt.util.WTPropertyVetoException
     **/
    public void setInteropInfo(wt.sandbox.InteropInfo newInteropInfo) throws wt.util.WTPropertyVetoException
    {
        interopInfoValidate(newInteropInfo);
        interopInfo = newInteropInfo;
    }

    /**
     * Rejects null with NULL_VALUE. The field starts with a default instance, so a fresh object
     * already satisfies this rule.
     */
    void interopInfoValidate(wt.sandbox.InteropInfo newInteropInfo) throws wt.util.WTPropertyVetoException
    {
        if (newInteropInfo == null) throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
                new Object[]
                { new PropertyDisplayName(CLASSNAME, "interopInfo") },
                new java.beans.PropertyChangeEvent(this, "interopInfo", interopInfo, newInteropInfo));
    }

    public wt.doc.WTDocumentTypeInfo getTypeInfoWTDocument()
    {
        return typeInfoWTDocument;
    }

    /**
     * Assigns without validation, so null is accepted here even though the field starts with a new
     * WTDocumentTypeInfo.
     */
    public void setTypeInfoWTDocument(wt.doc.WTDocumentTypeInfo newTypeInfoWTDocument)
    {
        typeInfoWTDocument = newTypeInfoWTDocument;
    }

    public java.util.Vector getEffVector()
    {
        return effVector;
    }

    public void setEffVector(java.util.Vector newEffVector) throws wt.util.WTPropertyVetoException
    {
        effVectorValidate(newEffVector);
        effVector = newEffVector;
    }

    /**
     * Accepts any effectivity vector, null included.
     */
    void effVectorValidate(java.util.Vector newEffVector) throws wt.util.WTPropertyVetoException
    {}

    /**
     * Get the string name of the conceptual class for this persistable.
     **/
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /**
     * Gets the ClassInfo for the conceptual class associated with
     * this object.
     * @return the ClassInfo for the conceptual class for this object.
     * @exception WTIntrospectionException thrown when introspection is involved,
     * and something has gone wrong. The underlying reason should be included.
     **/
    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
        // Introspection is keyed by the conceptual name WTDocument, so subclasses that do not
        // override getConceptualClassname share that metadata.
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Gets a human-readable type for this object, suitable for use
     * in end-user facing components.
     * Falls back to the short class name if introspection fails.
     * @return the type suitable for display to end-user.
     **/
    public String getType()
    {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e)
        {
            // The fallback path needs no introspection, so a display type is always returned even
            // when metadata cannot be loaded.
            return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * @serialData The data needed to initialize an instance of this Persistable.
     * @param output
     * @exception IOException
     **/
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // The version number leads the stream. readExternal reads it first and uses it to choose
        // the matching reader.
        output.writeLong((long)EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // Persistent fields follow in alphabetical order, and readVersion5192176499717878761L
        // reads them in exactly this order. Enumerations are written as their string values and
        // rebuilt from those strings when read.
        output.writeObject(containerReference);
        output.writeObject((department == null) ? null : department.getStringValue());
        output.writeObject(description);
        output.writeObject((docType == null) ? null : docType.getStringValue());
        output.writeObject(format);
        output.writeObject(interopInfo);
        output.writeObject(oneOffVersionInfo);
        output.writeObject(template);
        output.writeObject(title);
        output.writeObject(typeDefinitionReference);
        output.writeObject(typeInfoWTDocument);
        // Non-persistent fields are only written to streams other than the datastore
        if (!(output instanceof wt.pds.PDSObjectOutput))
        {
            output.writeObject(contentVector);
            output.writeObject(effVector);
            output.writeObject(federatableInfo);
            output.writeBoolean(hasContents);
            output.writeObject(httpVector);
            output.writeObject(operation);
            output.writeObject(primary);
            output.writeObject(theAttributeContainer);
        }
    }

    /**
     * Lets subclasses that override writeExternal still call this class's parent implementation
     * directly.
     */
    protected void super_writeExternal_WTDocument(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);
    }

    /**
     * @param input
     * @exception IOException
     * @exception ClassNotFoundException
     **/
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        // The version long must be read before anything else, because it decides which field
        // layout follows. The two false flags make the chosen reader also read the superclass
        // state.
        long version = input.readLong();
        readVersion((WTDocument)this, input, version, false, false);
    }

    /**
     * Gives subclasses access to the parent readExternal, bypassing this class's version dispatch.
     */
    protected void super_readExternal_WTDocument(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    /**
     * Column-oriented persistence. Each field is written under its property name, and only the
     * persistent fields are included; content, effectivity, HTTP and attribute-container state are
     * left out. Enumerations are stored through toString, while the object stream uses
     * getStringValue.
     */
    public void writeExternal(wt.pds.PersistentStoreIfc store) throws java.sql.SQLException,
            wt.pom.DatastoreException
    {
        super.writeExternal(store);
        store.writeObject("containerReference", containerReference, wt.inf.container.WTContainerRef.class, true);
        store.setString("department", (department == null) ? null : department.toString());
        store.setString("description", description);
        store.setString("docType", (docType == null) ? null : docType.toString());
        store.writeObject("format", format, wt.content.DataFormatReference.class, true);
        store.writeObject("interopInfo", interopInfo, wt.sandbox.InteropInfo.class, true);
        store.writeObject("oneOffVersionInfo", oneOffVersionInfo, wt.vc.OneOffVersionInfo.class, true);
        store.writeObject("template", template, wt.enterprise.TemplateInfo.class, true);
        store.setString("title", title);
        store.writeObject("typeDefinitionReference", typeDefinitionReference, wt.type.TypeDefinitionReference.class,
                true);
        store.writeObject("typeInfoWTDocument", typeInfoWTDocument, wt.doc.WTDocumentTypeInfo.class, true);
    }

    /**
     * Reads the same named columns that writeExternal(PersistentStoreIfc) stores, with the
     * superclass first. A null department or docType string leaves that field unchanged rather
     * than resetting it.
     */
    public void readExternal(wt.pds.PersistentRetrieveIfc retrieve) throws java.sql.SQLException,
            wt.pom.DatastoreException
    {
        super.readExternal(retrieve);
        {
            containerReference = (wt.inf.container.WTContainerRef)retrieve.readObject("containerReference",
                    containerReference, wt.inf.container.WTContainerRef.class, true);
            {
                String s = retrieve.getString("department");
                if (s != null)
                {
                    // Resolves the string first as a constrained enumeration registered for the
                    // runtime class. If that gives null, it falls back to DepartmentList's own
                    // parser.
                    department = (wt.doc.DepartmentList)wt.introspection.ClassInfo.getConstrainedEnum(getClass(),
                            DEPARTMENT, s);
                    if (department == null)
                        department = wt.doc.DepartmentList.toDepartmentList(s);
                }
            }
            description = retrieve.getString("description");
            {
                String s = retrieve.getString("docType");
                if (s != null)
                {
                    // Same two-step lookup as department: the constrained enumeration first, then
                    // DocumentType's parser.
                    docType = (wt.doc.DocumentType)wt.introspection.ClassInfo.getConstrainedEnum(getClass(), DOC_TYPE,
                            s);
                    if (docType == null)
                        docType = wt.doc.DocumentType.toDocumentType(s);
                }
            }
            format = (wt.content.DataFormatReference)retrieve.readObject("format", format,
                    wt.content.DataFormatReference.class, true);
            interopInfo = (wt.sandbox.InteropInfo)retrieve.readObject("interopInfo", interopInfo,
                    wt.sandbox.InteropInfo.class, true);
            oneOffVersionInfo = (wt.vc.OneOffVersionInfo)retrieve.readObject("oneOffVersionInfo", oneOffVersionInfo,
                    wt.vc.OneOffVersionInfo.class, true);
            template = (wt.enterprise.TemplateInfo)retrieve.readObject("template", template,
                    wt.enterprise.TemplateInfo.class, true);
            title = retrieve.getString("title");
            typeDefinitionReference = (wt.type.TypeDefinitionReference)retrieve.readObject("typeDefinitionReference",
                    typeDefinitionReference, wt.type.TypeDefinitionReference.class, true);
            typeInfoWTDocument = (wt.doc.WTDocumentTypeInfo)retrieve.readObject("typeInfoWTDocument",
                    typeInfoWTDocument, wt.doc.WTDocumentTypeInfo.class, true);
        }
    }

    /**
     * Reader for the current stream layout, mirroring writeExternal(ObjectOutput) field by field.
     * readVersion passes its skipReadObject flag as the third argument, so when that flag is true
     * the superclass state is assumed to have been read already. Always returns true.
     */
    boolean readVersion5192176499717878761L(ObjectInput input, long version, boolean superAlreadyRead)
            throws IOException, ClassNotFoundException
    {
        String oldStringValue;
        if (!superAlreadyRead)
            super.readExternal(input);
        containerReference = (wt.inf.container.WTContainerRef)input.readObject();
        {
            // The old string value is tried as a generic enumerated type first. If that throws
            // WTInvalidParameterException, it is parsed as a DepartmentList.
            oldStringValue = (String)input.readObject();
            try
            {
                department = (wt.doc.DepartmentList)wt.fc.EnumeratedTypeUtil.toEnumeratedType(oldStringValue);
            }
            catch (WTInvalidParameterException wipe)
            {
                department = wt.doc.DepartmentList.toDepartmentList(oldStringValue);
            }
        }
        description = (String)input.readObject();
        {
            // Same fallback scheme for docType: generic enumerated type conversion first, then
            // DocumentType's own parser.
            oldStringValue = (String)input.readObject();
            try
            {
                docType = (wt.doc.DocumentType)wt.fc.EnumeratedTypeUtil.toEnumeratedType(oldStringValue);
            }
            catch (WTInvalidParameterException wipe)
            {
                docType = wt.doc.DocumentType.toDocumentType(oldStringValue);
            }
        }
        format = (wt.content.DataFormatReference)input.readObject();
        interopInfo = (wt.sandbox.InteropInfo)input.readObject();
        oneOffVersionInfo = (wt.vc.OneOffVersionInfo)input.readObject();
        template = (wt.enterprise.TemplateInfo)input.readObject();
        title = (String)input.readObject();
        typeDefinitionReference = (wt.type.TypeDefinitionReference)input.readObject();
        typeInfoWTDocument = (wt.doc.WTDocumentTypeInfo)input.readObject();
        // Must match the writer's condition exactly. Otherwise a datastore blob would be read past
        // its end, or a plain stream would leave fields unread.
        if (!(input instanceof wt.pds.PDSObjectInput))
        {
            contentVector = (java.util.Vector)input.readObject();
            effVector = (java.util.Vector)input.readObject();
            federatableInfo = (wt.ufid.FederatableInfo)input.readObject();
            hasContents = input.readBoolean();
            httpVector = (java.util.Vector)input.readObject();
            operation = (wt.content.HttpContentOperation)input.readObject();
            primary = (wt.content.ContentItem)input.readObject();
            theAttributeContainer = (wt.iba.value.AttributeContainer)input.readObject();
        }
        return true;
    }

    /**
     * Picks the reader by the stream's version. The current UID maps to this class's reader, and
     * two other known values go to readers on WTDocument. Any other version goes to
     * readOldVersion, which in this class throws InvalidClassException.
     */
    protected boolean readVersion(WTDocument thisObj, ObjectInput input, long version, boolean superAlreadyRead,
            boolean skipReadObject) throws IOException, ClassNotFoundException
    {
        // Only the fallback branch changes this flag. The known versions return their reader's
        // result directly.
        boolean complete = (true);
        if (version == EXTERNALIZATION_VERSION_UID)
        {
            return readVersion5192176499717878761L(input, version, skipReadObject);
        }
        else if (version == -8938629559560808781L)
        {
            return ((WTDocument)this).readVersion_8938629559560808781L(input, version, skipReadObject);
        }
        else if (version == 545931576889465110L)
        {
            return ((WTDocument)this).readVersion545931576889465110L(input, version, skipReadObject);
        }
        else
        {
            // Unknown stream version: try the old-version reader and have the blob rewritten
            complete = readOldVersion(input, version, superAlreadyRead, skipReadObject);
            // Only datastore input asks for the evolved blob to be rewritten, so that the stored
            // data moves to the current layout.
            if (input instanceof wt.pds.PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return complete;
    }

    /**
     * Exposes the superclass version dispatch to subclasses that override readVersion.
     */
    protected boolean super_readVersion_WTDocument(_WTDocument thisObj, ObjectInput input, long version,
            boolean superAlreadyRead, boolean skipReadObject) throws IOException, ClassNotFoundException
    {
        return super.readVersion(thisObj, input, version, superAlreadyRead, skipReadObject);
    }

    /**
     * Rejects the stream. The message names both the stream's version and
     * EXTERNALIZATION_VERSION_UID, so a mismatch can be traced.
     */
    boolean readOldVersion(ObjectInput input, long version, boolean superAlreadyRead, boolean skipReadObject)
            throws IOException, ClassNotFoundException
    {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc "
                + "externalizationVersionUID=" + version + " local class externalizationVersionUID="
                + EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Cached title length limit shared by all instances. A value below 1 means it has not been
     * loaded, and the first titleValidate call fills it in.
     */
    static int TITLE_UPPER_LIMIT = -1;

    /**
     * title Property
     **/
    public static final String TITLE = "title";
    /**
     * Persisted as the "title" column, and read and written as a plain string.
     */
    String title;

    /**
     * Cached description limit. It starts at -1 and is loaded on first validation, falling back to
     * 4000.
     */
    static int DESCRIPTION_UPPER_LIMIT = -1;

    /**
     * description Property
     **/
    public static final String DESCRIPTION = "description";
    /**
     * Persisted under "description" and length-checked only when non-null.
     */
    String description;

    /**
     * Cached department limit. It starts at -1 and is loaded on first validation, falling back to
     * 30.
     */
    static int DEPARTMENT_UPPER_LIMIT = -1;

    /**
     * department Property
     **/
    public static final String DEPARTMENT = "department";
    /**
     * Persisted as a string and turned back into a DepartmentList on read. Setters reject null.
     */
    wt.doc.DepartmentList department;

    /**
     * docType Property
     **/
    public static final String DOC_TYPE = "docType";
    /**
     * Persisted as a string and turned back into a DocumentType on read. It may only change while
     * IdentityHelper reports the object as changeable.
     */
    wt.doc.DocumentType docType;

    /**
     * name Property
     **/
    public static final String NAME = "master>name";

    /**
     * number Property
     **/
    public static final String NUMBER = "master>number";

    /**
     * primary Property
     **/
    wt.content.ContentItem primary;

    /**
     * format Property
     **/
    wt.content.DataFormatReference format;

    /**
     * contentVector Property
     **/
    java.util.Vector contentVector;

    /**
     * hasContents Property
     **/
    boolean hasContents;

    /**
     * operation Property
     **/
    wt.content.HttpContentOperation operation;

    /**
     * httpVector Property
     **/
    java.util.Vector httpVector;

    /**
     * typeDefinitionReference Property
     **/
    wt.type.TypeDefinitionReference typeDefinitionReference;

    /**
     * theAttributeContainer Property
     **/
    wt.iba.value.AttributeContainer theAttributeContainer;

    /**
     * containerReference Property
     **/
    wt.inf.container.WTContainerRef containerReference;

    /**
     * template Property
     **/
    wt.enterprise.TemplateInfo template;

    /**
     * oneOffVersionInfo Property
     **/
    wt.vc.OneOffVersionInfo oneOffVersionInfo;

    /**
     * federatableInfo Property
     **/
    wt.ufid.FederatableInfo federatableInfo;

    /**
     * interopInfo Property
     **/
    wt.sandbox.InteropInfo interopInfo = wt.sandbox.InteropInfo.newDefaultInteropInfo();

    /**
     * typeInfoWTDocument Property
     **/
    wt.doc.WTDocumentTypeInfo typeInfoWTDocument = new wt.doc.WTDocumentTypeInfo();

    /**
     * effVector Property
     **/
    java.util.Vector effVector;

    /**
     * Written first by writeExternal(ObjectOutput) and compared in readVersion. Changing it
     * without adding a reader branch for the old value makes existing streams fail with
     * InvalidClassException.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 5192176499717878761L;

}
