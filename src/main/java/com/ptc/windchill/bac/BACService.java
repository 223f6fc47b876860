package com.ptc.windchill.bac;

import com.ptc.windchill.bac.jaxb.PackageInfo;

import java.sql.Timestamp;
import java.util.List;

import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.ufid.Repository;
import wt.util.WTException;

@RemoteInterface
public interface BACService {

	Repository getLocalRepository() throws WTException;

	BACPackage createPackage(String name, String description, WTContainerRef containerRef, BACSpec spec) throws WTException;

	BACPackage findPackage(String name, String iteration) throws WTException;

	void addMembers(BACPackage bacPackage) throws WTException;

	boolean deletePackage(String name, boolean allIterations) throws WTException;

	List<PackageInfo> getPackageInfo(String name, boolean allIterations) throws WTException;

	List<PackageInfo> getAllPackages() throws WTException;

	boolean previewExport(String name, String description, String target, String reportFile, BACSpec spec, boolean refresh,
			Timestamp startTime, Timestamp endTime) throws WTException;

	String export(String name, String description, String target, boolean refresh, String exportDir, BACSpec spec,
			Timestamp startTime, Timestamp endTime) throws WTException;

	void deleteExportID(String deliveryNumber, boolean force) throws WTException;

	void createSystemBaseline() throws WTException;
}
