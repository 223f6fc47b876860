package wt.epm.structure;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;

import wt.epm.EPMCADReferenceControl;
import wt.epm.EPMDocument;
import wt.epm.annotation.EPMStructureAnnotatable;
import wt.epm.interfaces.EPMDependencyMaster;
import wt.esi.Releasable;
import wt.fc.archive.Archiveable;
import wt.generic.Genericizable;
import wt.generic.GenericizableLink;
import wt.generic.GenericizableMaster;
import wt.occurrence.OccurrenceableLink;

/**
 * This is the base class of an EPMMemberLink … the link between an EPMDocument
 * and its EPMDependencyMaster objects.
 */
public abstract class _EPMMemberLink extends
		wt.vc.struct.IteratedUsageLink implements EPMDependencyLink,
		OccurrenceableLink, Archiveable, EPMStructureAnnotatable,
		GenericizableLink, EPMIDSpaceContainer, Releasable, Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.epm.structure.structureResource";
	/**
	 * Every introspection lookup and veto message in this class uses this concrete class name.
	 */
	static final String CLASSNAME = wt.epm.structure.EPMMemberLink.class
			.getName();

	/**
	 * Property methods for SUPPRESSED.
	 */
	public static final String SUPPRESSED = "suppressed";
	boolean suppressed = false;

	/**
	 * Return the value of the suppressed property.
	 * 
	 * @return boolean value of the property
	 */
	public boolean isSuppressed() {
		return suppressed;
	}

	/**
	 * Set the value of the suppressed property.
	 * 
	 * @param suppressed
	 *            a boolean value
	 */
	public void setSuppressed(boolean suppressed)
			throws wt.util.WTPropertyVetoException {
		// Each setter validates before it assigns, so a veto leaves the old value in place. Empty
		// validators are hooks that subclasses in the package can override.
		suppressedValidate(suppressed);
		this.suppressed = suppressed;
	}

	void suppressedValidate(boolean value)
			throws wt.util.WTPropertyVetoException {
	}

	/*************************************************************************
	 * Property methods for Name.
	 */
	public static final String NAME = "name";
	static int NAME_UPPER_LIMIT = -1;
	/**
	 * Contains the actual value of the property.
	 * 
	 * @see #getName
	 * @see #setName
	 */
	String name;

	/**
	 * Return the value of the name property.
	 * 
	 * @return String value of the property
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the value of the name property.
	 * 
	 * @param name
	 *            a String value
	 */
	public void setName(String name) throws wt.util.WTPropertyVetoException {
		nameValidate(name);
		this.name = name;
	}

	void nameValidate(String value) throws wt.util.WTPropertyVetoException {
		// The limit is looked up once and cached in a static field. Any value below 1, including
		// the starting value of -1, means it has not been loaded yet.
		if (NAME_UPPER_LIMIT < 1) {
			try {
				// The limit comes from the "UpperLimit" value of the introspected "name" property.
				// If the lookup fails, 200 is used instead.
				NAME_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector
						.getClassInfo(CLASSNAME).getPropertyDescriptor("name")
						.getValue("UpperLimit")).intValue();
			} catch (wt.introspection.WTIntrospectionException ex) {
				NAME_UPPER_LIMIT = 200;
			}
		}
		// Null is always accepted. Only a non-null value is checked against the stored length
		// limit.
		if ((value != null)
				&& (!wt.fc.PersistenceHelper.checkStoredLength(value.toString(),
						NAME_UPPER_LIMIT, true))) {
			// The reported maximum is the smaller of the configured limit and the number of
			// characters the database string size allows at the maximum bytes per character. For
			// example, a limit of 200 with a database maximum of 4000 bytes at 3 bytes per
			// character reports min(200, 1333), which is 200.
			throw new wt.util.WTPropertyVetoException(
					"wt.introspection.introspectionResource",
					"20",
					new Object[] {
							new wt.introspection.PropertyDisplayName(CLASSNAME,
									"name"),
							String.valueOf(Math
									.min(
											NAME_UPPER_LIMIT,
											wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
													/ wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
					new PropertyChangeEvent(this, "name", name, value));
		}
	}

	/*************************************************************************
	 * Optional Property methods for Identifier.
	 */
	public static final String IDENTIFIER = "identifier";
	/**
	 * Contains the actual value of the property.
	 * 
	 * @see #getIdentifier
	 * @see #setIdentifier
	 */
	Integer identifier;

	/**
	 * Return the value of the identifier property.
	 * 
	 * @return Integer value of the property
	 */
	public Integer getIdentifier() {
		return identifier;
	}

	/**
	 * Set the value of the identifier property.
	 * 
	 * @param identifier
	 *            a Integer value
	 */
	public void setIdentifier(Integer identifier)
			throws wt.util.WTPropertyVetoException {
		identifierValidate(identifier);
		this.identifier = identifier;
	}

	void identifierValidate(Integer value)
			throws wt.util.WTPropertyVetoException {
	}

	/*************************************************************************
	 * Optional Property methods for identifierSpaceName.
	 */
	public static final String IDENTIFIER_SPACE_NAME = "identifierSpaceName";
	static int IDENTIFIER_SPACE_NAME_UPPER_LIMIT = -1;
	/**
	 * Contains the actual value of the property.
	 * 
	 * @see #getIdentifierSpaceName
	 * @see #setIdentifierSpaceName
	 */
	String identifierSpaceName;

	/**
	 * Return the value of the identifierSpaceName property.
	 * 
	 * @return String value of the property
	 */
	public String getIdentifierSpaceName() {
		return identifierSpaceName;
	}

	/**
	 * Set the value of the identifierSpaceName property.
	 * 
	 * @param identifierSpaceName
	 *            a String value
	 */
	public void setIdentifierSpaceName(String identifierSpaceName)
			throws wt.util.WTPropertyVetoException {
		identifierSpaceNameValidate(identifierSpaceName);
		this.identifierSpaceName = identifierSpaceName;
	}

	void identifierSpaceNameValidate(String value)
			throws wt.util.WTPropertyVetoException {
		// Same one-time caching of the limit as for name. The value is shared by all instances and
		// falls back to 200.
		if (IDENTIFIER_SPACE_NAME_UPPER_LIMIT < 1) {
			try {
				IDENTIFIER_SPACE_NAME_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector
						.getClassInfo(CLASSNAME)
						.getPropertyDescriptor("identifierSpaceName")
						.getValue("UpperLimit")).intValue();
			} catch (wt.introspection.WTIntrospectionException ex) {
				IDENTIFIER_SPACE_NAME_UPPER_LIMIT = 200;
			}
		}
		if ((value != null)
				&& (!wt.fc.PersistenceHelper.checkStoredLength(value.toString(),
						IDENTIFIER_SPACE_NAME_UPPER_LIMIT, true))) {
			throw new wt.util.WTPropertyVetoException(
					"wt.introspection.introspectionResource",
					"20",
					new Object[] {
							new wt.introspection.PropertyDisplayName(CLASSNAME,
									"identifierSpaceName"),
							String.valueOf(Math
									.min(
											IDENTIFIER_SPACE_NAME_UPPER_LIMIT,
											wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
													/ wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
					new PropertyChangeEvent(this, "identifierSpaceName",
							identifierSpaceName, value));
		}
	}

	/*************************************************************************
	 * Property methods for PLACED.
	 */
	public static final String PLACED = "placed";
	boolean placed = false;

	/**
	 * Return the value of the placed property.
	 * 
	 * @return boolean value of the property
	 */
	public boolean isPlaced() {
		return placed;
	}

	/**
	 * Set the value of the placed property.
	 * 
	 * @param placed
	 *            a boolean value
	 */
	public void setPlaced(boolean placed) throws wt.util.WTPropertyVetoException {
		placedValidate(placed);
		this.placed = placed;
	}

	void placedValidate(boolean value) throws wt.util.WTPropertyVetoException {
	}

	/*************************************************************************
	 * Property methods for COMP_NUMBER (-1 if none).
	 */
	public static final String COMP_NUMBER = "compNumber";
	/**
	 * -1 means no component number has been set.
	 */
	int compNumber = -1;

	/**
	 * Return the value of the compNumber property.
	 * 
	 * @return int value of the property
	 */
	public int getCompNumber() {
		return compNumber;
	}

	/**
	 * Set the value of the compNumber property.
	 * 
	 * @param compNumber
	 *            a int value
	 */
	public void setCompNumber(int compNumber)
			throws wt.util.WTPropertyVetoException {
		compNumberValidate(compNumber);
		this.compNumber = compNumber;
	}

	void compNumberValidate(int value) throws wt.util.WTPropertyVetoException {
	}

	/*************************************************************************
	 * Property methods for COMP_REV_NUMBER (-1 if none).
	 */
	public static final String COMP_REV_NUMBER = "compRevNumber";
	/**
	 * -1 means no component revision number has been set.
	 */
	int compRevNumber = -1;

	/**
	 * Return the value of the compRevNumber property.
	 * 
	 * @return int value of the property
	 */
	public int getCompRevNumber() {
		return compRevNumber;
	}

	/**
	 * Set the value of the compRevNumber property.
	 * 
	 * @param compRevNumber
	 *            a int value
	 */
	public void setCompRevNumber(int compRevNumber)
			throws wt.util.WTPropertyVetoException {
		compRevNumberValidate(compRevNumber);
		this.compRevNumber = compRevNumber;
	}

	void compRevNumberValidate(int value)
			throws wt.util.WTPropertyVetoException {
	}

	/*************************************************************************
	 * Property methods for COMP_LAYER_IDX (-1 if none).
	 */
	public static final String COMP_LAYER_IDX = "compLayerIdx";
	/**
	 * -1 means no component layer index has been set.
	 */
	int compLayerIdx = -1;

	/**
	 * Return the value of the compLayerIdx property.
	 * 
	 * @return int value of the property
	 */
	public int getCompLayerIdx() {
		return compLayerIdx;
	}

	/**
	 * Set the value of the compLayerIdx property.
	 * 
	 * @param compLayerIdx
	 *            a int value
	 */
	public void setCompLayerIdx(int compLayerIdx)
			throws wt.util.WTPropertyVetoException {
		compLayerIdxValidate(compLayerIdx);
		this.compLayerIdx = compLayerIdx;
	}

	void compLayerIdxValidate(int value) throws wt.util.WTPropertyVetoException {
	}

	/*************************************************************************
	 * Property methods for SUBSTITUTE.
	 */
	public static final String SUBSTITUTE = "substitute";
	boolean substitute = false;

	/**
	 * Return the value of the substitute property.
	 * 
	 * @return boolean value of the property
	 */
	public boolean isSubstitute() {
		return substitute;
	}

	/**
	 * Set the value of the substitute property.
	 * 
	 * @param substitute
	 *            a boolean value
	 */
	public void setSubstitute(boolean substitute)
			throws wt.util.WTPropertyVetoException {
		substituteValidate(substitute);
		this.substitute = substitute;
	}

	void substituteValidate(boolean value)
			throws wt.util.WTPropertyVetoException {
	}

	/*************************************************************************
	 * Property methods for FIXED.
	 */
	public static final String FIXED = "fixed";
	boolean fixed = false;

	/**
	 * Return the value of the fixed property.
	 * 
	 * @return boolean value of the property
	 */
	public boolean isFixed() {
		return fixed;
	}

	/**
	 * Set the value of the fixed property.
	 * 
	 * @param fixed
	 *            a boolean value
	 */
	public void setFixed(boolean fixed) throws wt.util.WTPropertyVetoException {
		fixedValidate(fixed);
		this.fixed = fixed;
	}

	void fixedValidate(boolean value) throws wt.util.WTPropertyVetoException {
	}

	/*************************************************************************
	 * Property for sourceIdentifier.
	 */
	@Deprecated
	public static final String SOURCE_IDENTIFIER = "sourceIdentifier";
	/**
	 * Contains the actual value of the property.
	 */
	Integer sourceIdentifier = null;

	/*************************************************************************
	 * Property methods for ANNOTATED.
	 */
	public static final String ANNOTATED = "annotated";
	boolean annotated = false;

	/**
	 * Return the value of the annotated property.
	 * 
	 * @return boolean value of the property
	 */
	public boolean isAnnotated() {
		return annotated;
	}

	/**
	 * Set the value of the annotated property.
	 * 
	 * @param annotated
	 *            a boolean value
	 */
	public void setAnnotated(boolean annotated)
			throws wt.util.WTPropertyVetoException {
		annotatedValidate(annotated);
		this.annotated = annotated;
	}

	void annotatedValidate(boolean value) throws wt.util.WTPropertyVetoException {
	}

	/*************************************************************************
	 * Property methods for FABRICATED.
	 */
	public static final String FABRICATED = "fabricated";
	boolean fabricated = false;

	/**
	 * Return the value of the fabricated property.
	 * 
	 * @return boolean value of the property
	 */
	public boolean isFabricated() {
		return fabricated;
	}

	/**
	 * Set the value of the fabricated property.
	 * 
	 * @param fabricated
	 *            a boolean value
	 */
	protected void setFabricated(boolean fabricated)
			throws wt.util.WTPropertyVetoException {
		fabricatedValidate(fabricated);
		this.fabricated = fabricated;
	}

	void fabricatedValidate(boolean value)
			throws wt.util.WTPropertyVetoException {
	}

	/*************************************************************************
	 * Optional Property methods for TRANSFORM: the Transform associated to
	 * the dependency (if any).
	 */
	public static final String TRANSFORM = "transform";
	/**
	 * Contains the actual value of the property.
	 * 
	 * @see #getTransform
	 * @see #setTransform
	 */
	Transform transform;

	/**
	 * Return the value of the transform property.
	 * 
	 * @return wt.epm.structure.Transform value of the property
	 */
	public Transform getTransform() {
		return (Transform) transform;
	}

	/**
	 * Set the value of the transform property.
	 * 
	 * @param transform
	 *            a wt.epm.structure.Transform value
	 */
	public void setTransform(Transform transform)
			throws wt.util.WTPropertyVetoException {
		transformValidate(transform);
		this.transform = transform;
	}

	void transformValidate(Transform transform)
			throws wt.util.WTPropertyVetoException {

	}

	/*************************************************************************
	 * Optional Property methods for REFERENCE_CONTROL.
	 */
	public static final String REFERENCE_CONTROL = "referenceControl";
	/**
	 * Contains the actual value of the property.
	 * 
	 * @see #getReferenceControl
	 * @see #setReferenceControl
	 */
	EPMCADReferenceControl referenceControl;

	/**
	 * Return the value of the referenceControl property.
	 * 
	 * @return wt.epm.EPMCADReferenceControl value of the property
	 */
	public EPMCADReferenceControl getReferenceControl() {
		return (EPMCADReferenceControl) referenceControl;
	}

	/**
	 * Set the value of the referenceControl property.
	 * 
	 * @param referenceControl
	 *            a wt.epm.EPMCADReferenceControl value
	 */
	public void setReferenceControl(
			EPMCADReferenceControl referenceControl)
			throws wt.util.WTPropertyVetoException {
		referenceControlValidate(referenceControl);
		this.referenceControl = referenceControl;
	}

	void referenceControlValidate(EPMCADReferenceControl value)
			throws wt.util.WTPropertyVetoException {
	}

	/*************************************************************************
	 * Optional Property methods for QUANTITY.
	 */
	public static final String QUANTITY = "quantity";
	/**
	 * Contains the actual value of the property.
	 * 
	 * @see #getQuantity
	 * @see #setQuantity
	 */
	wt.part.Quantity quantity;

	/**
	 * Return the value of the quantity property.
	 * 
	 * @return wt.part.Quantity value of the property
	 */
	public wt.part.Quantity getQuantity() {
		return (wt.part.Quantity) quantity;
	}

	/**
	 * Set the value of the quantity property.
	 * 
	 * @param quantity
	 *            a wt.part.Quantity value
	 */
	public void setQuantity(wt.part.Quantity quantity)
	{
		// No validation hook and no veto: any value, including null, is stored as given.
		this.quantity = quantity;
	}

	/*************************************************************************
	 * Property methods for roleA: Reference to the dependent EPMDocument.
	 */

	/**
	 * Return roleA
	 * 
	 * @return EPMDocument
	 * 
	 * @see #setUsedBy(EPMDocument)
	 */
	public EPMDocument getUsedBy() {
		return (EPMDocument) getRoleAObject();
	}

	/**
	 * Sets roleA
	 * 
	 * @param doc
	 *            is the EPMDocument
	 * 
	 * @see #getUsedBy()
	 */
	public void setUsedBy(EPMDocument doc)
			throws wt.util.WTPropertyVetoException 
	{
		this.setRoleAObject(doc);
	}

	/*************************************************************************
	 * Property methods for roleB: Reference to the EPMDependencyMaster.
	 */

	/**
	 * Return roleB
	 * 
	 * @return EPMDependencyMaster
	 * 
	 * @see #setUses(EPMDependencyMaster)
	 */
	public EPMDependencyMaster getUses() {
		return (EPMDependencyMaster) getRoleBObject();
	}

	/**
	 * Sets roleB
	 * 
	 * @param value
	 *            is the EPMDependencyMaster
	 * 
	 * @see #getUses()
	 */
	public void setUses(EPMDependencyMaster value)
			throws wt.util.WTPropertyVetoException {
		this.setRoleBObject(value);
	}

	/*************************************************************************
	 * Property methods for asStoredChildName
	 */
	static int AS_STORED_CHILD_NAME_UPPER_LIMIT = -1;
	/**
	 * Contains the actual value of the property.
	 * 
	 * @see #getAsStoredChildName
	 * @see #setAsStoredChildName
	 */
	String asStoredChildName;

	/**
	 * Return the value of the asStoredChildName property.
	 * 
	 * @return String value of the property
	 */
	public String getAsStoredChildName() {
		return asStoredChildName;
	}

	/**
	 * Set the value of the asStoredChildName property.
	 * 
	 * @param asStoredChildName
	 *            a String value
	 */
	public void setAsStoredChildName(String asStoredChildName)
			throws wt.util.WTPropertyVetoException {
		asStoredChildNameValidate(asStoredChildName);
		this.asStoredChildName = asStoredChildName;
	}

	void asStoredChildNameValidate(String value)
			throws wt.util.WTPropertyVetoException {
		// Same one-time caching of the limit as for name, here for asStoredChildName. The value
		// falls back to 200.
		if (AS_STORED_CHILD_NAME_UPPER_LIMIT < 1) {
			try {
				AS_STORED_CHILD_NAME_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector
						.getClassInfo(CLASSNAME)
						.getPropertyDescriptor("asStoredChildName")
						.getValue("UpperLimit")).intValue();
			} catch (wt.introspection.WTIntrospectionException ex) {
				AS_STORED_CHILD_NAME_UPPER_LIMIT = 200;
			}
		}
		if ((value != null)
				&& (!wt.fc.PersistenceHelper.checkStoredLength(value.toString(),
						AS_STORED_CHILD_NAME_UPPER_LIMIT, true))) {
			throw new wt.util.WTPropertyVetoException(
					"wt.introspection.introspectionResource",
					"20",
					new Object[] {
							new wt.introspection.PropertyDisplayName(CLASSNAME,
									"asStoredChildName"),
							String.valueOf(Math
									.min(
											AS_STORED_CHILD_NAME_UPPER_LIMIT,
											wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
													/ wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
					new PropertyChangeEvent(this, "asStoredChildName",
							asStoredChildName, value));
		}
	}

	/*************************************************************************
	 * Property methods for depType
	 */
	/**
	 * Contains the actual value of the property.
	 * 
	 * @see #getDepType
	 * @see #setDepType
	 */
	int depType = -1;

	/**
	 * Return the value of the depType property.
	 * 
	 * @return int value of the property
	 */
	public int getDepType() {
		return depType;
	}

	/**
	 * Set the value of the depType property.
	 * 
	 * @param depType
	 *            a int value
	 */
	public void setDepType(int depType) throws wt.util.WTPropertyVetoException {
		depTypeValidate(depType);
		this.depType = depType;
	}

	void depTypeValidate(int value) throws wt.util.WTPropertyVetoException {
	}

	/*************************************************************************
	 * Property methods for Required
	 */
	boolean required = false;

	/**
	 * Return the value of the required property.
	 * 
	 * @return boolean value of the property
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * Set the value of the required property.
	 * 
	 * @param required
	 *            a boolean value
	 */
	public void setRequired(boolean required)
			throws wt.util.WTPropertyVetoException {
		requiredValidate(required);
		this.required = required;
	}

	void requiredValidate(boolean value)
			throws wt.util.WTPropertyVetoException {
	}

	/*************************************************************************
	 * Property methods for UniqueLinkID
	 */
	/**
	 * Contains the actual value of the property.
	 * 
	 * @see #getUniqueLinkID
	 * @see #setUniqueLinkID
	 */
	long uniqueLinkID;

	/**
	 * Return the value of the uniqueLinkID property.
	 * 
	 * @return long value of the property
	 */
	public long getUniqueLinkID() {
		return uniqueLinkID;
	}

	/**
	 * Set the value of the uniqueLinkID property.
	 * 
	 * @param uniqueLinkID
	 *            a long value
	 */
	public void setUniqueLinkID(long uniqueLinkID)
			throws wt.util.WTPropertyVetoException {
		uniqueLinkIDValidate(uniqueLinkID);
		this.uniqueLinkID = uniqueLinkID;
	}

	void uniqueLinkIDValidate(long value)
			throws wt.util.WTPropertyVetoException {
		// uniqueLinkID can be changed only before the link is persisted. After that, any set
		// throws, even when it sets the same value again.
		if (wt.fc.PersistenceHelper.isPersistent(this)) {
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
					"36",
					new Object[] { new wt.introspection.PropertyDisplayName(
							CLASSNAME, "uniqueLinkID") },
					new PropertyChangeEvent(this, "uniqueLinkID",
							Long.valueOf(uniqueLinkID), Long.valueOf(value)));
		}
	}

	/*************************************************************************
	 * Property methods for UniqueNDId
	 */
	static int UNIQUE_NDID_UPPER_LIMIT = -1;
	/**
	 * Contains the actual value of the property.
	 * 
	 * @see #getUniqueNDId
	 * @see #setUniqueNDId
	 */
	String uniqueNDId;

	/**
	 * Return the value of the uniqueNDId property.
	 * 
	 * @return String value of the property
	 */
	public String getUniqueNDId() {
		return uniqueNDId;
	}

	/**
	 * Set the value of the uniqueNDId property.
	 * 
	 * @param uniqueNDId
	 *            a String value
	 */
	public void setUniqueNDId(String uniqueNDId)
			throws wt.util.WTPropertyVetoException {
		uniqueNDIdValidate(uniqueNDId);
		this.uniqueNDId = uniqueNDId;
	}

	void uniqueNDIdValidate(String value)
			throws wt.util.WTPropertyVetoException {
		// Same one-time caching of the limit as for name, here for uniqueNDId. The value falls
		// back to 200.
		if (UNIQUE_NDID_UPPER_LIMIT < 1) {
			try {
				UNIQUE_NDID_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector
						.getClassInfo(CLASSNAME)
						.getPropertyDescriptor("uniqueNDId")
						.getValue("UpperLimit")).intValue();
			} catch (wt.introspection.WTIntrospectionException ex) {
				UNIQUE_NDID_UPPER_LIMIT = 200;
			}
		}
		if ((value != null)
				&& (!wt.fc.PersistenceHelper.checkStoredLength(value.toString(),
						UNIQUE_NDID_UPPER_LIMIT, true))) {
			throw new wt.util.WTPropertyVetoException(
					"wt.introspection.introspectionResource",
					"20",
					new Object[] {
							new wt.introspection.PropertyDisplayName(CLASSNAME,
									"uniqueNDId"),
							String.valueOf(Math
									.min(
											UNIQUE_NDID_UPPER_LIMIT,
											wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
													/ wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
					new PropertyChangeEvent(this, "uniqueNDId", uniqueNDId,
							value));
		}
	}

	/*************************************************************************
	 * Property methods for hasIBAValues: whether this object has IBA values.
	 */
	boolean hasIBAValues = true;

	/**
	 * Return the value of the hasIBAValues property.
	 * 
	 * @return boolean value of the property
	 */
	public boolean isHasIBAValues() {
		return hasIBAValues;
	}

	/**
	 * Set the value of the hasIBAValues property.
	 * 
	 * @param hasIBAValues
	 *            a boolean value
	 */
	protected void setHasIBAValues(boolean hasIBAValues) {
		this.hasIBAValues = hasIBAValues;
	}

	/*************************************************************************
	 * Property methods for TypeDefinitionReference
	 */
	/**
	 * Contains the actual value of the property.
	 * 
	 * @see #getTypeDefinitionReference
	 * @see #setTypeDefinitionReference
	 */
	wt.type.TypeDefinitionReference typeDefinitionReference;

	/**
	 * Return the value of the typeDefinitionReference property.
	 * 
	 * @return wt.type.TypeDefinitionReference value of the property
	 */
	public wt.type.TypeDefinitionReference getTypeDefinitionReference() {
		return (wt.type.TypeDefinitionReference) typeDefinitionReference;
	}

	/**
	 * Set the value of the typeDefinitionReference property.
	 * 
	 * @param typeDefinitionReference
	 *            a wt.type.TypeDefinitionReference value
	 */
	public void setTypeDefinitionReference(
			wt.type.TypeDefinitionReference typeDefinitionReference)
			throws wt.util.WTPropertyVetoException {
		typeDefinitionReferenceValidate(typeDefinitionReference);
		this.typeDefinitionReference = typeDefinitionReference;
	}

	void typeDefinitionReferenceValidate(
			wt.type.TypeDefinitionReference value)
			throws wt.util.WTPropertyVetoException {
		// typeDefinitionReference is required. A null value is vetoed and the field keeps its
		// previous value.
		if (value == null) {
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
					"22", new Object[] { new wt.introspection.PropertyDisplayName(
							CLASSNAME, "typeDefinitionReference") },
					new PropertyChangeEvent(this, "typeDefinitionReference",
							typeDefinitionReference, value));
		}
	}

	/*************************************************************************
	 * Property methods for theAttributeContainer
	 */
	/**
	 * Contains the actual value of the property.
	 * 
	 * @see #getAttributeContainer
	 * @see #setAttributeContainer
	 */
	wt.iba.value.AttributeContainer theAttributeContainer;

	/**
	 * Return the value of the attributeContainer property.
	 * 
	 * @return wt.iba.value.AttributeContainer value of the property
	 */
	public wt.iba.value.AttributeContainer getAttributeContainer() {
		return (wt.iba.value.AttributeContainer) theAttributeContainer;
	}

	/**
	 * Set the value of the attributeContainer property.
	 * 
	 * @param theAttributeContainer
	 *            a wt.iba.value.AttributeContainer value
	 */
	public void setAttributeContainer(
			wt.iba.value.AttributeContainer theAttributeContainer) {
		// Stored without validation, and left out of the PDS column form.
		this.theAttributeContainer = theAttributeContainer;
	}

	/*************************************************************************
	 * Property methods for usesOccurrenceVector
	 */
	/**
	 * Contains the actual value of the property.
	 * 
	 * @see #getUsesOccurrenceVector
	 * @see #setUsesOccurrenceVector
	 */
	java.util.Vector usesOccurrenceVector;

	/**
	 * Return the value of the usesOccurrenceVector property.
	 * 
	 * @return java.util.Vector value of the property
	 */
	public java.util.Vector getUsesOccurrenceVector() {
		return (java.util.Vector) usesOccurrenceVector;
	}

	/**
	 * Set the value of the usesOccurrenceVector property.
	 * 
	 * @param usesOccurrenceVector
	 *            a java.util.Vector value
	 */
	public void setUsesOccurrenceVector(java.util.Vector usesOccurrenceVector) {
		// Stored without validation, and left out of the PDS column form.
		this.usesOccurrenceVector = usesOccurrenceVector;
	}

	/*************************************************************************
	 * Property methods for the genericizable roles
	 */
	public static final String GENERICIZABLE_ROLE = "theGenericizable";
	public static final String GENERICIZABLE_MASTER_ROLE = "theGenericizableMaster";

	/**
	 * Return the Genericizable object on the RoleA side of the link.
	 * 
	 * @return a <code>Genericizable</code>
	 * @see #setGenericizable
	 */
	public Genericizable getGenericizable() {
		// Roles are shared: the Genericizable is the same object as roleA (usedBy).
		return getUsedBy();
	}

	/**
	 * Set the Genericizable object on the RoleA side of the link.
	 * 
	 * @param genericizable
	 *            a <code>Genericizable</code>
	 * @see #getGenericizable
	 */
	public void setGenericizable(Genericizable genericizable)
			throws wt.util.WTPropertyVetoException {
		// The cast throws ClassCastException for any Genericizable that is not an EPMDocument. A
		// null value passes the cast and clears roleA.
		setUsedBy((EPMDocument) genericizable);
	}

	/**
	 * Return a <code>GenericizableMaster</code> object on the RoleB side of the
	 * link.
	 * 
	 * @return a <code>GenericizableMaster</code>
	 * @see #setGenericizableMaster
	 */
	public GenericizableMaster getGenericizableMaster() {
		// The GenericizableMaster is the same object as roleB (uses), so setting one also changes
		// the other.
		return (GenericizableMaster) getUses();
	}

	/**
	 * Set the GenericizableMaster object on the RoleB side of the link.
	 * 
	 * @param genericizableMaster
	 * @see #getGenericizableMaster
	 */
	public void setGenericizableMaster(
			GenericizableMaster genericizableMaster)
			throws wt.util.WTPropertyVetoException {

		// The cast throws ClassCastException for any GenericizableMaster that is not an
		// EPMDependencyMaster.
		setUses((EPMDependencyMaster) genericizableMaster);
	}

	/*************************************************************************
	 * Property methods for federatableInfo
	 */
	/**
	 * Contains the actual value of the property.
	 * 
	 * @see #getFederatableInfo
	 * @see #setFederatableInfo
	 */
	wt.ufid.FederatableInfo federatableInfo;

	/**
	 * Return the value of the FederatableInfo property.
	 * 
	 * @return wt.ufid.FederatableInfo value of the property
	 */
	public wt.ufid.FederatableInfo getFederatableInfo() {
		return (wt.ufid.FederatableInfo) federatableInfo;
	}

	/**
	 * Set the value of the federatableInfo property.
	 * 
	 * @param federatableInfo
	 *            a wt.ufid.FederatableInfo value
	 */
	public void setFederatableInfo(wt.ufid.FederatableInfo federatableInfo)
			throws wt.util.WTPropertyVetoException {
		federatableInfoValidate(federatableInfo);
		this.federatableInfo = federatableInfo;
	}

	void federatableInfoValidate(wt.ufid.FederatableInfo value)
			throws wt.util.WTPropertyVetoException {
		// federatableInfo is required. A null value is vetoed and the field keeps its previous
		// value.
		if (value == null) {
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
					"22", new Object[] { new wt.introspection.PropertyDisplayName(
							CLASSNAME, "federatableInfo") },
					new PropertyChangeEvent(this, "federatableInfo",
							federatableInfo, value));
		}
	}

	/*************************************************************************
	 * Property methods for expression
	 */
	static int EXPRESSION_UPPER_LIMIT = -1;
	/**
	 * Contains the actual value of the property.
	 * 
	 * @see #getExpression
	 * @see #setExpression
	 */
	String expression;

	/**
	 * Return the value of the expression property.
	 * 
	 * @return String value of the property
	 */
	@Deprecated
	public String getExpression() {
		return expression;
	}

	/**
	 * Set the value of the expression property.
	 * 
	 * @param expression
	 *            a String value
	 */
	@Deprecated
	public void setExpression(String expression)
			throws wt.util.WTPropertyVetoException {
		expressionValidate(expression);
		this.expression = expression;
	}

	void expressionValidate(String value)
			throws wt.util.WTPropertyVetoException {
		// Same caching pattern, but expression falls back to 4000 instead of 200.
		if (EXPRESSION_UPPER_LIMIT < 1) {
			try {
				EXPRESSION_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector
						.getClassInfo(CLASSNAME)
						.getPropertyDescriptor("expression")
						.getValue("UpperLimit")).intValue();
			} catch (wt.introspection.WTIntrospectionException ex) {
				EXPRESSION_UPPER_LIMIT = 4000;
			}
		}
		if ((value != null)
				&& (!wt.fc.PersistenceHelper.checkStoredLength(value.toString(),
						EXPRESSION_UPPER_LIMIT, true))) {
			throw new wt.util.WTPropertyVetoException(
					"wt.introspection.introspectionResource",
					"20",
					new Object[] {
							new wt.introspection.PropertyDisplayName(CLASSNAME,
									"expression"),
							String.valueOf(Math
									.min(
											EXPRESSION_UPPER_LIMIT,
											wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
													/ wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
					new PropertyChangeEvent(this, "expression", expression,
							value));
		}
	}

	/*************************************************************************
	 * Java property implementation of IDGroup property
	 */
	/**
	 * Contains the actual value of the property.
	 * 
	 * @see #getIDGroup
	 * @see #setIDGroup
	 */
	wt.fc.ObjectReference IDGroupReference;

	/**
	 * Return the referenced EPMIDGroup object, or null if there is none.
	 * 
	 * @return a EPMIDGroup
	 * @see #setIDGroup
	 */
	public wt.epm.structure.EPMIDGroup getIDGroup() {
		// Null when no reference is set. Otherwise the object is resolved through the reference.
		return (wt.epm.structure.EPMIDGroup) ((IDGroupReference == null) ? null
				: IDGroupReference.getObject());
	}

	/**
	 * Return the ObjectReference of the EPMIDGroup.
	 * 
	 * @return an Reference
	 * @see #setIDGroupReference
	 */
	public wt.fc.ObjectReference getIDGroupReference() {
		return IDGroupReference;
	}

	/**
	 * Set the EPMIDGroup object.
	 * 
	 * @param s
	 *            an EPMIDGroup
	 * @see #getIDGroup
	 */
	public void setIDGroup(wt.epm.structure.EPMIDGroup s)
			throws wt.util.WTPropertyVetoException, wt.util.WTException {
		// A null group clears the reference rather than creating an empty one. The assignment
		// still goes through the validation in setIDGroupReference.
		wt.fc.ObjectReference sr = null;
		if (s != null)
			sr = wt.fc.ObjectReference.newObjectReference(s);
		setIDGroupReference(sr);
	}

	/**
	 * Set the ObjectReference of the EPMIDGroup object.
	 * 
	 * @param sr
	 *            an ObjectReference
	 * @see #getIDGroupReference
	 */
	public void setIDGroupReference(wt.fc.ObjectReference sr)
			throws wt.util.WTPropertyVetoException {
		IDGroupReferenceValidate(sr);
		IDGroupReference = sr;
	}

	void IDGroupReferenceValidate(wt.fc.ObjectReference value)
			throws wt.util.WTPropertyVetoException {
		// A reference is accepted when it is null, when its referenced class is unknown, or when
		// its referenced class is EPMIDGroup or a subclass of it.
		if ((value != null) && (value.getReferencedClass() != null)
				&& (!EPMIDGroup.class.isAssignableFrom(value
						.getReferencedClass()))) {
			throw new wt.util.WTPropertyVetoException(
					"wt.introspection.introspectionResource",
					"35",
					new Object[] {
							new wt.introspection.PropertyDisplayName(CLASSNAME,
									"IDGroupReference"),
							"ObjectReference" }, new PropertyChangeEvent(this,
							"IDGroupReference", IDGroupReference,
							value));
		}
	}

	/*****************************************************************************
	 * Java property methods
	 */
	public String getConceptualClassname() {
		// Reports EPMMemberLink, not this abstract base, so introspection and resource lookups
		// resolve against the concrete class.
		return CLASSNAME;
	}

	public wt.introspection.ClassInfo getClassInfo()
			throws wt.introspection.WTIntrospectionException {
		return wt.introspection.WTIntrospector
				.getClassInfo(getConceptualClassname());
	}

	/**
	 * The display name comes from introspection. If that fails, the unqualified class name is used
	 * instead: for example "EPMMemberLink" from "wt.epm.structure.EPMMemberLink".
	 */
	public String getType() {
		String type = null;
		try {
			type = getClassInfo().getDisplayName();
		} catch (wt.introspection.WTIntrospectionException e) {
			type = wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
		}
		return type;
	}

	/**
	 * Written at the head of every JDK stream and compared in readVersion. It must change whenever
	 * the stream field layout changes.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 7827120084807684121L;

  /**
   * JDK method
   */
  public void writeExternal(java.io.ObjectOutput output)
    throws java.io.IOException
  {
    // Writing current version 7827120084807684121L
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    // Invoke writeExternal on superclass
    super.writeExternal(output);
    // The order from here on is the wire format read by readVersion7827120084807684121L.
    // Reordering, inserting or removing a write breaks the reading of every stream written earlier
    // under the same version UID.
    output.writeObject(IDGroupReference);
    output.writeBoolean(annotated);
    output.writeObject(asStoredChildName);
    output.writeInt(compLayerIdx);
    output.writeInt(compNumber);
    output.writeInt(compRevNumber);
    output.writeInt(depType);
    output.writeObject(expression);
    output.writeBoolean(fixed);
    output.writeBoolean(hasIBAValues);
    output.writeObject(identifier);
    output.writeObject(identifierSpaceName);
    output.writeObject(name);
    output.writeBoolean(placed);
    output.writeObject(quantity);
    output.writeObject(referenceControl);
    output.writeBoolean(required);
    output.writeObject(sourceIdentifier);
    output.writeBoolean(substitute);
    output.writeBoolean(suppressed);
    output.writeObject(transform);
    output.writeObject(typeDefinitionReference);
    output.writeLong(uniqueLinkID);
    output.writeObject(uniqueNDId);
    // try very hard not to write blobbed external
    // form fields when externalizing to PDS store
    if (!(output instanceof wt.pds.PDSObjectOutput)) {
    // The PDS column writer below has no counterpart for fabricated, federatableInfo,
    // theAttributeContainer or usesOccurrenceVector. For a PDS-stored link, these keep their field
    // defaults after a read.
    output.writeBoolean(fabricated);
    }
    // try very hard not to write blobbed external
    // form fields when externalizing to PDS store
    if (!(output instanceof wt.pds.PDSObjectOutput)) {
    output.writeObject(federatableInfo);
    }
    // try very hard not to write blobbed external
    // form fields when externalizing to PDS store
    if (!(output instanceof wt.pds.PDSObjectOutput)) {
    output.writeObject(theAttributeContainer);
    }
    // try very hard not to write blobbed external
    // form fields when externalizing to PDS store
    if (!(output instanceof wt.pds.PDSObjectOutput)) {
    output.writeObject(usesOccurrenceVector);
    }
  }

  /**
   * Gives subclasses a way to reach the IteratedUsageLink serialization directly, bypassing the
   * field writes in this class.
   */
  protected void super_writeExternal_EPMMemberLink(java.io.ObjectOutput output)
    throws java.io.IOException
  {
    super.writeExternal(output);
  }

  /**
   * JDK method
   */
  public void readExternal(java.io.ObjectInput input)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // Read the version...
    long version = input.readLong();

    // Always called with both flags false. A direct JDK read always consumes superclass state and
    // is never treated as an inherited call.
    readVersion((EPMMemberLink) this, input, version, false, false);
  }

  /**
   * Gives subclasses a way to reach the IteratedUsageLink deserialization directly, bypassing the
   * version dispatch in this class.
   */
  protected void super_readExternal_EPMMemberLink(java.io.ObjectInput input)
    throws java.io.IOException, java.lang.ClassNotFoundException
{
  super.readExternal(input);
}

  /**
   * PDS method
   */
  public void writeExternal(wt.pds.PersistentStoreIfc output)
    throws java.sql.SQLException, wt.pom.DatastoreException
  {
    // Column-based PDS write. Each name here must match the one used in
    // readExternal(PersistentRetrieveIfc). Unlike the stream form, order does not matter, but
    // names do.
    super.writeExternal(output);
    // The trailing boolean passed to writeObject is used differently per field: true for
    // IDGroupReference, quantity and typeDefinitionReference, false for referenceControl and
    // transform. The read side passes the same value for each name.
    output.writeObject("IDGroupReference", IDGroupReference, wt.fc.ObjectReference.class, true);
    output.setBoolean("annotated", annotated);
    output.setString("asStoredChildName", asStoredChildName);
    output.setInt("compLayerIdx", compLayerIdx);
    output.setInt("compNumber", compNumber);
    output.setInt("compRevNumber", compRevNumber);
    output.setInt("depType", depType);
    output.setString("expression", expression);
    output.setBoolean("fixed", fixed);
    output.setBoolean("hasIBAValues", hasIBAValues);
    // setIntObject is used because identifier is a nullable Integer, unlike the primitive int
    // columns above.
    output.setIntObject("identifier", identifier);
    output.setString("identifierSpaceName", identifierSpaceName);
    output.setString("name", name);
    output.setBoolean("placed", placed);
    output.writeObject("quantity", quantity, wt.part.Quantity.class, true);
    output.writeObject("referenceControl", referenceControl, EPMCADReferenceControl.class, false);
    output.setBoolean("required", required);
    output.setIntObject("sourceIdentifier", sourceIdentifier);
    output.setBoolean("substitute", substitute);
    output.setBoolean("suppressed", suppressed);
    output.writeObject("transform", transform, Transform.class, false);
    output.writeObject("typeDefinitionReference", typeDefinitionReference, wt.type.TypeDefinitionReference.class, true);
    output.setLong("uniqueLinkID", uniqueLinkID);
    output.setString("uniqueNDId", uniqueNDId);
    }

  /**
   * PDS method
   */
  public void readExternal(wt.pds.PersistentRetrieveIfc input)
    throws java.sql.SQLException, wt.pom.DatastoreException
  {
    // The superclass columns are read first, mirroring the write order. The field reads below rely
    // only on their names.
    super.readExternal(input);
    // The current field value is passed in alongside the column name, for each object-valued
    // column.
    IDGroupReference = (wt.fc.ObjectReference) input.readObject("IDGroupReference", IDGroupReference, wt.fc.ObjectReference.class, true);
    annotated = input.getBoolean("annotated");
    asStoredChildName = input.getString("asStoredChildName");
    compLayerIdx = input.getInt("compLayerIdx");
    compNumber = input.getInt("compNumber");
    compRevNumber = input.getInt("compRevNumber");
    depType = input.getInt("depType");
    expression = input.getString("expression");
    fixed = input.getBoolean("fixed");
    hasIBAValues = input.getBoolean("hasIBAValues");
    identifier = input.getIntObject("identifier");
    identifierSpaceName = input.getString("identifierSpaceName");
    name = input.getString("name");
    placed = input.getBoolean("placed");
    quantity = (wt.part.Quantity) input.readObject("quantity", quantity, wt.part.Quantity.class, true);
    referenceControl = (EPMCADReferenceControl) input.readObject("referenceControl", referenceControl, EPMCADReferenceControl.class, false);
    required = input.getBoolean("required");
    sourceIdentifier = input.getIntObject("sourceIdentifier");
    substitute = input.getBoolean("substitute");
    suppressed = input.getBoolean("suppressed");
    transform = (Transform) input.readObject("transform", transform, Transform.class, false);
    typeDefinitionReference = (wt.type.TypeDefinitionReference) input.readObject("typeDefinitionReference", typeDefinitionReference, wt.type.TypeDefinitionReference.class, true);
    uniqueLinkID = input.getLong("uniqueLinkID");
    uniqueNDId = input.getString("uniqueNDId");
}

  /**
   * Reads the current stream layout. The field order must match writeExternal(ObjectOutput)
   * exactly: a primitive read where an object was written, or any shift in position, misreads
   * every field after it. Adding a field means adding it to both methods and changing
   * EXTERNALIZATION_VERSION_UID.
   */
  boolean readVersion7827120084807684121L(java.io.ObjectInput input, long readObjVers, boolean obsoleteNestedEvolvableVersionedLinks)  throws java.io.IOException, java.lang.ClassNotFoundException 
  {
    // When the caller has already consumed the superclass state, the superclass read is skipped so
    // the stream position stays in step.
    if (!obsoleteNestedEvolvableVersionedLinks)
    super.readExternal(input);
    IDGroupReference = (wt.fc.ObjectReference) input.readObject();
    annotated = input.readBoolean();
    asStoredChildName = (java.lang.String) input.readObject();
    compLayerIdx = input.readInt();
    compNumber = input.readInt();
    compRevNumber = input.readInt();
    depType = input.readInt();
    expression = (java.lang.String) input.readObject();
    fixed = input.readBoolean();
    hasIBAValues = input.readBoolean();
    identifier = (java.lang.Integer) input.readObject();
    identifierSpaceName = (java.lang.String) input.readObject();
    name = (java.lang.String) input.readObject();
    placed = input.readBoolean();
    quantity = (wt.part.Quantity) input.readObject();
    referenceControl = (EPMCADReferenceControl) input.readObject();
    required = input.readBoolean();
    sourceIdentifier = (java.lang.Integer) input.readObject();
    substitute = input.readBoolean();
    suppressed = input.readBoolean();
    transform = (Transform) input.readObject();
    typeDefinitionReference = (wt.type.TypeDefinitionReference) input.readObject();
    uniqueLinkID = input.readLong();
    uniqueNDId = (java.lang.String) input.readObject();
    // fields below are not part of the PDS store form
    if (!(input instanceof wt.pds.PDSObjectInput)) {
    fabricated = input.readBoolean();
    }
    if (!(input instanceof wt.pds.PDSObjectInput)) {
    federatableInfo = (wt.ufid.FederatableInfo) input.readObject();
    }
    if (!(input instanceof wt.pds.PDSObjectInput)) {
    theAttributeContainer = (wt.iba.value.AttributeContainer) input.readObject();
    }
    if (!(input instanceof wt.pds.PDSObjectInput)) {
    usesOccurrenceVector = (java.util.Vector) input.readObject();
    }
    // Returning true tells readVersion callers that this layout was recognised and fully consumed.
    return true;
  }

  /**
   * JDK method
   */
  protected boolean readVersion(EPMMemberLink self, java.io.ObjectInput input, long readObjVers, boolean calledFromInheritedReadVersion, boolean obsoleteNestedEvolvableVersionedLinks)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // dispatch on the stored externalization version
    if (readObjVers == EXTERNALIZATION_VERSION_UID)
    {
      return readVersion7827120084807684121L(input, readObjVers, obsoleteNestedEvolvableVersionedLinks);
    }
    else
    if (readObjVers == 6929983481934594105L)
    {
      // The cast is needed because the reader for this older layout is declared on EPMMemberLink,
      // not on this base class.
      return ((EPMMemberLink) this).readVersion6929983481934594105L(input, readObjVers, obsoleteNestedEvolvableVersionedLinks);
    }
    else
    {
      // With the readOldVersion shown here, any unknown version throws InvalidClassException, so
      // the lines after this call run only if a subclass overrides it to succeed.
      boolean success = readOldVersion(input, readObjVers, calledFromInheritedReadVersion, obsoleteNestedEvolvableVersionedLinks);
      // An older layout read from a PDS blob asks for the blob to be rewritten, so later reads
      // take the current layout.
      if (input instanceof wt.pds.PDSObjectInput) {
        wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject ();
      }
      return success;
    }
  }

  /**
   * Gives subclasses a way to reach the superclass version dispatch without going through this
   * class's override.
   */
  protected boolean super_readVersion_EPMMemberLink(_EPMMemberLink self, java.io.ObjectInput input, long readObjVers, boolean calledFromInheritedReadVersion, boolean obsoleteNestedEvolvableVersionedLinks)
    throws java.io.IOException, java.lang.ClassNotFoundException
{
  return super.readVersion(self, input, readObjVers, calledFromInheritedReadVersion, obsoleteNestedEvolvableVersionedLinks);
}

  /**
   * JDK method
   */
  boolean readOldVersion(java.io.ObjectInput input, long readObjVers, boolean calledFromInheritedReadVersion, boolean obsoleteNestedEvolvableVersionedLinks)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // The message carries both the stream version and the local version to help diagnose a
    // mismatched class.
    throw new java.io.InvalidClassException(CLASSNAME,"Local class not compatible: " +
             "stream classdesc externalizationVersionUID=" + readObjVers + " " +
             "local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }

}
