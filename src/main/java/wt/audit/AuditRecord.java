package wt.audit;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class AuditRecord extends WTObject implements DomainAdministered {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = AuditRecord.class.getName();

    public static final String EVENT_KEY = "eventKey";
    public static final String EVENT_TIME = "eventTime";
    public static final String IP_ADDRESS = "IPAddress";
    public static final String USER_ID = "userID";
    public static final String USER_NAME = "userName";
    public static final String USER_ORG_NAME = "userOrgName";
    public static final String TRANSACTION_DESCRIPTION = "transactionDescription";
    public static final String EVENT_LABEL = "eventLabel";
    public static final String APP_CONTAINER_ID = "appContainerID";
    public static final String APP_CONTAINER_NAME = "appContainerName";
    public static final String APP_CONTAINER_TYPE_BRANCH_ID = "appContainerTypeBranchID";
    public static final String BRANCH_ID = "branchID";
    public static final String WORKING_BRANCH_ID = "workingBranchID";
    public static final String VERSION_ID = "versionID";
    public static final String MASTER_ID = "masterID";
    public static final String DOMAIN_PATH = "domainPath";
    public static final String FOLDER_PATH = "folderPath";
    public static final String LIFECYCLE_STATE = "lifecycleState";
    public static final String TARGET_ID = "targetID";
    public static final String TARGET_IDENTITY = "targetIdentity";
    public static final String TARGET_NAME = "targetName";
    public static final String TARGET_NUMBER = "targetNumber";
    public static final String TARGET_TYPE = "targetType";
    public static final String TARGET_TYPE_BRANCH_ID = "targetTypeBranchID";
    public static final String TARGET_SECURITY_LABELS = "targetSecurityLabels";
    public static final String TARGET_REFERENCE = "targetReference";
    public static final String ORG_CONTAINER_ID = "orgContainerID";
    public static final String ORG_CONTAINER_NAME = "orgContainerName";

    private String eventKey;
    private Timestamp eventTime;
    private String IPAddress;
    private ObjectIdentifier userID;
    private String userName;
    private String userOrgName;
    private String transactionDescription;
    private String eventLabel;
    private ObjectIdentifier appContainerID;
    private String appContainerName;
    private long appContainerTypeBranchID;
    private long branchID;
    private long workingBranchID;
    private String versionID;
    private ObjectIdentifier masterID;
    private String domainPath;
    private String folderPath;
    private String lifecycleState;
    private ObjectIdentifier targetID;
    private String targetIdentity;
    private String targetName;
    private String targetNumber;
    private String targetType;
    private long targetTypeBranchID;
    private String targetSecurityLabels;
    private ObjectReference targetReference;
    private ObjectIdentifier orgContainerID;
    private String orgContainerName;
    private AdminDomainRef domainRef;
    private boolean inheritedDomain;

    public static AuditRecord newAuditRecord() throws WTException {
        AuditRecord instance = new AuditRecord();
        instance.initialize();
        return instance;
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) throws WTPropertyVetoException {
        this.eventKey = eventKey;
    }

    public Timestamp getEventTime() {
        return eventTime;
    }

    public void setEventTime(Timestamp eventTime) throws WTPropertyVetoException {
        this.eventTime = eventTime;
    }

    public String getIPAddress() {
        return IPAddress;
    }

    public void setIPAddress(String IPAddress) throws WTPropertyVetoException {
        this.IPAddress = IPAddress;
    }

    public ObjectIdentifier getUserID() {
        return userID;
    }

    public void setUserID(ObjectIdentifier userID) throws WTPropertyVetoException {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) throws WTPropertyVetoException {
        this.userName = userName;
    }

    public String getUserOrgName() {
        return userOrgName;
    }

    public void setUserOrgName(String userOrgName) throws WTPropertyVetoException {
        this.userOrgName = userOrgName;
    }

    public String getTransactionDescription() {
        return transactionDescription;
    }

    public void setTransactionDescription(String transactionDescription) throws WTPropertyVetoException {
        this.transactionDescription = transactionDescription;
    }

    public String getEventLabel() {
        return eventLabel;
    }

    public void setEventLabel(String eventLabel) throws WTPropertyVetoException {
        this.eventLabel = eventLabel;
    }

    public ObjectIdentifier getAppContainerID() {
        return appContainerID;
    }

    public void setAppContainerID(ObjectIdentifier appContainerID) throws WTPropertyVetoException {
        this.appContainerID = appContainerID;
    }

    public String getAppContainerName() {
        return appContainerName;
    }

    public void setAppContainerName(String appContainerName) throws WTPropertyVetoException {
        this.appContainerName = appContainerName;
    }

    public long getAppContainerTypeBranchID() {
        return appContainerTypeBranchID;
    }

    public void setAppContainerTypeBranchID(long appContainerTypeBranchID) throws WTPropertyVetoException {
        this.appContainerTypeBranchID = appContainerTypeBranchID;
    }

    public long getBranchID() {
        return branchID;
    }

    public void setBranchID(long branchID) throws WTPropertyVetoException {
        this.branchID = branchID;
    }

    public long getWorkingBranchID() {
        return workingBranchID;
    }

    public void setWorkingBranchID(long workingBranchID) throws WTPropertyVetoException {
        this.workingBranchID = workingBranchID;
    }

    public String getVersionID() {
        return versionID;
    }

    public void setVersionID(String versionID) throws WTPropertyVetoException {
        this.versionID = versionID;
    }

    public ObjectIdentifier getMasterID() {
        return masterID;
    }

    public void setMasterID(ObjectIdentifier masterID) throws WTPropertyVetoException {
        this.masterID = masterID;
    }

    public String getDomainPath() {
        return domainPath;
    }

    public void setDomainPath(String domainPath) throws WTPropertyVetoException {
        this.domainPath = domainPath;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) throws WTPropertyVetoException {
        this.folderPath = folderPath;
    }

    public String getLifecycleState() {
        return lifecycleState;
    }

    public void setLifecycleState(String lifecycleState) throws WTPropertyVetoException {
        this.lifecycleState = lifecycleState;
    }

    public ObjectIdentifier getTargetID() {
        return targetID;
    }

    public void setTargetID(ObjectIdentifier targetID) throws WTPropertyVetoException {
        this.targetID = targetID;
    }

    public String getTargetIdentity() {
        return targetIdentity;
    }

    public void setTargetIdentity(String targetIdentity) throws WTPropertyVetoException {
        this.targetIdentity = targetIdentity;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) throws WTPropertyVetoException {
        this.targetName = targetName;
    }

    public String getTargetNumber() {
        return targetNumber;
    }

    public void setTargetNumber(String targetNumber) throws WTPropertyVetoException {
        this.targetNumber = targetNumber;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) throws WTPropertyVetoException {
        this.targetType = targetType;
    }

    public long getTargetTypeBranchID() {
        return targetTypeBranchID;
    }

    public void setTargetTypeBranchID(long targetTypeBranchID) throws WTPropertyVetoException {
        this.targetTypeBranchID = targetTypeBranchID;
    }

    public String getTargetSecurityLabels() {
        return targetSecurityLabels;
    }

    public void setTargetSecurityLabels(String targetSecurityLabels) throws WTPropertyVetoException {
        this.targetSecurityLabels = targetSecurityLabels;
    }

    public ObjectReference getTargetReference() {
        return targetReference;
    }

    public void setTargetReference(ObjectReference targetReference) throws WTPropertyVetoException {
        this.targetReference = targetReference;
    }

    public ObjectIdentifier getOrgContainerID() {
        return orgContainerID;
    }

    public void setOrgContainerID(ObjectIdentifier orgContainerID) throws WTPropertyVetoException {
        this.orgContainerID = orgContainerID;
    }

    public String getOrgContainerName() {
        return orgContainerName;
    }

    public void setOrgContainerName(String orgContainerName) throws WTPropertyVetoException {
        this.orgContainerName = orgContainerName;
    }

    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException {
        this.domainRef = domainRef;
    }

    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
        this.inheritedDomain = inheritedDomain;
    }


    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(eventKey);
        output.writeObject(eventTime);
        output.writeObject(IPAddress);
        output.writeObject(userID);
        output.writeObject(userName);
        output.writeObject(userOrgName);
        output.writeObject(transactionDescription);
        output.writeObject(eventLabel);
        output.writeObject(appContainerID);
        output.writeObject(appContainerName);
        output.writeLong(appContainerTypeBranchID);
        output.writeLong(branchID);
        output.writeLong(workingBranchID);
        output.writeObject(versionID);
        output.writeObject(masterID);
        output.writeObject(domainPath);
        output.writeObject(folderPath);
        output.writeObject(lifecycleState);
        output.writeObject(targetID);
        output.writeObject(targetIdentity);
        output.writeObject(targetName);
        output.writeObject(targetNumber);
        output.writeObject(targetType);
        output.writeLong(targetTypeBranchID);
        output.writeObject(targetSecurityLabels);
        output.writeObject(targetReference);
        output.writeObject(orgContainerID);
        output.writeObject(orgContainerName);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        eventKey = (String) input.readObject();
        eventTime = (Timestamp) input.readObject();
        IPAddress = (String) input.readObject();
        userID = (ObjectIdentifier) input.readObject();
        userName = (String) input.readObject();
        userOrgName = (String) input.readObject();
        transactionDescription = (String) input.readObject();
        eventLabel = (String) input.readObject();
        appContainerID = (ObjectIdentifier) input.readObject();
        appContainerName = (String) input.readObject();
        appContainerTypeBranchID = input.readLong();
        branchID = input.readLong();
        workingBranchID = input.readLong();
        versionID = (String) input.readObject();
        masterID = (ObjectIdentifier) input.readObject();
        domainPath = (String) input.readObject();
        folderPath = (String) input.readObject();
        lifecycleState = (String) input.readObject();
        targetID = (ObjectIdentifier) input.readObject();
        targetIdentity = (String) input.readObject();
        targetName = (String) input.readObject();
        targetNumber = (String) input.readObject();
        targetType = (String) input.readObject();
        targetTypeBranchID = input.readLong();
        targetSecurityLabels = (String) input.readObject();
        targetReference = (ObjectReference) input.readObject();
        orgContainerID = (ObjectIdentifier) input.readObject();
        orgContainerName = (String) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(EVENT_KEY, eventKey);
        output.setTimestamp(EVENT_TIME, eventTime);
        output.setString(IP_ADDRESS, IPAddress);
        output.writeObject(USER_ID, userID, ObjectIdentifier.class, true);
        output.setString(USER_NAME, userName);
        output.setString(USER_ORG_NAME, userOrgName);
        output.setString(TRANSACTION_DESCRIPTION, transactionDescription);
        output.setString(EVENT_LABEL, eventLabel);
        output.writeObject(APP_CONTAINER_ID, appContainerID, ObjectIdentifier.class, true);
        output.setString(APP_CONTAINER_NAME, appContainerName);
        output.setLong(APP_CONTAINER_TYPE_BRANCH_ID, appContainerTypeBranchID);
        output.setLong(BRANCH_ID, branchID);
        output.setLong(WORKING_BRANCH_ID, workingBranchID);
        output.setString(VERSION_ID, versionID);
        output.writeObject(MASTER_ID, masterID, ObjectIdentifier.class, true);
        output.setString(DOMAIN_PATH, domainPath);
        output.setString(FOLDER_PATH, folderPath);
        output.setString(LIFECYCLE_STATE, lifecycleState);
        output.writeObject(TARGET_ID, targetID, ObjectIdentifier.class, true);
        output.setString(TARGET_IDENTITY, targetIdentity);
        output.setString(TARGET_NAME, targetName);
        output.setString(TARGET_NUMBER, targetNumber);
        output.setString(TARGET_TYPE, targetType);
        output.setLong(TARGET_TYPE_BRANCH_ID, targetTypeBranchID);
        output.setString(TARGET_SECURITY_LABELS, targetSecurityLabels);
        output.writeObject(TARGET_REFERENCE, targetReference, ObjectReference.class, true);
        output.writeObject(ORG_CONTAINER_ID, orgContainerID, ObjectIdentifier.class, true);
        output.setString(ORG_CONTAINER_NAME, orgContainerName);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        eventKey = input.getString(EVENT_KEY);
        eventTime = input.getTimestamp(EVENT_TIME);
        IPAddress = input.getString(IP_ADDRESS);
        userID = (ObjectIdentifier) input.readObject(USER_ID, userID, ObjectIdentifier.class, true);
        userName = input.getString(USER_NAME);
        userOrgName = input.getString(USER_ORG_NAME);
        transactionDescription = input.getString(TRANSACTION_DESCRIPTION);
        eventLabel = input.getString(EVENT_LABEL);
        appContainerID = (ObjectIdentifier) input.readObject(APP_CONTAINER_ID, appContainerID, ObjectIdentifier.class, true);
        appContainerName = input.getString(APP_CONTAINER_NAME);
        appContainerTypeBranchID = input.getLong(APP_CONTAINER_TYPE_BRANCH_ID);
        branchID = input.getLong(BRANCH_ID);
        workingBranchID = input.getLong(WORKING_BRANCH_ID);
        versionID = input.getString(VERSION_ID);
        masterID = (ObjectIdentifier) input.readObject(MASTER_ID, masterID, ObjectIdentifier.class, true);
        domainPath = input.getString(DOMAIN_PATH);
        folderPath = input.getString(FOLDER_PATH);
        lifecycleState = input.getString(LIFECYCLE_STATE);
        targetID = (ObjectIdentifier) input.readObject(TARGET_ID, targetID, ObjectIdentifier.class, true);
        targetIdentity = input.getString(TARGET_IDENTITY);
        targetName = input.getString(TARGET_NAME);
        targetNumber = input.getString(TARGET_NUMBER);
        targetType = input.getString(TARGET_TYPE);
        targetTypeBranchID = input.getLong(TARGET_TYPE_BRANCH_ID);
        targetSecurityLabels = input.getString(TARGET_SECURITY_LABELS);
        targetReference = (ObjectReference) input.readObject(TARGET_REFERENCE, targetReference, ObjectReference.class, true);
        orgContainerID = (ObjectIdentifier) input.readObject(ORG_CONTAINER_ID, orgContainerID, ObjectIdentifier.class, true);
        orgContainerName = input.getString(ORG_CONTAINER_NAME);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
    }
}
