package com.ptc.windchill.bac.delivery;

import com.ptc.windchill.rd.ReceivedDelivery;
import com.ptc.windchill.rd.ReceivedDeliveryImportState;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import wt.content.HttpContentOperation;
import wt.fc.WTObject;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class BACReceivedDelivery extends WTObject implements ReceivedDelivery {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = BACReceivedDelivery.class.getName();
	public static final String NUMBER = "number";
	public static final String PACKAGE_NAME = "packageName";
	public static final String PACKAGE_UFID = "packageUfid";
	public static final String DELIVERY_UFID = "deliveryUFID";
	public static final String DELIVERY_NUMBER = "deliveryNumber";
	public static final String CONTAINER_NAME = "containerName";
	public static final String NUMBER_OF_CHUNKS = "numberOfChunks";
	public static final String PACKAGE_REVISION = "packageRevision";
	public static final String SOURCE_REPOSITORY = "sourceRepository";
	public static final String REPO_LAST_KNOWN_DOMAIN = "repoLastKnownDomain";
	public static final String APPLICATION_CONTEXT = "applicationContext";
	public static final String ZIP_CREATION_TIME = "zipCreationTime";
	public static final String IMPORT_STATUS = "importStatus";
	public static final String CONTAINER_REFERENCE = "containerReference";

	private String number;
	private String packageName;
	private String packageUfid;
	private String deliveryUFID;
	private String deliveryNumber;
	private String containerName;
	private int numberOfChunks;
	private String packageRevision;
	private String sourceRepository;
	private String repoLastKnownDomain;
	private String applicationContext;
	private Timestamp zipCreationTime;
	private ReceivedDeliveryImportState importStatus;
	private WTContainerRef containerReference;
	private Vector contentVector;
	private boolean hasContents;
	private Vector httpVector;
	private HttpContentOperation operation;

	public static BACReceivedDelivery newBACReceivedDelivery(String number, WTContainerRef containerReference) throws WTException {
		BACReceivedDelivery instance = new BACReceivedDelivery();
		instance.initialize();
		instance.number = number;
		instance.containerReference = containerReference;
		instance.importStatus = ReceivedDeliveryImportState.INITIAL;
		return instance;
	}

	public CollaborationSourceInfo getCollaborationSourceInfo() {
		return new CollaborationSourceInfo(sourceRepository, repoLastKnownDomain);
	}

	public ReceivedDeliveryImportState getImportStatus() {
		return importStatus;
	}

	public void setImportStatus(ReceivedDeliveryImportState importStatus) {
		this.importStatus = importStatus;
	}

	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	public String getNumber() {
		return number;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageUfid() {
		return packageUfid;
	}

	public void setPackageUfid(String packageUfid) {
		this.packageUfid = packageUfid;
	}

	public String getDeliveryUFID() {
		return deliveryUFID;
	}

	public void setDeliveryUFID(String deliveryUFID) {
		this.deliveryUFID = deliveryUFID;
	}

	public String getDeliveryNumber() {
		return deliveryNumber;
	}

	public void setDeliveryNumber(String deliveryNumber) {
		this.deliveryNumber = deliveryNumber;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public int getNumberOfChunks() {
		return numberOfChunks;
	}

	public void setNumberOfChunks(int numberOfChunks) {
		this.numberOfChunks = numberOfChunks;
	}

	public String getPackageRevision() {
		return packageRevision;
	}

	public void setPackageRevision(String packageRevision) {
		this.packageRevision = packageRevision;
	}

	public String getSourceRepository() {
		return sourceRepository;
	}

	public void setSourceRepository(String sourceRepository) {
		this.sourceRepository = sourceRepository;
	}

	public String getRepoLastKnownDomain() {
		return repoLastKnownDomain;
	}

	public void setRepoLastKnownDomain(String repoLastKnownDomain) {
		this.repoLastKnownDomain = repoLastKnownDomain;
	}

	public String getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(String applicationContext) {
		this.applicationContext = applicationContext;
	}

	public Timestamp getZipCreationTime() {
		return zipCreationTime;
	}

	public void setZipCreationTime(Timestamp zipCreationTime) {
		this.zipCreationTime = zipCreationTime;
	}

	public Vector getContentVector() {
		return contentVector;
	}

	public void setContentVector(Vector contentVector) throws WTPropertyVetoException {
		this.contentVector = contentVector;
	}

	public boolean isHasContents() {
		return hasContents;
	}

	public void setHasContents(boolean hasContents) throws WTPropertyVetoException {
		this.hasContents = hasContents;
	}

	public Vector getHttpVector() {
		return httpVector;
	}

	public void setHttpVector(Vector httpVector) throws WTPropertyVetoException {
		this.httpVector = httpVector;
	}

	public HttpContentOperation getOperation() {
		return operation;
	}

	public void setOperation(HttpContentOperation operation) throws WTPropertyVetoException {
		this.operation = operation;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(number);
		output.writeObject(packageName);
		output.writeObject(packageUfid);
		output.writeObject(deliveryUFID);
		output.writeObject(deliveryNumber);
		output.writeObject(containerName);
		output.writeInt(numberOfChunks);
		output.writeObject(packageRevision);
		output.writeObject(sourceRepository);
		output.writeObject(repoLastKnownDomain);
		output.writeObject(applicationContext);
		output.writeObject(zipCreationTime);
		output.writeObject(importStatus);
		output.writeObject(containerReference);
		output.writeObject(contentVector);
		output.writeBoolean(hasContents);
		output.writeObject(httpVector);
		output.writeObject(operation);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		number = (String) input.readObject();
		packageName = (String) input.readObject();
		packageUfid = (String) input.readObject();
		deliveryUFID = (String) input.readObject();
		deliveryNumber = (String) input.readObject();
		containerName = (String) input.readObject();
		numberOfChunks = input.readInt();
		packageRevision = (String) input.readObject();
		sourceRepository = (String) input.readObject();
		repoLastKnownDomain = (String) input.readObject();
		applicationContext = (String) input.readObject();
		zipCreationTime = (Timestamp) input.readObject();
		importStatus = (ReceivedDeliveryImportState) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
		contentVector = (Vector) input.readObject();
		hasContents = input.readBoolean();
		httpVector = (Vector) input.readObject();
		operation = (HttpContentOperation) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NUMBER, number);
		output.setString(PACKAGE_NAME, packageName);
		output.setString(PACKAGE_UFID, packageUfid);
		output.setString(DELIVERY_UFID, deliveryUFID);
		output.setString(DELIVERY_NUMBER, deliveryNumber);
		output.setString(CONTAINER_NAME, containerName);
		output.setInt(NUMBER_OF_CHUNKS, numberOfChunks);
		output.setString(PACKAGE_REVISION, packageRevision);
		output.setString(SOURCE_REPOSITORY, sourceRepository);
		output.setString(REPO_LAST_KNOWN_DOMAIN, repoLastKnownDomain);
		output.setString(APPLICATION_CONTEXT, applicationContext);
		output.setTimestamp(ZIP_CREATION_TIME, zipCreationTime);
		output.setString(IMPORT_STATUS, importStatus == null ? null : importStatus.name());
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		number = input.getString(NUMBER);
		packageName = input.getString(PACKAGE_NAME);
		packageUfid = input.getString(PACKAGE_UFID);
		deliveryUFID = input.getString(DELIVERY_UFID);
		deliveryNumber = input.getString(DELIVERY_NUMBER);
		containerName = input.getString(CONTAINER_NAME);
		numberOfChunks = input.getInt(NUMBER_OF_CHUNKS);
		packageRevision = input.getString(PACKAGE_REVISION);
		sourceRepository = input.getString(SOURCE_REPOSITORY);
		repoLastKnownDomain = input.getString(REPO_LAST_KNOWN_DOMAIN);
		applicationContext = input.getString(APPLICATION_CONTEXT);
		zipCreationTime = input.getTimestamp(ZIP_CREATION_TIME);
		String status = input.getString(IMPORT_STATUS);
		importStatus = status == null ? null : ReceivedDeliveryImportState.valueOf(status);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}
}
