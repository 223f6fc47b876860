package wt.epm;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import wt.access.IdentityAccessControlled;
import wt.build.BuildSource;
import wt.build.VersionedBuildTarget;
import wt.content.ContentItem;
import wt.content.DataFormatReference;
import wt.content.FormatContentHolder;
import wt.content.HttpContentOperation;
import wt.doc.DocumentVersion;
import wt.eff.EffGroup;
import wt.effectivity.EffectivityManageable;
import wt.enterprise.RevisionControlled;
import wt.enterprise.TemplateInfo;
import wt.enterprise.Templateable;
import wt.epm.alternaterep.AlternateRepContainer;
import wt.epm.familytable.EPMFeatureContainer;
import wt.epm.familytable.EPMFeatureValue;
import wt.epm.familytable.EPMFeatureValueContainerLink;
import wt.epm.familytable.EPMParameterContainer;
import wt.epm.familytable.EPMParameterValue;
import wt.epm.familytable.EPMParameterValueContainerLink;
import wt.epm.interfaces.WorkspaceTrackable;
import wt.epm.modelitems.ModelItemContainer;
import wt.epm.supportingdata.EPMSupportingDataHolder;
import wt.epm.util.EPMResource;
import wt.epm.workspaces.EPMAsStoredConfig;
import wt.esi.Releasable;
import wt.facade.persistedcollection.PersistedCollectable;
import wt.fc.InvalidAttributeException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.archive.Archiveable;
import wt.fc.archive.ArchiveablePrimary;
import wt.folder.history.Movable;
import wt.generic.Genericizable;
import wt.generic.OVTemplate;
import wt.generic.Variant;
import wt.iba.value.AttributeContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.occurrence.UsesOccurrenceContext;
import wt.org.OrganizationOwnedVersion;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.part.QuantityUnit;
import wt.pds.PDSObjectInput;
import wt.sandbox.InteropInfo;
import wt.sandbox.Interoperable;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.OneOffVersionInfo;
import wt.vc.OneOffVersioned;
import wt.vc.baseline.Baselineable;
import wt.viewmarkup.GraphicallyRepresentable;

/**
 * EPMDocument is the class mediating the EPM data and the Document object in the Windchill application.
 **/
@GenAsPersistable(
    superClass = RevisionControlled.class,
    interfaces = { EPMSupportingDataHolder.class, DocumentVersion.class, FormatContentHolder.class, Baselineable.class, EPMObject.class,
                   BuildSource.class, EffectivityManageable.class, GraphicallyRepresentable.class, Federatable.class, UsesOccurrenceContext.class,
                   WTContained.class, OrganizationOwnedVersion.class, OneOffVersioned.class, Typed.class, EPMFeatureContainer.class,
                   EPMParameterContainer.class, WorkspaceTrackable.class, Releasable.class, Archiveable.class, OVTemplate.class, Variant.class, IdentityAccessControlled.class,
                   ArchiveablePrimary.class, VersionedBuildTarget.class, Templateable.class, Interoperable.class, PersistedCollectable.class,
                   ModelItemContainer.class, AlternateRepContainer.class, Movable.class, Genericizable.class },
    versions = { -3631708184502426123L, 2481771402836305255L },
    properties = {
        @GeneratedProperty(
            name = "extentsValid",
            type = boolean.class,
            initialValue = "false",
            supportedAPI = SupportedAPI.PUBLIC,
            javaDoc = "Indicator of the validity of the current EPMBoxExtents.  This value will allow the user to postpone recalculation of the extents after a modification of the CAD model."
        ),
        @GeneratedProperty(
            name = "missingDependents",
            type = boolean.class,
            initialValue = "false",
            supportedAPI = SupportedAPI.PUBLIC,
            javaDoc = "Flag to indicate if some of the dependencies of the CADModel are missing. "
                    + "Those missing dependents are either ignored or not available when the data is published.",
            constraints = @PropertyConstraints(required = true)
        ),
        @GeneratedProperty(
            name = "placeHolder",
            type = boolean.class,
            initialValue = "false",
            supportedAPI = SupportedAPI.PUBLIC,
            javaDoc = "Indicates if the newly created CAD Document is a placeholder. It will become a fully defined document when client gets the real CAD model. "
                    + "User may not publish the document until it is resolved. Till then it will remain in users personal folder.",
            constraints = @PropertyConstraints(required = true)
        ),
        @GeneratedProperty(
            name = "description",
            type = String.class,
            supportedAPI = SupportedAPI.PUBLIC,
            javaDoc = "A user-specified description field.",
            constraints = @PropertyConstraints(upperLimit = 2000)
        ),
        @GeneratedProperty(
            name = "dbKeySize",
            type = int.class
        ),
        @GeneratedProperty(
            name = "verified",
            type = boolean.class,
            initialValue = "true"
        ),
    	@GeneratedProperty(
    		name = "revisionNumber",
    		type = int.class
    	),
    	@GeneratedProperty(
    		name = "familyTableStatus",
    		type = int.class,
    		supportedAPI = SupportedAPI.PUBLIC
    	),
        @GeneratedProperty(
            name = "lengthScale",
            type = Double.class,
            supportedAPI = SupportedAPI.PUBLIC
        ),
        @GeneratedProperty(
            name = "derived",
            type = boolean.class,
            initialValue = "false",
            javaDoc = "Document is derived representation or original."
        ),
        @GeneratedProperty(
            name = "boxExtents",
            type = EPMBoxExtents.class,
            supportedAPI = SupportedAPI.PUBLIC,
            accessors = @PropertyAccessors(
                setExceptions = {
                }
            )
        ,columnProperties = @ColumnProperties( columnName = "D" ))
	,
	@GeneratedProperty(
	name = "referenceControl",
	type = EPMCADReferenceControl.class
	,columnProperties = @ColumnProperties( columnName = "E" ))
	}
	,
	foreignKeys = {@GeneratedForeignKey(foreignKeyRole=@ForeignKeyRole(name="master",
                                                                           type=EPMDocumentMaster.class,
                                                                           supportedAPI=SupportedAPI.PUBLIC,
                                                                           cascade=false,
                                                                           accessors=@PropertyAccessors(
                                                                               getAccess=GetAccess.PRIVATE
                                                                           ),
                                                                           constraints=@PropertyConstraints(required=true)
                                                               ),
					     myRole=@MyRole(name="iteration",
                                                            supportedAPI=SupportedAPI.PUBLIC,
                                                            cascade=false,
                                                            accessors=@PropertyAccessors(
                                                                getAccess=GetAccess.PRIVATE,
                                                                setAccess = SetAccess.PROTECTED
                                                            )
                                                )
        )
    ,
    @GeneratedForeignKey(
        name = "AuthoringAppVersionLink",
        foreignKeyRole = @ForeignKeyRole(
             name = "authoringAppVersion",
             type = EPMAuthoringAppVersion.class,
             referenceType = EPMAuthAppVersionRef.class,
             owner = false
        ),
        myRole = @MyRole(name = "doc")
    ),
    @GeneratedForeignKey(
         foreignKeyRole = @ForeignKeyRole(
             name = "asStoredConfig",
             type = EPMAsStoredConfig.class,
             javaDoc = "The reference to asStoredConfig object which this EPMDocument object owns."
         ),
         myRole = @MyRole(
             name = "document",
             cardinality = Cardinality.ONE_TO_MANY
         )
    ) },
    derivedProperties = {
    @DerivedProperty(
       name = "number",
       derivedFrom = "master>number",
       supportedAPI = SupportedAPI.PUBLIC
    ),
    @DerivedProperty(
       name = "name",
       derivedFrom = "master>name",
       supportedAPI = SupportedAPI.PUBLIC
    ),
    @DerivedProperty(
       name = "CADName",
       derivedFrom = "master>CADName",
       supportedAPI = SupportedAPI.PUBLIC
    ),
    @DerivedProperty(
            name = "globalID",
            derivedFrom = "master>globalID",
            supportedAPI = SupportedAPI.PRIVATE,
            accessors = @PropertyAccessors(
                setAccess = SetAccess.PRIVATE
            )
    ),
    @DerivedProperty(
            name = "docType",
            derivedFrom = "master>docType",
            supportedAPI = SupportedAPI.PUBLIC
    ),
    @DerivedProperty(
            name = "docSubType",
            derivedFrom = "master>docSubType",
            supportedAPI = SupportedAPI.PUBLIC
    ),
    @DerivedProperty(
            name = "ownerApplication",
            derivedFrom = "master>ownerApplication",
            supportedAPI = SupportedAPI.PUBLIC,
            accessors = @PropertyAccessors(
                setAccess = SetAccess.PRIVATE
            )
    ),
    @DerivedProperty(
            name = "authoringApplication",
            derivedFrom = "master>authoringApplication",
            supportedAPI = SupportedAPI.PUBLIC,
            accessors = @PropertyAccessors(
                setAccess = SetAccess.PRIVATE
            )
    ),
    @DerivedProperty(
            name = "defaultUnit",
            derivedFrom = "master>defaultUnit",
            supportedAPI = SupportedAPI.PUBLIC,
            accessors = @PropertyAccessors(
                setAccess = SetAccess.PRIVATE
            )
        )
    },
    tableProperties = @TableProperties(
        compositeIndex10 = "+ownership.owner.key.id+checkoutInfo.state",
        compositeIndex11 = "thePersistInfo.theObjectIdentifier.id+masterReference.key.id",
        compositeIndex12 = "asStoredConfigReference.key.id",
        compositeIndex13 = "masterReference.key.id+versionInfo.identifier.versionSortId",
        compositeUnique1 = "+oneOffVersionInfo.identifier.oneOffVersionId"
    ),
    iconProperties = @IconProperties(
        standardIcon = "wt/clients/images/epmdoc.gif",
        openIcon = "wt/clients/images/epmdoc.gif"
    )
)
public class EPMDocument extends _EPMDocument
{
    // The readers below choose a layout by the externalization version UID passed in, not by this
    // value.
    static final long serialVersionUID = 1;

    // Flag for standalone document.
    public static final int FTS_STANDALONE = 0;

    // Flag for a family table instance.
    public static final int FTS_INSTANCE = 1;

    // Flag for a generic document.
    public static final int FTS_GENERIC = 2;

    // Flag for a family table.
    public static final int FTS_FAMILY_TABLE = 4;

    // This is the bundle for the veto messages with keys "86" and "124" below.
    private static final String RESOURCE = "wt.epm.util.EPMResource";

    // Externalization version UIDs.

    public static final long R51_EXTERNALIZATION_VERSION_UID = -260422522656020102L;
    public static final long R62_EXTERNALIZATION_VERSION_UID = -6347163336433301025L;
    public static final long R70_EXTERNALIZATION_VERSION_UID = -2680531022464192568L;
    public static final long R80_EXTERNALIZATION_VERSION_UID = -3005448802569001706L;

    /**
     * Reads an older version of this class from the specified stream.
     *
     * @param input The input stream from which to read.
     * @param versionUID The externalization version UID associated with the older version.
     * @param skipSuper Determines if the superclass fields should be read using Java serialization.
     * @param strict Determines if a valid older version should be allowed; if false, returns false for an invalid older version.
     * @return True if either a newer version or a valid older version was successfully read; if strict is false, returns false for an invalid older version.
     * @throws IOException If an I/O error occurs while reading from the specified stream.
     * @throws ClassNotFoundException If an expected class could not be found.
     **/
    @Override
    boolean readOldVersion( final ObjectInput input, final long versionUID, final boolean skipSuper, final boolean strict )
            throws IOException, ClassNotFoundException
    {
        // This receives values the older layouts still carry but this class no longer keeps.
        // Reading them is what moves the stream on to the next kept field.
        String placeholder;
        boolean result = true;
        // Each branch mirrors one older stream layout field by field. Reordering, adding or
        // dropping a read shifts every later field and breaks the casts that follow.
        if ( versionUID == R51_EXTERNALIZATION_VERSION_UID )
        {
            // The R51, R62 and R70 layouts start with the superclass data, so it must be consumed
            // before this class's own fields.
            super_readExternal_EPMDocument( input );

            placeholder = (String)input.readObject(); // discarded
            this.boxExtents = (EPMBoxExtents)input.readObject();
            this.description = (String)input.readObject();
            placeholder = (String)input.readObject(); // discarded
            this.extentsValid = input.readBoolean();
            this.format = (DataFormatReference)input.readObject();

            // R51 streams hold a long at this position. It is read and dropped only to keep the
            // position.
            input.readLong(); // discarded

            placeholder = (String)input.readObject(); // discarded

            // Content, effectivity, federation and attribute-container fields are read only when
            // the input is not a PDSObjectInput. With PDS input these fields are left as they
            // were.
            if ( !(input instanceof PDSObjectInput) )
            {
                this.contentVector = (Vector)input.readObject();
                this.effVector = (Vector)input.readObject();
                this.hasContents = input.readBoolean();
                this.httpVector = (Vector)input.readObject();
                this.operation = (HttpContentOperation)input.readObject();
                this.primary = (ContentItem)input.readObject();
                this.theAttributeContainer = (AttributeContainer)input.readObject();
            }
        }
        else if ( versionUID == R62_EXTERNALIZATION_VERSION_UID )
        {
            super_readExternal_EPMDocument( input );

            placeholder = (String)input.readObject(); // discarded
            this.boxExtents = (EPMBoxExtents)input.readObject();
            this.description = (String)input.readObject();
            this.extentsValid = input.readBoolean();
            this.format = (DataFormatReference)input.readObject();
            placeholder = (String)input.readObject(); // discarded

            if ( !(input instanceof PDSObjectInput) )
            {
                this.contentVector = (Vector)input.readObject();
                this.effVector = (Vector)input.readObject();
                // federatableInfo first appears in the R62 layout. R51 streams leave it unset.
                this.federatableInfo = (FederatableInfo)input.readObject();
                this.hasContents = input.readBoolean();
                this.httpVector = (Vector)input.readObject();
                this.operation = (HttpContentOperation)input.readObject();
                this.primary = (ContentItem)input.readObject();
                this.theAttributeContainer = (AttributeContainer)input.readObject();
            }
        }
        else if ( versionUID == R70_EXTERNALIZATION_VERSION_UID )
        {
            super_readExternal_EPMDocument( input );

            placeholder = (String)input.readObject(); // discarded
            this.boxExtents = (EPMBoxExtents)input.readObject();
            // Compared with R62, R70 adds containerReference, missingDependents, oneOffVersionInfo
            // and placeHolder.
            this.containerReference = (WTContainerRef)input.readObject();
            this.description = (String)input.readObject();
            this.extentsValid = input.readBoolean();
            this.format = (DataFormatReference)input.readObject();
            this.missingDependents = input.readBoolean();
            this.oneOffVersionInfo = (OneOffVersionInfo)input.readObject();
            placeholder = (String)input.readObject(); // discarded
            this.placeHolder = input.readBoolean();

            if ( !(input instanceof PDSObjectInput) )
            {
                this.contentVector = (Vector)input.readObject();
                this.effVector = (Vector)input.readObject();
                this.federatableInfo = (FederatableInfo)input.readObject();
                this.hasContents = input.readBoolean();
                this.httpVector = (Vector)input.readObject();
                this.operation = (HttpContentOperation)input.readObject();
                this.primary = (ContentItem)input.readObject();
                this.theAttributeContainer = (AttributeContainer)input.readObject();
            }
        }
        else if ( versionUID == R80_EXTERNALIZATION_VERSION_UID )
        {
            super_readExternal_EPMDocument( input );

            this.authoringAppVersionReference = (EPMAuthAppVersionRef)input.readObject();
            this.boxExtents = (EPMBoxExtents)input.readObject();
            this.containerReference = (WTContainerRef)input.readObject();
            this.dbKeySize = input.readInt();
            this.description = (String)input.readObject();
            this.extentsValid = input.readBoolean();
            this.familyTableStatus = input.readInt();
            this.format = (DataFormatReference)input.readObject();
            this.missingDependents = input.readBoolean();
            this.oneOffVersionInfo = (OneOffVersionInfo)input.readObject();
            this.placeHolder = input.readBoolean();
            this.referenceControl = (EPMCADReferenceControl)input.readObject();
            this.revisionNumber = input.readInt();
            this.typeDefinitionReference = (TypeDefinitionReference)input.readObject();
            this.verified = input.readBoolean();

            if ( !(input instanceof PDSObjectInput) )
            {
                this.contentVector = (Vector)input.readObject();
                this.effVector = (Vector)input.readObject();
                this.federatableInfo = (FederatableInfo)input.readObject();
                this.hasContents = input.readBoolean();
                this.httpVector = (Vector)input.readObject();
                this.operation = (HttpContentOperation)input.readObject();
                this.primary = (ContentItem)input.readObject();
                this.theAttributeContainer = (AttributeContainer)input.readObject();
            }
        }
        else if ( strict )
        {
            // With strict set, any UID not matched above is rejected here instead of falling
            // through to the superclass.
            throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + versionUID + " local class externalizationVersionUID=" + 4880647909089904462L );
        }
        else
        {
            // This is the lenient path. The superclass reader is tried non-strictly, so an unknown
            // UID gives false here instead of an exception.
            result = super_readVersion_EPMDocument(this, input, versionUID, false, false);
            // When the superclass reader succeeds, a further long is read from the stream and
            // passed as the UID to a readVersion call with strict set. This is skipped when
            // skipSuper is set or when the UID equals the constant reported in the exception
            // message above.
            if (result && !skipSuper && versionUID != 4880647909089904462L)
            {
                readVersion(this, input, input.readLong(), skipSuper, true);
            }
        }
        // Every matched branch leaves this true. Only the lenient fallback can return false.
        return result;
    }

    /**
     * Get the number for the EPMDocument.
     * @return number A String containing the number found on the master of the EPMDocument, or null if there is no master.
     * @see #setNumber(String)
     * @see #getName
     */
    @Override
    public String getNumber()
    {
        try
        {
            // If getMaster() returns null, the call on it throws and the NullPointerException
            // becomes a null result. A NullPointerException raised inside the master's own getter
            // is turned into null the same way.
            return (((EPMDocumentMaster) getMaster()).getNumber());
        }
        catch(NullPointerException ex)
        {
            return (null);
        }
    }

    /**
     * Sets the <B>number</B> value on the master of this EPMDocument.
     * @param number A String representing the new number for the EPMDocument.
     * @see #getNumber
     * @exception wt.util.WTPropertyVetoException Fired if the master rejects the new number.
     */
    @Override
    public void setNumber(final String number) throws WTPropertyVetoException
    {
        ((EPMDocumentMaster) getMaster()).setNumber(number);
    }

    /**
     * Returns the <B>name</B> of an EPMDocument.
     * @return name The name of the EPMDocument, or null if there is no master.
     * @see #setName
     */
    @Override
    public String getName()
    {
        try
        {
            // This has the same no-master handling as getNumber.
            return (((EPMDocumentMaster) getMaster()).getName());
        }
        catch(NullPointerException ex)
        {
            return (null);
        }
    }

    /**
     * Sets the <B>name</B> on the master of this EPMDocument.
     * @param name A String representing the name of the EPMDocument.
     * @see #getName
     * @exception wt.util.WTPropertyVetoException Fired if the master rejects the new name.
     */
    @Override
    public void setName(final String name) throws WTPropertyVetoException
    {
        ((EPMDocumentMaster) getMaster()).setName(name);
    }

    /**
     * Get the CADName for the EPMDocument.
     * @return cadName is a String, or null if there is no master.
     * @see #setCADName(String)
     * @see #getName
     */
    @Override
    public String getCADName()
    {
        try
        {
            // This has the same no-master handling as getNumber.
            return (((EPMDocumentMaster) getMaster()).getCADName());
        }
        catch(NullPointerException ex)
        {
            return (null);
        }
    }

    /**
     * Sets the <B>cadName</B> on the master of this EPMDocument.
     * @param cadName A String representing the name used for the EPMDocument by
     * the authoring application.
     * @see #getCADName
     * @exception wt.util.WTPropertyVetoException Fired if the master rejects the new cadName.
     */
    @Override
    public void setCADName(final String cadName) throws WTPropertyVetoException
    {
        ((EPMDocumentMaster) getMaster()).setCADName(cadName);
    }

    /**
     * Return the document type of an EPMDocument.
     * @return Classification object representing the document type of the EPMDocument, or null if there is no master.
     * @see #setDocType
     */
    @Override
    public EPMDocumentType getDocType()
    {
        try
        {
            // This has the same no-master handling as getNumber.
            return (((EPMDocumentMaster) getMaster()).getDocType());
        }
        catch(NullPointerException ex)
        {
            return (null);
        }
    }

    /**
     * Sets the document type on the master of this EPMDocument.
     * @param docType Classification object representing the document type of
     * the EPMDocument.
     * @see #getDocType
     * @exception wt.util.WTPropertyVetoException Fired if the master rejects the new docType.
     */
    @Override
    public void setDocType(final EPMDocumentType docType) throws WTPropertyVetoException
    {
        ((EPMDocumentMaster) getMaster()).setDocType(docType);
    }

    /**
     * Return the docSubType of an EPMDocument.
     * @return DocSubType object representing the Sub document type of the EPMDocument, or null if there is no master.
     * @see #setDocSubType
     */
    @Override
    public EPMDocSubType getDocSubType()
    {
        try
        {
            // This has the same no-master handling as getNumber.
            return (((EPMDocumentMaster) getMaster()).getDocSubType());
        }
        catch(NullPointerException ex)
        {
            return (null);
        }
    }

    /**
     * Sets the docSubType on the master of this EPMDocument.
     * @param docSubType DocSubType object representing the subdocument type of
     * the EPMDocument.
     * @see #getDocSubType
     * @exception wt.util.WTPropertyVetoException Fired if the master rejects the new docSubType.
     */
    @Override
    public void setDocSubType(final EPMDocSubType docSubType) throws WTPropertyVetoException
    {
        ((EPMDocumentMaster) getMaster()).setDocSubType(docSubType);
    }

    /**
     * Sets the placeholder flag of an EPMDocument.
     * @param placeHolder the new placeholder flag
     * @exception wt.util.WTPropertyVetoException Fired if this EPMDocument is persistent and is not a placeholder.
     */
    @Override
    public void setPlaceHolder(final boolean placeHolder) throws WTPropertyVetoException
    {
        // Before the first save any value is accepted. Once persistent, a placeholder may still be
        // cleared or set again. A stored document that is not a placeholder can never be set, not
        // even to false.
        if ( !this.placeHolder && PersistenceHelper.isPersistent(this) )
        {
            Object packs[] = {getDisplayIdentity()};
            // The event carries the current and the requested flag. The message key "86" is filled
            // with the display identity.
            PropertyChangeEvent propEvent = new PropertyChangeEvent(this, "placeholder",
                    new Boolean(this.placeHolder), new Boolean(placeHolder));
            throw new WTPropertyVetoException(RESOURCE, EPMResource.PLACEHOLDER_NOT_CHANGEABLE, packs, propEvent);
        }
        else
        {
            this.placeHolder = placeHolder;
        }
    }

    /**
     * Sets the description value for an EPMDocument. The <B>description</B>
     * allows end users the ability to enter free form notes about an
     * EPMDocument.
     * @param description String representing the description of the new EPMDocument that will supersede the current one.
     * @see #getDescription
     * @exception wt.util.WTPropertyVetoException Fired if the change is vetoed or the description is not valid.
     */
    @Override
    public void setDescription(final String description) throws WTPropertyVetoException
    {
        // Listeners may veto before validation runs. The field changes only if both steps pass, so
        // a failure keeps the old description.
        EPMContextHelper.fireVetoableChange(this, "description", this.description, description);
        descriptionValidate(description);
        this.description = description;
    }

    /**
     * Returns the type of the EPM application that owns this EPMDocument.
     * @return EPMApplicationType
     * @see #setOwnerApplication
     */
    @Override
    public EPMApplicationType getOwnerApplication()
    {
        try
        {
            // This returns null when there is no master, as getNumber does.
            return (((EPMDocumentMaster) getMaster()).getOwnerApplication());
        }
        catch(NullPointerException ex)
        {
            return (null);
        }
    }

    /**
     * Returns the type of the EPM application that authored this EPMDocument.
     * @return EPMAuthoringAppType
     * @see #setAuthoringApplication
     */
    @Override
    public EPMAuthoringAppType getAuthoringApplication()
    {
        try
        {
            // This returns null when there is no master, as getNumber does.
            return (((EPMDocumentMaster) getMaster()).getAuthoringApplication());
        }
        catch(NullPointerException ex)
        {
            return (null);
        }
    }

    /**
     * Returns true if the generic flag is set in the family table status.
     * @see #setGeneric
     */
    public boolean isGeneric()
    {
        // familyTableStatus is a bit set: FTS_INSTANCE is 1, FTS_GENERIC is 2 and FTS_FAMILY_TABLE
        // is 4, with 0 meaning standalone. For example, 3 is both generic and instance, and 6 is
        // generic and family table.
        return ((familyTableStatus & FTS_GENERIC) != 0);
    }

    /**
     * Sets the value of document generic attribute.
     * @param isGeneric
     * @see #isGeneric
     */
    public void setGeneric(final boolean isGeneric) throws WTPropertyVetoException
    {
        if ( isGeneric )
        {
            // Only the generic bit changes: 1 becomes 3, and 4 becomes 6.
            familyTableStatus |= FTS_GENERIC;
        }
        else
        {
            // Clearing keeps the other bits: 3 becomes 1, and 6 becomes 4.
            familyTableStatus &= ~FTS_GENERIC;
        }
    }

    /**
     * Returns true if the instance flag is set in the family table status.
     * @see #setInstance
     */
    public boolean isInstance()
    {
        return ((familyTableStatus & FTS_INSTANCE) != 0);
    }

    /**
     * @param isInstance
     * @see #isInstance
     */
    public void setInstance(final boolean isInstance) throws WTPropertyVetoException
    {
        if ( isInstance )
        {
            // Only the instance bit changes: 2 becomes 3, and 4 becomes 5.
            familyTableStatus |= FTS_INSTANCE;
        }
        else
        {
            // Clearing keeps the other bits: 3 becomes 2, and 7 becomes 6.
            familyTableStatus &= ~FTS_INSTANCE;
        }
    }

    /**
     * Returns true if this EPMDocument is generic and not an instance.
     * @see #setTopGeneric
     */
    public boolean isTopGeneric()
    {
        // This is true for 2 or 6 and false for 3 or 7, where the instance bit is also set.
        return isGeneric() && (!isInstance());
    }

    /**
     * Marks this EPMDocument as generic and not an instance; the argument is ignored.
     * @param isTopGeneric
     * @see #isTopGeneric
     */
    public void setTopGeneric(final boolean isTopGeneric) throws WTPropertyVetoException
    {
        // This runs for either argument, so setTopGeneric(false) still leaves the document
        // generic. The family-table bit is kept, so 5 becomes 6.
        setGeneric(true);
        setInstance(false);
    }

    /**
     * Return the default unit for an EPMDocument.
     * @return QuantityUnit containing default unit, or null if there is no master.
     * @see #setDefaultUnit
     */
    @Override
    public QuantityUnit getDefaultUnit()
    {
        try
        {
                // This has the same no-master handling as getNumber.
                return (((EPMDocumentMaster) getMaster()).getDefaultUnit());
        }
        catch(NullPointerException ex)
        {
                return (null);
        }
    }

    /**
     * Sets the <B>authoringAppVersionReference</B> attribute of an EPMDocument.
     * @param authoringAppVersionReference A reference to the version of the EPMAuthoringAppVersion to be authored by this EPMDocument.
     * @see #getAuthoringAppVersionReference
     * @exception wt.util.WTPropertyVetoException Fired if
     * <UL>
     * <LI>AuthoringAppType of the value is not the same for this EPMDocument
     * </UL>
     */
    @Override
    public void setAuthoringAppVersionReference(final EPMAuthAppVersionRef authoringAppVersionReference) throws WTPropertyVetoException
    {
        // The authoring application is checked before listeners see the change, so a mismatched
        // version is rejected without any veto event. A null reference skips the check and goes
        // straight to the veto and validation steps.
        checkAuthoringApplication(authoringAppVersionReference);
        EPMContextHelper.fireVetoableChange(this, "authoringAppVersionReference", this.authoringAppVersionReference, authoringAppVersionReference);
        authoringAppVersionReferenceValidate(authoringAppVersionReference);
        this.authoringAppVersionReference = authoringAppVersionReference;
    }

    /**
     * Creates a new EPMDocument with specified number, name, source, docType.
     *
     * @param number The number of the new EPMDocument.
     * @param name The name of the new EPMDocument.
     * @param source The type of application that authored this EPMDocument.
     * @param docType A classification object to indicate the type of the new EPMDocument.
     * @return The newly created EPMDocument.
     * @exception wt.util.WTException Error occurred when initializing the new EPMDocument.
     **/
    public static EPMDocument newEPMDocument( final String number, final String name, final EPMAuthoringAppType source,
            final EPMDocumentType docType ) throws WTException
    {
        // The object comes from the no-argument constructor and is only usable after initialize.
        // Every factory here follows that two-step pattern.
        EPMDocument newObj = new EPMDocument();
        newObj.initialize( number, name, source, docType );
        return newObj;
    }

    protected void initialize( final String number, final String name, final EPMAuthoringAppType source, final EPMDocumentType docType )
            throws WTException
    {
        // This is the same as the five-argument form with a null description.
        initialize( number, name, source, docType, null );
    }

    /**
     * Creates a new EPMDocument with corresponding authoring application, docType, docSubType and defaultUnit information regarding an existing EPMDocument.
     * @param epmDoc An existing EPMDocument to use in constructing the new EPMDocument.
     * @return newObj The newly created EPMDocument.
     * @exception wt.util.WTException Fired if there is an error during initialization of the EPMDocument.
     */
    public static EPMDocument newEPMDocument(final EPMDocument epmDoc) throws WTException
    {
        EPMDocument newObj = new EPMDocument();
        newObj.initialize(epmDoc);
        return newObj;
    }

    protected void initialize(final EPMDocument epmDoc) throws WTException
    {
        // getMaster() is dereferenced right after super.initialize(), so the master must be in
        // place once that call returns.
        super.initialize();
        EPMDocumentMaster master = (EPMDocumentMaster)getMaster();
        // Only type information and the default unit are copied. Number, name and the sixth
        // argument are passed as null to the new master.
        master.initialize(null, null, epmDoc.getAuthoringApplication(), epmDoc.getDocType(), epmDoc.getDocSubType(), null, epmDoc.getDefaultUnit());

        try
        {
            EPMDocumentMaster existingMaster = (EPMDocumentMaster)epmDoc.getMaster();
            // Master setters can veto. A veto is rethrown wrapped in WTException, so callers see
            // one checked exception type.
            master.setTypeDefinitionReference(existingMaster.getTypeDefinitionReference());
            master.setCollapsible(existingMaster.isCollapsible());
            master.setGenericType(existingMaster.getGenericType());
        }
        catch(WTPropertyVetoException e)
        {
            throw new WTException(e);
        }

        // These fields are assigned directly. That bypasses the veto, validation and
        // authoring-application checks that setDescription and setAuthoringAppVersionReference
        // apply.
        this.description = epmDoc.description;
        this.authoringAppVersionReference = epmDoc.getAuthoringAppVersionReference();
        this.typeDefinitionReference = epmDoc.getTypeDefinitionReference();
        this.familyTableStatus = epmDoc.getFamilyTableStatus();
        this.dbKeySize = epmDoc.getDbKeySize();
        this.revisionNumber = epmDoc.getRevisionNumber();
        this.referenceControl = epmDoc.getReferenceControl();
        // The template info and the derived flag carry over too, so the copy starts in the same
        // state for both.
        this.template = epmDoc.getTemplate();
        this.derived = epmDoc.isDerived();
        // The as-stored configuration is not carried over, and the copy starts without one.
        this.asStoredConfigReference = null;

        // This is fired last, so listeners see the fully copied state.
        EPMContextHelper.fireConstructor(this);
    }

    /**
     * @exception wt.util.WTException Fired if there is an error during initialization of the EPMDocument.
     */
    public static EPMDocument newEPMDocument() throws WTException
    {
        EPMDocument newObj = new EPMDocument();
        // Only superclass defaults and the constructor event apply, so no master data is set.
        newObj.initialize();
        return newObj;
    }

    /**
     * Creates a new EPMDocument with specified number, name and corresponding source, docType and description information.
     * @param number The number of the new EPMDocument.
     * @param name The name of the new EPMDocument.
     * @param source The type of application that authored this EPMDocument.
     * @param docType The type of EPMDocument you want to create.
     * @param description A description of the new EPMDocument.
     * @return The newly created EPMDocument.
     * @exception wt.util.WTException Fired if there is an error during initialization of the EPMDocument.
     */
    public static EPMDocument newEPMDocument(final String number, final String name, final EPMAuthoringAppType source, final EPMDocumentType docType,
            final String description) throws WTException
    {
        EPMDocument newObj = new EPMDocument();
        newObj.initialize( number, name, source, docType, description );
        return newObj;
    }

    /**
     * Initialize a new EPMDocument with specified number, name and corresponding source, docType and description information.
     * @param number String containing the number of the new EPMDocument.
     * @param name String containing the name of the new EPMDocument.
     * @param source EPMAuthoringtype indicating the authoring type of the new EPMDocument.
     * @param docType EPMDOcumentType representing the document type of the new EPMDocument.
     * @param description String describing the new EPMDocument.
     * @exception wt.util.WTException Fired if there is an error during initialization of the EPMDocument.
     */
    protected void initialize(final String number, final String name, final EPMAuthoringAppType source, final EPMDocumentType docType,
            final String description) throws WTException
    {
        // The default unit is QuantityUnit.EA.
        initialize(number, name, source, docType, description, QuantityUnit.EA);
    }

    /**
     * Initialize a new EPMDocument with specified number, name, source, docType, description and cadName information.
     * @param number String containing the number of the new EPMDocument.
     * @param name String containing the name of the new EPMDocument.
     * @param source EPMAuthoringtype indicating the authoring type of the new EPMDocument.
     * @param docType EPMDOcumentType representing the document type of the new EPMDocument.
     * @param description String describing the new EPMDocument.
     * @param cadName String describing cadname of the new EPMDocument.
     * @exception wt.util.WTException Fired if there is an error during initialization of the EPMDocument.
     */
    protected void initialize(final String number, final String name, final EPMAuthoringAppType source, final EPMDocumentType docType,
            final String description, final String cadName) throws WTException
    {
        // This follows the same pattern with a cadName, and the unit again defaults to
        // QuantityUnit.EA.
        initialize(number, name, source, docType, description, QuantityUnit.EA, cadName);
    }

    /**
     * Creates a new EPMDocument with specified number, name, source, docType, description and cadName information.
     * @param number The number of the new EPMDocument.
     * @param name The name of the new EPMDocument.
     * @param source The type of application that authored this EPMDocument.
     * @param docType The type of EPMDocument you want to create.
     * @param description A description of the new EPMDocument.
     * @param cadName The name of the new EPMDocument as used in the authoring application.
     * @return The newly created EPMDocument.
     * @exception wt.util.WTException Fired if there is an error during initialization of the EPMDocument.
     */
    public static EPMDocument newEPMDocument(final String number, final String name, final EPMAuthoringAppType source, final EPMDocumentType docType,
            final String description, final String cadName) throws WTException
    {
        EPMDocument newObj = new EPMDocument();
        newObj.initialize( number, name, source, docType, description, cadName );
        return newObj;
    }

    /**
     * Creates a new EPMDocument with specified number, name, source, docType, description, default unit and cadName information.
     * @param number The number of the new EPMDocument.
     * @param name The name of the new EPMDocument.
     * @param source The type of EPMAuthoringApplication that authored the EPMDocument.
     * @param docType The type of EPMDocument you want to create.
     * @param description A description of the new EPMDocument.
     * @param unit The default unit for the new EPMDocument.
     * @param cadName The name of the new EPMDocument as used in the authoring application.
     * @return The newly created EPMDocument.
     * @exception wt.util.WTException Fired if there is an error during initialization of the EPMDocument.
     */
    public static EPMDocument newEPMDocument(final String number, final String name, final EPMAuthoringAppType source, final EPMDocumentType docType,
            final String description, final QuantityUnit unit, final String cadName) throws WTException
    {
        EPMDocument newObj = new EPMDocument();
        newObj.initialize( number, name, source, docType, description, unit, cadName );
        return newObj;
    }

    /**
     * Initialize a new EPMDocument with specified number, name and corresponding source, docType, description, default unit and cadName information.
     * @param number String containing the number of the new EPMDocument.
     * @param name String containing the name of the new EPMDocument.
     * @param source EPMAuthoringtype indicating the authoring type of the new EPMDocument.
     * @param docType EPMDOcumentType representing the document type of the new EPMDocument.
     * @param description String describing the new EPMDocument.
     * @param unit QuantityUnit containing default unit information of the new EPMDocument.
     * @param cadName String describing cadname of the new EPMDocument.
     * @exception wt.util.WTException Fired if there is an error during initialization of the EPMDocument.
     */
    protected void initialize(final String number, final String name, final EPMAuthoringAppType source, final EPMDocumentType docType,
            final String description, final QuantityUnit unit, final String cadName) throws WTException
    {
        super.initialize();
        EPMDocumentMaster master = (EPMDocumentMaster) this.getMaster();
        // The copy initializer fills the fifth master argument with the document sub-type; here it
        // is null. The description goes to the master, not to this document's own description
        // field.
        master.initialize(number, name, source, docType, null, description, unit, cadName );
        EPMContextHelper.fireConstructor(this);
    }

    /**
     * Creates a new EPMDocument with specified number, name, source, docType, description and default unit information.
     * @param number The number of the new EPMDocument.
     * @param name The name of the new EPMDocument.
     * @param source The type of EPMAuthoringApplication that authored the EPMDocument.
     * @param docType The type of EPMDocument you want to create.
     * @param description A description of the new EPMDocument.
     * @param unit The default unit for the new EPMDocument.
     * @return The newly created EPMDocument.
     * @exception wt.util.WTException Error occurred when initializing the new EPMDocument.
     */
    public static EPMDocument newEPMDocument(final String number, final String name, final EPMAuthoringAppType source, final EPMDocumentType docType,
            final String description, final QuantityUnit unit) throws WTException
    {
        EPMDocument newObj = new EPMDocument();
        newObj.initialize( number, name, source, docType, description, unit );
        return newObj;
    }

    /**
     * Initialize a new EPMDocument with specified number, name and corresponding source, docType, description and default unit information.
     * @param number String containing the number of the new EPMDocument.
     * @param name String containing the name of the new EPMDocument.
     * @param source EPMAuthoringtype indicating the authoring type of the new EPMDocument.
     * @param docType EPMDOcumentType representing the document type of the new EPMDocument.
     * @param description String describing the new EPMDocument.
     * @param unit QuantityUnit containing default unit information of the new EPMDocument.
     * @exception wt.util.WTException Fired if there is an error during initialization of the EPMDocument.
     */
    protected void initialize(final String number, final String name, final EPMAuthoringAppType source, final EPMDocumentType docType,
            final String description, final QuantityUnit unit) throws WTException
    {
        super.initialize();
        EPMDocumentMaster master = (EPMDocumentMaster) this.getMaster();
        // This is the same as the seven-argument form, without a cadName.
        master.initialize(number, name, source, docType, null, description, unit);
        EPMContextHelper.fireConstructor(this);
    }

    @Override
    public void checkAttributes() throws InvalidAttributeException
    {
        super.checkAttributes();
    }

    @Override
    public void setEffVector(Vector effVector) throws WTPropertyVetoException
    {
        // Each element must be an EffGroup, or the cast throws after the field has already been
        // replaced. A null vector is stored and the loop is skipped.
        this.effVector = effVector;
        // Every group's target is pointed at this document. The null test is repeated on each
        // pass.
        for (int i = 0; this.effVector != null && i < this.effVector.size(); i++)
        {
            ((EffGroup) this.effVector.elementAt(i)).setTarget(this);
        }
    }

    @Override
    public WTPrincipalReference getOrganizationReference()
    {
        try
        {
            // This has the same no-master handling as getNumber.
            return ((EPMDocumentMaster) this.getMaster()).getOrganizationReference();
        }
        catch(NullPointerException ex)
        {
            return null;
        }
    }

    // Unlike the getter, this has no master guard, so a missing master throws
    // NullPointerException.
    @Override
    public void setOrganizationReference( WTPrincipalReference organizationReference ) throws WTPropertyVetoException
    {
        ((EPMDocumentMaster) this.getMaster()).setOrganizationReference( organizationReference );
    }

    // This has no master guard, so a missing master throws NullPointerException.
    @Override
    public String getOrganizationUniqueIdentifier()
    {
        return ((EPMDocumentMaster) this.getMaster()).getOrganizationUniqueIdentifier();
    }

    @Override
    public WTOrganization getOrganization()
    {
        // This checks for the master explicitly instead of catching the exception.
        return getMaster() == null ? null : ((EPMDocumentMaster) this.getMaster()).getOrganization();
    }

    @Override
    public void setOrganization( WTOrganization organization ) throws WTPropertyVetoException
    {
        // With no master this call does nothing and the organization is dropped without an error.
        if( getMaster() != null )
            ((EPMDocumentMaster) this.getMaster()).setOrganization( organization );
    }

    @Override
    public TypeDefinitionInfo getTypeDefinitionInfo()
    {
        return null;
    }

    @Override
    public Object getValue()
    {
        return null;
    }

    @Override
    public void setValue( String inKey, String inValue )
    {

    }

    @Override
    public String getFlexTypeIdPath()
    {
        return null;
    }

    /**
     * @return Map of feature value names to feature values, or null if this EPMDocument is not persistent or has none.
     */
    @Override
    public Map getFeatureValues() throws WTException
    {
        // A document that has never been saved has no links to follow, so navigation is skipped
        // and null is returned.
        if (PersistenceHelper.isPersistent(this))
        {
            QueryResult qResult = PersistenceHelper.manager.navigate(
                this, "featureValue", EPMFeatureValueContainerLink.class, true );

            // Callers get null, not an empty map, when no values are linked, so they must check
            // for null.
            if (qResult.hasMoreElements())
            {
                Map featureValues = new HashMap();

                while (qResult.hasMoreElements())
                {
                    EPMFeatureValue featureValue = (EPMFeatureValue) qResult.nextElement();
                    // Values are keyed by name. If two share a name, the one the query returns
                    // later replaces the earlier one.
                    featureValues.put(featureValue.getName(), featureValue);
                }

                return featureValues;
            }
        }

        return null;
    }

    /**
     * @return Map of parameter value names to parameter values, or null if this EPMDocument is not persistent or has none.
     */
    @Override
    public Map getParameterValues() throws WTException
    {
        // This follows the same rules as getFeatureValues.
        if (PersistenceHelper.isPersistent(this))
        {
            QueryResult qResult = PersistenceHelper.manager.navigate(
                this, "parameterValue", EPMParameterValueContainerLink.class, true );

            if (qResult.hasMoreElements())
            {
                Map parameterValues = new HashMap();

                while (qResult.hasMoreElements())
                {
                    EPMParameterValue parameterValue = (EPMParameterValue) qResult.nextElement();
                    // As with feature values, the last value returned wins when names repeat.
                    parameterValues.put(parameterValue.getName(), parameterValue);
                }

                return parameterValues;
            }
        }

        return null;
    }

    /**
     * Reads version -3631708184502426123 of this class from the specified stream.
     *
     * @param input The input stream from which to read.
     * @param versionUID Unused.
     * @param skipSuper Determines if the superclass data should be read using Java serialization.
     * @return True if the version was successfully read.
     * @throws IOException If an I/O error occurs while reading from the specified stream.
     * @throws ClassNotFoundException If an expected class could not be found.
     **/
    boolean readVersion_3631708184502426123L( final ObjectInput input, final long versionUID, final boolean skipSuper )
            throws IOException, ClassNotFoundException
    {
        // With skipSuper set, the stream is expected to start directly with this class's fields.
        if (!skipSuper)
        {
            super_readExternal_EPMDocument(input);
        }

        // Fields are read in alphabetical order of name and must match the stream exactly. This
        // layout also carries asStoredConfigReference, interopInfo and rootItemReference.
        this.asStoredConfigReference = (ObjectReference) input.readObject();
        this.authoringAppVersionReference = (EPMAuthAppVersionRef) input.readObject();
        this.boxExtents = (EPMBoxExtents) input.readObject();
        this.containerReference = (WTContainerRef) input.readObject();
        this.dbKeySize = input.readInt();
        this.derived = input.readBoolean();
        this.description = (String) input.readObject();
        this.extentsValid = input.readBoolean();
        this.familyTableStatus = input.readInt();
        this.format = (DataFormatReference) input.readObject();
        this.interopInfo = (InteropInfo) input.readObject();
        this.missingDependents = input.readBoolean();
        this.oneOffVersionInfo = (OneOffVersionInfo) input.readObject();
        this.placeHolder = input.readBoolean();
        this.referenceControl = (EPMCADReferenceControl) input.readObject();
        this.revisionNumber = input.readInt();
        this.rootItemReference = (ObjectReference) input.readObject();
        this.template = (TemplateInfo) input.readObject();
        this.typeDefinitionReference = (TypeDefinitionReference) input.readObject();
        this.verified = input.readBoolean();

        // As in the older layouts, the content and attribute fields are present only in non-PDS
        // streams.
        if (!(input instanceof wt.pds.PDSObjectInput))
        {
            this.contentVector = (Vector) input.readObject();
            this.effVector = (Vector) input.readObject();
            this.federatableInfo = (FederatableInfo) input.readObject();
            this.hasContents = input.readBoolean();
            this.httpVector = (Vector) input.readObject();
            this.operation = (HttpContentOperation) input.readObject();
            this.primary = (ContentItem) input.readObject();
            this.theAttributeContainer = (AttributeContainer) input.readObject();
        }

        return true;
    }

    /**
     * Reads version 2481771402836305255 of this class from the specified stream.
     *
     * @param input The input stream from which to read.
     * @param versionUID Unused.
     * @param skipSuper Determines if the superclass data should be read using Java serialization.
     * @return True if the version was successfully read.
     * @throws IOException If an I/O error occurs while reading from the specified stream.
     * @throws ClassNotFoundException If an expected class could not be found.
     **/
    boolean readVersion2481771402836305255L( final ObjectInput input, final long versionUID, final boolean skipSuper )
            throws IOException, ClassNotFoundException
    {
        if (!skipSuper)
        {
            super_readExternal_EPMDocument(input);
        }

        // This uses the same order as the other reader, minus asStoredConfigReference, interopInfo
        // and rootItemReference. Those three keep whatever value they held before the read.
        this.authoringAppVersionReference = (EPMAuthAppVersionRef) input.readObject();
        this.boxExtents = (EPMBoxExtents) input.readObject();
        this.containerReference = (WTContainerRef) input.readObject();
        this.dbKeySize = input.readInt();
        this.derived = input.readBoolean();
        this.description = (String) input.readObject();
        this.extentsValid = input.readBoolean();
        this.familyTableStatus = input.readInt();
        this.format = (DataFormatReference) input.readObject();
        this.missingDependents = input.readBoolean();
        this.oneOffVersionInfo = (OneOffVersionInfo) input.readObject();
        this.placeHolder = input.readBoolean();
        this.referenceControl = (EPMCADReferenceControl) input.readObject();
        this.revisionNumber = input.readInt();
        this.template = (TemplateInfo) input.readObject();
        this.typeDefinitionReference = (TypeDefinitionReference) input.readObject();
        this.verified = input.readBoolean();

        if (!(input instanceof wt.pds.PDSObjectInput))
        {
            this.contentVector = (Vector) input.readObject();
            this.effVector = (Vector) input.readObject();
            this.federatableInfo = (FederatableInfo) input.readObject();
            this.hasContents = input.readBoolean();
            this.httpVector = (Vector) input.readObject();
            this.operation = (HttpContentOperation) input.readObject();
            this.primary = (ContentItem) input.readObject();
            this.theAttributeContainer = (AttributeContainer) input.readObject();
        }

        return true;
    }

    /**
     * Initialize a new EPMDocument with default values.
     * @exception wt.util.WTException Fired if there is an error during initialization of the EPMDocument.
     */
    @Override
    protected void initialize() throws WTException
    {
        // Superclass defaults are set first, then the constructor event is fired.
        super.initialize();
        EPMContextHelper.fireConstructor(this);
    }

    private void checkAuthoringApplication(final EPMAuthAppVersionRef newReference) throws WTPropertyVetoException
    {
        // A null reference, or one whose target resolves to null, passes without a check.
        if(newReference != null)
        {
            EPMAuthoringAppVersion appVersion = (EPMAuthoringAppVersion)newReference.getObject();
            // This compares against the master's authoring application. With no master that is
            // null, and by the equals contract any resolved version is then rejected.
            if(appVersion != null && !appVersion.getAuthoringApplication().equals(getAuthoringApplication()))
            {
                Object packs[] = {appVersion, getAuthoringApplication()};
                // The old value in the event is the currently referenced object, or null when no
                // reference is set yet.
                PropertyChangeEvent propEvent = new PropertyChangeEvent(this, "authoringAppVersionReference", this.authoringAppVersionReference == null ? null :
                            this.authoringAppVersionReference.getReadOnlyObject(), appVersion);
                throw new WTPropertyVetoException(RESOURCE, EPMResource.AUTHORING_APP_VERSION_MISMATCH, packs, propEvent);
            }
        }
    }

    /**
     * @param featureValues - Map of feature value keys names and value.
     * Note: API is not implemented.
     */
    @Override
    public void setFeatureValues(Map featureValues) throws WTPropertyVetoException
    {
        throw new UnsupportedOperationException("setFeatureValues is not supported.");
    }

    /**
     * @param parameterValues - Map of parameter value keys names and value.
     * Note: API is not implemented.
     */
    @Override
    public void setParameterValues(Map parameterValues) throws WTPropertyVetoException
    {
        throw new UnsupportedOperationException("setParameterValues is not supported.");
    }
}
