package com.ptc.windchill.bac;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class BACDelivery extends WTObject {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = BACDelivery.class.getName();

	public static final String PACKAGE_REFERENCE = "packageReference";
	public static final String DELIVERY_NUMBER = "deliveryNumber";
	public static final String TARGET = "target";
	public static final String STATUS = "status";
	public static final String FILTER = "filter";
	public static final String DOWNLOAD_URL = "downloadURL";

	private ObjectReference packageReference;
	private String deliveryNumber;
	private String target;
	private String status;
	private String filter;
	private String downloadURL;

	public static BACDelivery newBACDelivery(ObjectReference packageReference, String deliveryNumber, String target) throws WTException {
		BACDelivery instance = new BACDelivery();
		instance.initialize();
		instance.packageReference = packageReference;
		instance.deliveryNumber = deliveryNumber;
		instance.target = target;
		return instance;
	}

	public ObjectReference getPackageReference() {
		return packageReference;
	}

	public String getDeliveryNumber() {
		return deliveryNumber;
	}

	public String getTarget() {
		return target;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(packageReference);
		output.writeObject(deliveryNumber);
		output.writeObject(target);
		output.writeObject(status);
		output.writeObject(filter);
		output.writeObject(downloadURL);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		packageReference = (ObjectReference) input.readObject();
		deliveryNumber = (String) input.readObject();
		target = (String) input.readObject();
		status = (String) input.readObject();
		filter = (String) input.readObject();
		downloadURL = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(PACKAGE_REFERENCE, packageReference, ObjectReference.class, true);
		output.setString(DELIVERY_NUMBER, deliveryNumber);
		output.setString(TARGET, target);
		output.setString(STATUS, status);
		output.setString(FILTER, filter);
		output.setString(DOWNLOAD_URL, downloadURL);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		packageReference = (ObjectReference) input.readObject(PACKAGE_REFERENCE, packageReference, ObjectReference.class, true);
		deliveryNumber = input.getString(DELIVERY_NUMBER);
		target = input.getString(TARGET);
		status = input.getString(STATUS);
		filter = input.getString(FILTER);
		downloadURL = input.getString(DOWNLOAD_URL);
	}
}
