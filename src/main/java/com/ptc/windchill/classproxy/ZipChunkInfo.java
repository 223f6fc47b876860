package com.ptc.windchill.classproxy;

import java.io.Serializable;
import java.sql.Timestamp;

public class ZipChunkInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String packageName;
	private String packageNumber;
	private String packageRevision;
	private String deliveryNumber;
	private String sourceRepository;
	private String sourceDomain;
	private int numberOfChunks;
	private Timestamp zipCreationTime;

	public ZipChunkInfo(String packageName, String packageNumber, String packageRevision, String deliveryNumber, String sourceRepository,
			String sourceDomain, int numberOfChunks, Timestamp zipCreationTime) {
		this.packageName = packageName;
		this.packageNumber = packageNumber;
		this.packageRevision = packageRevision;
		this.deliveryNumber = deliveryNumber;
		this.sourceRepository = sourceRepository;
		this.sourceDomain = sourceDomain;
		this.numberOfChunks = numberOfChunks;
		this.zipCreationTime = zipCreationTime;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getPackageNumber() {
		return packageNumber;
	}

	public String getPackageRevision() {
		return packageRevision;
	}

	public String getDeliveryNumber() {
		return deliveryNumber;
	}

	public String getSourceRepository() {
		return sourceRepository;
	}

	public String getSourceDomain() {
		return sourceDomain;
	}

	public int getNumberOfChunks() {
		return numberOfChunks;
	}

	public Timestamp getZipCreationTime() {
		return zipCreationTime;
	}
}
