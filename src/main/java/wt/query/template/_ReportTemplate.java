/*
 * Abstract persistent base that holds a report template's state: its XML, legacy XML and QML
 * bodies, descriptive strings, container reference, modifier, index set and an exposure flag. Each
 * setter except setIndexerSet runs a matching validate method before assigning. Validators veto
 * blank or missing required values and check string lengths against limits read lazily from
 * introspection metadata, with fixed fallbacks. The same fields are serialized in two forms: a
 * stream form prefixed with a version number and read back by dispatching on it, and a
 * named-column form for the persistent store. In each form the write order and the read order must
 * match.
 */
package wt.query.template;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.Identified;
import wt.fc.fcResource;
import wt.index.IndexerSet;
import wt.inf.container.WTContained;
import wt.introspection.introspectionResource;

/**
 * This class represents an xml metadata report for a query.
 */

public abstract class _ReportTemplate extends wt.enterprise.FolderResident implements wt.index.Indexable,
		Cloneable , Identified , WTContained , wt.query.template.ReportMetadata , wt.type.TypeManaged, Externalizable
{

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.query.template.templateResource";
	/**
	 * Holds ReportTemplate's name, not this abstract class's, so metadata lookups, veto messages
	 * and getConceptualClassname all refer to the concrete class.
	 */
	static final String CLASSNAME = ReportTemplate.class.getName() ;

	public static final String XML = "xml";
	static  int XML_UPPER_LIMIT = -1;

	String	xml;

	public String getXml () {
		return xml;
	}

	public void setXml (String value) throws wt.util.WTPropertyVetoException {
		// Validation runs before assignment, so a vetoed value leaves the current field unchanged;
		// every validating setter below follows this order.
		xmlValidate (value);
		this.xml = value;
	}

	void xmlValidate (String value) throws wt.util.WTPropertyVetoException {

		// Vetoes null, empty or whitespace-only XML, and the veto event carries both the old and
		// the proposed value; no length limit is checked here.
		if (value == null || value.trim().length() == 0) {throw new wt.util.WTPropertyVetoException ("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new wt.introspection.PropertyDisplayName (CLASSNAME, XML) }, new java.beans.PropertyChangeEvent (this, XML, this.xml, value)) ;}
	}

	public static final String LEGACY_XML = "legacyXml";
	static  int LEGACY_XML_UPPER_LIMIT = -1;

	String	legacyXml;

	public String getLegacyXml () {
		return legacyXml;
	}

	public void setLegacyXml (String value) throws wt.util.WTPropertyVetoException {
		legacyXmlValidate (value);
		this.legacyXml = value;
	}

	/**
	 * Accepts any value, including null, with no length check; qmlValidate and the other empty
	 * validators below behave the same way.
	 */
	void legacyXmlValidate (String value) throws wt.util.WTPropertyVetoException {
	}

	public static final String QML = "qml";
	static  int QML_UPPER_LIMIT = -1;

	String	qml;

	public String getQml () {
		return qml;
	}

	public void setQml (String value) throws wt.util.WTPropertyVetoException {
		qmlValidate (value);
		this.qml = value;
	}

	void qmlValidate (String value) throws wt.util.WTPropertyVetoException {
	}

	public static final String EXPOSE_AS_REPORT = "exposeAsReport";

	/**
	 * Whether this template is exposed as a report.
	 */
	boolean	exposeAsReport;

	public boolean isExposeAsReport () {
		return exposeAsReport;
	}

	public void setExposeAsReport (boolean value) throws wt.util.WTPropertyVetoException {
		exposeAsReportValidate (value);
		this.exposeAsReport = value;
	}

	void exposeAsReportValidate (boolean value) throws wt.util.WTPropertyVetoException {
	}

	public static final String MODIFIER = "modifier";

	/**
	 * The WTPrincipalReference of the WTUser who last modified this object.
	 */
	wt.org.WTPrincipalReference	modifier;

	public wt.org.WTPrincipalReference getModifier () {
		return modifier;
	}

	public void setModifier (wt.org.WTPrincipalReference value) throws wt.util.WTPropertyVetoException {
		modifierValidate (value);
		this.modifier = value;
	}

	void modifierValidate (wt.org.WTPrincipalReference value) throws wt.util.WTPropertyVetoException {

		// The modifier is required, so null is vetoed.
		if (value == null) {throw new wt.util.WTPropertyVetoException ("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new wt.introspection.PropertyDisplayName (CLASSNAME, MODIFIER) }, new java.beans.PropertyChangeEvent (this, MODIFIER, this.modifier, value)) ;}
	}

	static  int INDEXER_SET_UPPER_LIMIT = -1;

	IndexerSet	indexerSet;

	public IndexerSet getIndexerSet() {
		return indexerSet;
	}

	/**
	 * Assigns directly, without a validator and without a veto.
	 */
	public void setIndexerSet(IndexerSet indexerSet) {
		this.indexerSet = indexerSet;
	}

	/**
	 * Returns the container name.
	 */
	public String	getContainerName() {
		String name = null;
		try {
			// A null container reference makes this call throw a NullPointerException, which is
			// caught and turned into a null name; an NPE raised inside getName is swallowed the
			// same way.
			name = getContainerReference().getName();
		}
		catch (NullPointerException e) {
			name = null;
		}
		return name;
	}

	/**
	 * Returns the container in which this object will be located when it is
	 * persisted.
	 */
	public wt.inf.container.WTContainer	getContainer() {
		wt.inf.container.WTContainer t = null;
		// Returns null when no reference is set; otherwise it resolves the referenced object and
		// casts it to a container.
		if (containerReference != null)
			t = (wt.inf.container.WTContainer) containerReference.getObject();
		return t;
	}

	/**
	 * Returns the container reference to the container in which this object
	 * will be located when it is persisted.
	 */
	public wt.inf.container.WTContainerRef	getContainerReference() {
		return containerReference;
	}

	/**
	 * Sets the container in which this object will be located when it is
	 * persisted.
	 */
	public void	setContainer(wt.inf.container.WTContainer value) throws wt.util.WTPropertyVetoException, wt.util.WTException {
		// A null container becomes a null reference, which containerReferenceValidate vetoes, so
		// setContainer(null) always throws.
		setContainerReference((value == null)? null : wt.inf.container.WTContainerRef.newWTContainerRef(value));
	}

	/**
	 * Sets the container reference to the container in which this object will
	 * be located when it is persisted.
	 */
	public void	setContainerReference(wt.inf.container.WTContainerRef value) throws wt.util.WTPropertyVetoException {
		containerReferenceValidate(value);
		containerReference = value;
	}

	void	containerReferenceValidate(wt.inf.container.WTContainerRef value) throws wt.util.WTPropertyVetoException {
		// Both a missing reference and a reference with no referenced class are vetoed as a
		// missing required attribute.
		if (value == null || value.getReferencedClass() == null) {
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE,
			new Object[] {
				new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference")},
			new java.beans.PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
		}
		// A reference whose class is not WTContainer or a subtype is vetoed as the wrong type.
		if (value != null &&
		value.getReferencedClass() != null &&
		!wt.inf.container.WTContainer.class.isAssignableFrom(value.getReferencedClass())) {
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef" }, new java.beans.PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
		}
	}

	wt.inf.container.WTContainerRef	containerReference;

	static  int NAME_UPPER_LIMIT = -1;

	String	name;

	/**
	 * Business name for this object which communicates the purpose or function
	 * of the object.
	 */
	public String	getName() {
		return name;
	}

	public void	setName(String value) throws wt.util.WTPropertyVetoException {
		nameValidate(value);
		name = value;
	}

	void	nameValidate(String value) throws wt.util.WTPropertyVetoException {
		if (value == null || value.trim().length() == 0) {
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "name")}, new java.beans.PropertyChangeEvent(this, "name", this.name, value));
		}
		// The limit is cached in a static field on first use; any value below 1 means it has not
		// been loaded yet. If introspection fails, 200 is used, and that fallback is kept for
		// later calls.
		if (NAME_UPPER_LIMIT < 1) {
			try {
				NAME_UPPER_LIMIT = (Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("name").getValue("UpperLimit") ;
			}
			catch (wt.introspection.WTIntrospectionException e) {
				NAME_UPPER_LIMIT = 200 ;
			}
		}
		if (value != null &&
		!wt.fc.PersistenceHelper.checkStoredLength(value.toString(), NAME_UPPER_LIMIT, true)) {
			// The limit shown in the message is the smaller of the configured limit and the
			// database's maximum string size divided by bytes per character. For example, with the
			// fallback 200, the message shows 200 unless that quotient is lower.
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "name"), String.valueOf(Math.min(NAME_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "name", this.name, value));
		}
	}

	static  int DESCRIPTION_UPPER_LIMIT = -1;

	/**
	 * Defaults to an empty string rather than null, although the validator below still accepts
	 * null.
	 */
	String	description = "";

	/**
	 * Human-readable statement describing this object instance.
	 */
	public String	getDescription() {
		return description;
	}

	public void	setDescription(String value) throws wt.util.WTPropertyVetoException {
		descriptionValidate(value);
		description = value;
	}

	void	descriptionValidate(String value) throws wt.util.WTPropertyVetoException {
		// Unlike name, a description may be blank or null; only its length is checked, with a
		// fallback limit of 4000.
		if (DESCRIPTION_UPPER_LIMIT < 1) {
			try {
				DESCRIPTION_UPPER_LIMIT = (Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("description").getValue("UpperLimit") ;
			}
			catch (wt.introspection.WTIntrospectionException e) {
				DESCRIPTION_UPPER_LIMIT = 4000 ;
			}
		}
		if (value != null &&
		!wt.fc.PersistenceHelper.checkStoredLength(value.toString(), DESCRIPTION_UPPER_LIMIT, true)) {
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "description"), String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "description", this.description, value));
		}
	}

	public wt.query.template.XSLSpec	getXSLSpec() {
		return XSLSpec;
	}

	public void	setXSLSpec(wt.query.template.XSLSpec value) throws wt.util.WTPropertyVetoException {
		XSLSpecValidate(value);
		XSLSpec = value;
	}

	/**
	 * Accepts any spec, including null.
	 */
	void	XSLSpecValidate(wt.query.template.XSLSpec value) throws wt.util.WTPropertyVetoException {
	}

	wt.query.template.XSLSpec	XSLSpec;

	static  int INPUT_PAGE_UPPER_LIMIT = -1;

	String	inputPage;

	public String	getInputPage() {
		return inputPage;
	}

	public void	setInputPage(String value) throws wt.util.WTPropertyVetoException {
		inputPageValidate(value);
		inputPage = value;
	}

	void	inputPageValidate(String value) throws wt.util.WTPropertyVetoException {
		// Follows the same lazy pattern as name, but without a blank check and with a fallback of
		// 400.
		if (INPUT_PAGE_UPPER_LIMIT < 1) {
			try {
				INPUT_PAGE_UPPER_LIMIT = (Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("inputPage").getValue("UpperLimit") ;
			}
			catch (wt.introspection.WTIntrospectionException e) {
				INPUT_PAGE_UPPER_LIMIT = 400 ;
			}
		}
		if (value != null &&
		!wt.fc.PersistenceHelper.checkStoredLength(value.toString(), INPUT_PAGE_UPPER_LIMIT, true)) {
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "inputPage"), String.valueOf(Math.min(INPUT_PAGE_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "inputPage", this.inputPage, value));
		}
	}

	static  int RESOURCE_BUNDLE_UPPER_LIMIT = -1;

	String	resourceBundle;

	public String	getResourceBundle() {
		return resourceBundle;
	}

	public void	setResourceBundle(String value) throws wt.util.WTPropertyVetoException {
		resourceBundleValidate(value);
		resourceBundle = value;
	}

	void	resourceBundleValidate(String value) throws wt.util.WTPropertyVetoException {
		// Follows the same lazy pattern, with a fallback of 400; null passes.
		if (RESOURCE_BUNDLE_UPPER_LIMIT < 1) {
			try {
				RESOURCE_BUNDLE_UPPER_LIMIT = (Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("resourceBundle").getValue("UpperLimit") ;
			}
			catch (wt.introspection.WTIntrospectionException e) {
				RESOURCE_BUNDLE_UPPER_LIMIT = 400 ;
			}
		}
		if (value != null &&
		!wt.fc.PersistenceHelper.checkStoredLength(value.toString(), RESOURCE_BUNDLE_UPPER_LIMIT, true)) {
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "resourceBundle"), String.valueOf(Math.min(RESOURCE_BUNDLE_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, "resourceBundle", this.resourceBundle, value));
		}
	}

	/**
	 * Returns the unique class name (in dotted notation) of the non-conceptual
	 * class.
	 */
	public String	getConceptualClassname() {
		// Always returns ReportTemplate's name, whatever subclass instance this is.
		return CLASSNAME;
	}

	/**
	 * Returns the metadata for the non-conceptual class.
	 */
	public wt.introspection.ClassInfo	getClassInfo() throws wt.introspection.WTIntrospectionException {
		return wt.introspection.WTIntrospector.getClassInfo (getConceptualClassname());
	}

	/**
	 * Returns the display name of the class of this type.
	 */
	public String	getType() {
		String rsc = null;
		try {
			rsc = getClassInfo( ).getDisplayName( );
		}
		catch (wt.introspection.WTIntrospectionException e) {
			// if the metadata has not been defined, fall back to the tail of
			// the class name
			rsc = wt.util.WTStringUtilities.tail (getConceptualClassname(), '.');
		}
		return rsc;
	}

	/**
	 * Written first by the stream writer; readVersion compares it with the value read back to
	 * choose the matching field reader.
	 */
	public static final long	EXTERNALIZATION_VERSION_UID = -1413705836345336454l;

	public void	writeExternal(ObjectOutput output) throws IOException {
		// Writes the version, then the superclass state, then the fields in case-sensitive
		// alphabetical order (XSLSpec first, xml last). readVersion_1413705836345336454L reads
		// them back in exactly this order.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(XSLSpec);
		output.writeObject(containerReference);
		output.writeObject(description);
		output.writeBoolean(exposeAsReport);
		output.writeObject(indexerSet);
		output.writeObject(inputPage);
		output.writeObject(legacyXml);
		output.writeObject(modifier);
		output.writeObject(name);
		output.writeObject(qml);
		output.writeObject(resourceBundle);
		output.writeObject(xml);
	}

	/**
	 * Lets subclasses write only the superclass state, skipping this class's fields.
	 */
	protected void	super_writeExternal_ReportTemplate(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	public void	readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readEVUID = input.readLong();
		// Passes false for both flags, and readVersion forwards readEVFlags as the internal
		// argument. The current-version reader therefore reads the superclass state first, then
		// this class's fields.
		readVersion((ReportTemplate)this, input, readEVUID, false, false);
	}

	protected void	super_readExternal_ReportTemplate(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	/**
	 * Stores each field in a named column: the XSL spec as a small object, references with their
	 * declared class, qml as SQLXML, and the index set as its string form or null.
	 */
	public void	writeExternal(wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.writeExternal(output);
		output.setSmallObject("XSLSpec", XSLSpec);
		output.writeObject("containerReference", containerReference, wt.inf.container.WTContainerRef.class, true);
		output.setString("description", description);
		output.setBoolean("exposeAsReport", exposeAsReport);
		output.setString("indexerSet", indexerSet == null ? null : indexerSet.toString());
		output.setString("inputPage", inputPage);
		output.setObject("legacyXml", legacyXml);
		output.writeObject("modifier", modifier, wt.org.WTPrincipalReference.class, true);
		output.setString("name", name);
		output.setSQLXML("qml", qml);
		output.setString("resourceBundle", resourceBundle);
		output.setObject("xml", xml);
	}

	public void	readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(input);
		XSLSpec = (wt.query.template.XSLSpec)input.getSmallObject("XSLSpec");
		containerReference = (wt.inf.container.WTContainerRef)input.readObject("containerReference",containerReference, wt.inf.container.WTContainerRef.class, true);
		description = (String)input.getString("description");
		exposeAsReport = (boolean)input.getBoolean("exposeAsReport");
		// Always builds a new IndexerSet from the stored string, even when that column is null;
		// the stream reader instead restores whatever object was written.
		indexerSet = new IndexerSet((String)input.getString("indexerSet"));
		inputPage = (String)input.getString("inputPage");
		legacyXml = (String)input.getObject("legacyXml");
		modifier = (wt.org.WTPrincipalReference)input.readObject("modifier",modifier, wt.org.WTPrincipalReference.class, true);
		name = (String)input.getString("name");
		qml = (String)input.getSQLXML("qml");
		resourceBundle = (String)input.getString("resourceBundle");
		xml = (String)input.getObject("xml");
	}

	/**
	 * Reads in the same order as the stream writer. When internal is true, the superclass read is
	 * skipped so that a caller who has already read that state is not double-read.
	 */
	boolean	readVersion_1413705836345336454L(ObjectInput input, long readEVUID, boolean internal) throws IOException, ClassNotFoundException {
		if (!internal)
				super.readExternal(input);
		XSLSpec = (wt.query.template.XSLSpec)input.readObject();
		containerReference = (wt.inf.container.WTContainerRef)input.readObject();
		description = (String)input.readObject();
		exposeAsReport = (boolean)input.readBoolean();
		indexerSet = (IndexerSet)input.readObject();
		inputPage = (String)input.readObject();
		legacyXml = (String)input.readObject();
		modifier = (wt.org.WTPrincipalReference)input.readObject();
		name = (String)input.readObject();
		qml = (String)input.readObject();
		resourceBundle = (String)input.readObject();
		xml = (String)input.readObject();
		return true;
	}

	protected boolean	readVersion (ReportTemplate obj, ObjectInput input, long readEVUID, boolean internal, boolean readEVFlags) throws IOException, ClassNotFoundException {
		// The current version number goes to this class's reader, and one other known number is
		// delegated to ReportTemplate; any other number falls through to readOldVersion.
		if (readEVUID == EXTERNALIZATION_VERSION_UID) {
			return readVersion_1413705836345336454L(input,readEVUID,readEVFlags);
		}
		else if (readEVUID == -5710077076546339708L) {
			return ((ReportTemplate)this).readVersion_5710077076546339708L(input,readEVUID,readEVFlags);
		}
		else {
			boolean rewriteEvolvedBlobbedObject = readOldVersion(input,readEVUID,internal,readEVFlags);
			if (input instanceof wt.pds.PDSObjectInput) {
				// When the data came from the persistent object stream, a rewrite of the stored
				// object is requested. In this class readOldVersion always throws, so this line
				// runs only if an override returns.
				wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
			return rewriteEvolvedBlobbedObject;
		}
	}

	/**
	 * Lets subclasses reach the superclass's version dispatch directly.
	 */
	protected boolean	super_readVersion_ReportTemplate (_ReportTemplate obj, ObjectInput input, long readEVUID, boolean internal, boolean readEVFlags) throws IOException, ClassNotFoundException {
		return super.readVersion(obj,input,readEVUID,internal,readEVFlags);
	}

	boolean	readOldVersion(ObjectInput input, long readEVUID, boolean internal, boolean readEVFlags) throws IOException, ClassNotFoundException {
		// The message includes both the version number read from the stream and the local one,
		// which helps tell which layout was found.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readEVUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

}
