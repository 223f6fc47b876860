package com.ptc.windchill.bac;

import com.ptc.windchill.bac.delivery.BACReceivedDelivery;
import com.ptc.windchill.classproxy.ZipChunkInfo;
import com.ptc.windchill.rd.Inbox;
import com.ptc.windchill.rd.exception.ReceivedDeliveryException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.zip.ZipException;

import javax.activation.UnsupportedDataTypeException;

import wt.content.ContentItem;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@RemoteInterface
public interface BACImportService {

	BACReceivedDelivery create(Inbox inbox, ContentItem item) throws WTException, WTPropertyVetoException;

	WTHashSet getReceivedDeliveries() throws WTException;

	BACReceivedDelivery getReceivedDelivery(String number) throws WTException;

	BACReceivedDelivery getReceivedDelivery(String number, String containerName) throws WTException;

	WTArrayList getOlderUnImportedDeliveriesFromSameSource(BACReceivedDelivery delivery) throws WTException;

	void validateReceivedDeliveryForImport(BACReceivedDelivery delivery) throws WTException, ReceivedDeliveryException;

	ZipChunkInfo getZipChunkInfo(File file) throws ZipException, UnsupportedDataTypeException, FileNotFoundException, WTException;

	void importReceivedDelivery(BACReceivedDelivery delivery, HashMap<String, Boolean> preferenceMap) throws WTException;

	void deleteReceivedDelivery(WTHashSet deliveries) throws WTException;
}
