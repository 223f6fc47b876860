package wt.epm.workspaces;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.epm.EPMDocConfigSpec;
import wt.fc.ObjectReference;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleTemplateMaster;
import wt.org.WTPrincipalReference;
import wt.part.WTPartConfigSpec;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.team.TeamTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

abstract public class _EPMWorkspace extends wt.fc.WTObject implements wt.inf.container.WTContained, java.io.Externalizable {
	
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.epm.workspaces.workspacesResource";
	static final String CLASSNAME = wt.epm.workspaces.EPMWorkspace.class.getName();

	public static final String NAME = "name";
	public static final String PRINCIPAL_REFERENCE = "principalReference";
	public static final String CHECKPOINT_REFERENCE = "checkpointReference";
	public static final String PART_CONFIG_SPEC_REFERENCE = "partConfigSpecReference";
	public static final String DOC_CONFIG_SPEC_REFERENCE = "docConfigSpecReference";
	public static final String FOLDER_REFERENCE = "folderReference";
	public static final String DOC_FOLDER_REFERENCE = "docFolderReference";
	public static final String PART_FOLDER_REFERENCE = "partFolderReference";
	public static final String PART_CENTRIC_PROCESSING = "partCentricProcessing";
	public static final String POPULATE_RULE = "populateRule";
	public static final String TRANSPARENT = "transparent";
	public static final String ACTIVE_CLIENT_CACHE = "activeClientCache";
	public static final String TEAM_TEMPLATE_REFERENCE = "teamTemplateReference";
	public static final String DOC_LIFE_CYCLE_REFERENCE = "docLifeCycleReference";

	String name;
	WTPrincipalReference principalReference;
	WTContainerRef containerReference;
	ObjectReference checkpointReference;
	ObjectReference partConfigSpecReference;
	ObjectReference docConfigSpecReference;
	ObjectReference folderReference;
	ObjectReference docFolderReference;
	ObjectReference partFolderReference;
	boolean partCentricProcessing;
	boolean transparent;
	String activeClientCache;
	ObjectReference teamTemplateReference;
	ObjectReference docLifeCycleReference;
	EPMPopulateRule populateRule = EPMPopulateRule.getEPMPopulateRuleDefault();

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public WTPrincipalReference getPrincipalReference() {
		return principalReference;
	}

	public void setPrincipalReference(WTPrincipalReference principalReference) throws WTPropertyVetoException {
		this.principalReference = principalReference;
	}

	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
		this.containerReference = containerReference;
	}

	public WTContainer getContainer() {
		return containerReference == null ? null : (WTContainer) containerReference.getObject();
	}

	public String getContainerName() {
		return containerReference == null ? null : containerReference.getName();
	}

	public EPMCheckpoint getCheckpoint() {
		return checkpointReference == null ? null : (EPMCheckpoint) checkpointReference.getObject();
	}

	public ObjectReference getCheckpointReference() {
		return checkpointReference;
	}

	public void setCheckpoint(EPMCheckpoint checkpoint) throws WTPropertyVetoException, WTException {
		setCheckpointReference(checkpoint == null ? null : ObjectReference.newObjectReference(checkpoint));
	}

	public void setCheckpointReference(ObjectReference checkpointReference) throws WTPropertyVetoException {
		this.checkpointReference = checkpointReference;
	}

	public WTPartConfigSpec getPartConfigSpec() {
		return partConfigSpecReference == null ? null : (WTPartConfigSpec) partConfigSpecReference.getObject();
	}

	public void setPartConfigSpec(WTPartConfigSpec partConfigSpec) throws WTPropertyVetoException, WTException {
		this.partConfigSpecReference = partConfigSpec == null ? null : ObjectReference.newObjectReference(partConfigSpec);
	}

	public EPMDocConfigSpec getDocConfigSpec() {
		return docConfigSpecReference == null ? null : (EPMDocConfigSpec) docConfigSpecReference.getObject();
	}

	public void setDocConfigSpec(EPMDocConfigSpec docConfigSpec) throws WTPropertyVetoException, WTException {
		this.docConfigSpecReference = docConfigSpec == null ? null : ObjectReference.newObjectReference(docConfigSpec);
	}

	public wt.folder.Folder getFolder() {
		return (folderReference == null) ? null : (wt.folder.Folder) folderReference.getObject();
	}

	public ObjectReference getFolderReference() {
		return folderReference;
	}

	public void setFolderReference(ObjectReference folderReference) throws WTPropertyVetoException {
		this.folderReference = folderReference;
	}

	public void setFolder(wt.folder.Folder folder) throws WTPropertyVetoException, WTException {
		setFolderReference((folder == null) ? null : ObjectReference.newObjectReference(folder));
	}

	public wt.folder.Folder getDocFolder() {
		return (docFolderReference == null) ? null : (wt.folder.Folder) docFolderReference.getObject();
	}

	public ObjectReference getDocFolderReference() {
		return docFolderReference;
	}

	public wt.folder.Folder getPartFolder() {
		return (partFolderReference == null) ? null : (wt.folder.Folder) partFolderReference.getObject();
	}

	public ObjectReference getPartFolderReference() {
		return partFolderReference;
	}

	public boolean isPartCentricProcessing() {
		return partCentricProcessing;
	}

	public boolean isTransparent() {
		return transparent;
	}

	public boolean hasClientCache() {
		return activeClientCache != null;
	}

	public String getActiveClientCache() {
		return activeClientCache;
	}

	public EPMPopulateRule getPopulateRule() {
		return populateRule;
	}

	public TeamTemplate getTeamTemplate() {
		return teamTemplateReference == null ? null : (TeamTemplate) teamTemplateReference.getObject();
	}

	public LifeCycleTemplateMaster getDocLifeCycle() {
		return docLifeCycleReference == null ? null : (LifeCycleTemplateMaster) docLifeCycleReference.getObject();
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = -4129931170283357293L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(checkpointReference);
		output.writeObject(containerReference);
		output.writeObject(docConfigSpecReference);
		output.writeObject(docFolderReference);
		output.writeObject(folderReference);
		output.writeObject(name);
		output.writeObject(partConfigSpecReference);
		output.writeObject(partFolderReference);
		output.writeBoolean(partCentricProcessing);
		output.writeObject(populateRule == null ? null : populateRule.toString());
		output.writeObject(principalReference);
		output.writeBoolean(transparent);
		output.writeObject(activeClientCache);
		output.writeObject(teamTemplateReference);
		output.writeObject(docLifeCycleReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		checkpointReference = (ObjectReference) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
		docConfigSpecReference = (ObjectReference) input.readObject();
		docFolderReference = (ObjectReference) input.readObject();
		folderReference = (ObjectReference) input.readObject();
		name = (String) input.readObject();
		partConfigSpecReference = (ObjectReference) input.readObject();
		partFolderReference = (ObjectReference) input.readObject();
		partCentricProcessing = input.readBoolean();
		String rule = (String) input.readObject();
		populateRule = rule == null ? null : EPMPopulateRule.toEPMPopulateRule(rule);
		principalReference = (WTPrincipalReference) input.readObject();
		transparent = input.readBoolean();
		activeClientCache = (String) input.readObject();
		teamTemplateReference = (ObjectReference) input.readObject();
		docLifeCycleReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(CHECKPOINT_REFERENCE, checkpointReference, ObjectReference.class, true);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		output.writeObject(DOC_CONFIG_SPEC_REFERENCE, docConfigSpecReference, ObjectReference.class, true);
		output.writeObject(DOC_FOLDER_REFERENCE, docFolderReference, ObjectReference.class, true);
		output.writeObject(FOLDER_REFERENCE, folderReference, ObjectReference.class, true);
		output.setString(NAME, name);
		output.writeObject(PART_CONFIG_SPEC_REFERENCE, partConfigSpecReference, ObjectReference.class, true);
		output.writeObject(PART_FOLDER_REFERENCE, partFolderReference, ObjectReference.class, true);
		output.setBoolean(PART_CENTRIC_PROCESSING, partCentricProcessing);
		output.setString(POPULATE_RULE, populateRule == null ? null : populateRule.toString());
		output.writeObject(PRINCIPAL_REFERENCE, principalReference, WTPrincipalReference.class, true);
		output.setBoolean(TRANSPARENT, transparent);
		output.setString(ACTIVE_CLIENT_CACHE, activeClientCache);
		output.writeObject(TEAM_TEMPLATE_REFERENCE, teamTemplateReference, ObjectReference.class, true);
		output.writeObject(DOC_LIFE_CYCLE_REFERENCE, docLifeCycleReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		checkpointReference = (ObjectReference) input.readObject(CHECKPOINT_REFERENCE, checkpointReference, ObjectReference.class, true);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		docConfigSpecReference = (ObjectReference) input.readObject(DOC_CONFIG_SPEC_REFERENCE, docConfigSpecReference, ObjectReference.class, true);
		docFolderReference = (ObjectReference) input.readObject(DOC_FOLDER_REFERENCE, docFolderReference, ObjectReference.class, true);
		folderReference = (ObjectReference) input.readObject(FOLDER_REFERENCE, folderReference, ObjectReference.class, true);
		name = input.getString(NAME);
		partConfigSpecReference = (ObjectReference) input.readObject(PART_CONFIG_SPEC_REFERENCE, partConfigSpecReference, ObjectReference.class, true);
		partFolderReference = (ObjectReference) input.readObject(PART_FOLDER_REFERENCE, partFolderReference, ObjectReference.class, true);
		partCentricProcessing = input.getBoolean(PART_CENTRIC_PROCESSING);
		String rule = input.getString(POPULATE_RULE);
		populateRule = rule == null ? EPMPopulateRule.getEPMPopulateRuleDefault() : EPMPopulateRule.toEPMPopulateRule(rule);
		principalReference = (WTPrincipalReference) input.readObject(PRINCIPAL_REFERENCE, principalReference, WTPrincipalReference.class, true);
		transparent = input.getBoolean(TRANSPARENT);
		activeClientCache = input.getString(ACTIVE_CLIENT_CACHE);
		teamTemplateReference = (ObjectReference) input.readObject(TEAM_TEMPLATE_REFERENCE, teamTemplateReference, ObjectReference.class, true);
		docLifeCycleReference = (ObjectReference) input.readObject(DOC_LIFE_CYCLE_REFERENCE, docLifeCycleReference, ObjectReference.class, true);
	}
}
