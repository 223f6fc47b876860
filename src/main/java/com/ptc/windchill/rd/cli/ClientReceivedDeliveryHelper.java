package com.ptc.windchill.rd.cli;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipFile;

import wt.content.ContentItem;
import wt.content.ExternalStoredData;
import wt.fc.ObjectReference;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public final class ClientReceivedDeliveryHelper {

	private static final String RESOURCE = ReceivedDeliveryCLIRB.class.getName();

	private ClientReceivedDeliveryHelper() {
	}

	public static void validateZIPFiles(String packagePath, String[] packagePaths) throws WTException {
		if (packagePaths == null || packagePaths.length == 0) {
			throw new WTException(RESOURCE, ReceivedDeliveryCLIRB.NO_DELIVERY_FILE, new Object[] { packagePath });
		}
		for (String path : packagePaths) {
			try (ZipFile zip = new ZipFile(new File(path))) {
				zip.size();
			}
			catch (IOException e) {
				throw new WTException(e, RESOURCE, ReceivedDeliveryCLIRB.INVALID_ZIP_FILE, new Object[] { path });
			}
		}
	}

	public static ObjectReference getContainerRefByPath(String containerPath) throws WTException {
		String[] segment = containerPath.replaceFirst("^/", "").split("=", 2);
		WTContainerRef containerRef = segment.length == 2 && segment[0].equals(ExchangeContainer.class.getName()) && segment[1].indexOf('/') < 0
				? WTContainerHelper.service.getExchangeRef() : WTContainerHelper.service.getByPath(containerPath);
		if (containerRef == null) {
			throw new WTException(RESOURCE, ReceivedDeliveryCLIRB.CONTAINER_NOT_FOUND, new Object[] { containerPath });
		}
		return containerRef;
	}

	public static Vector<ContentItem> extractRecentJarContents(Vector<ContentItem> contentItems, String[] packagePaths) {
		Vector<ContentItem> recent = new Vector<ContentItem>();
		for (String path : packagePaths) {
			String location = new File(path).getAbsolutePath();
			ContentItem latest = null;
			for (ContentItem item : contentItems) {
				if (item instanceof ExternalStoredData && location.equals(((ExternalStoredData) item).getExternalLocation())) {
					latest = item;
				}
			}
			if (latest != null) {
				recent.add(latest);
			}
		}
		return recent;
	}
}
