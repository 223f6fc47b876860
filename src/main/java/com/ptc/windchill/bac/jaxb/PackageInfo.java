package com.ptc.windchill.bac.jaxb;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PackageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String packageName;
	private String packageNumber;
	private String description;
	private String bacSpec;
	private String version;
	private int iteration;
	private Map<String, DeliveryInfo> deliveryNumberInfoMap = new LinkedHashMap<String, DeliveryInfo>();

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageNumber() {
		return packageNumber;
	}

	public void setPackageNumber(String packageNumber) {
		this.packageNumber = packageNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBacSpec() {
		return bacSpec;
	}

	public void setBacSpec(String bacSpec) {
		this.bacSpec = bacSpec;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getIteration() {
		return iteration;
	}

	public void setIteration(int iteration) {
		this.iteration = iteration;
	}

	public Map<String, DeliveryInfo> getDeliveryNumberInfoMap() {
		return deliveryNumberInfoMap;
	}
}
