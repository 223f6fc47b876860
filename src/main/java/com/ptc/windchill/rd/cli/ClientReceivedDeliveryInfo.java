package com.ptc.windchill.rd.cli;

import java.io.Serializable;

public class ClientReceivedDeliveryInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String packageUfid;
	private String number;
	private String deliveryUfid;
	private String containerName;
	private String rdRef;
	private String packageName;
	private int numberOfChunks;
	private String packageRevision;
	private String sourceRepository;
	private String lastKnownDomain;
	private String deliveryNumber;
	private String status;
	private String applicationContext;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setPackageUfid(String packageUfid) {
		this.packageUfid = packageUfid;
	}

	public void setDeliveryUfid(String deliveryUfid) {
		this.deliveryUfid = deliveryUfid;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public void setRdRef(String rdRef) {
		this.rdRef = rdRef;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setNumberOfChunks(int numberOfChunks) {
		this.numberOfChunks = numberOfChunks;
	}

	public void setPackageRevision(String packageRevision) {
		this.packageRevision = packageRevision;
	}

	public void setSourceRepository(String sourceRepository) {
		this.sourceRepository = sourceRepository;
	}

	public void setLastKnownDomain(String lastKnownDomain) {
		this.lastKnownDomain = lastKnownDomain;
	}

	public void setDeliveryNumber(String deliveryNumber) {
		this.deliveryNumber = deliveryNumber;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setApplicationContext(String applicationContext) {
		this.applicationContext = applicationContext;
	}
}
