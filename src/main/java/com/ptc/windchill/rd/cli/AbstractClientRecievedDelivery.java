package com.ptc.windchill.rd.cli;

import com.ptc.core.command.common.CommandException;
import com.ptc.windchill.classproxy.ZipChunkInfo;
import com.ptc.windchill.rd.Inbox;
import com.ptc.windchill.rd.ReceivedDelivery;
import com.ptc.windchill.rd.ReceivedDeliveryImportState;
import com.ptc.windchill.rd.exception.ReceivedDeliveryException;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipException;

import javax.activation.UnsupportedDataTypeException;

import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.ExternalStoredData;
import wt.facade.cli.MethodServerAccess;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.method.RemoteAccess;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public abstract class AbstractClientRecievedDelivery<T extends ReceivedDelivery> implements RemoteAccess, Serializable {

	private static final long serialVersionUID = 1L;
	private static final String RESOURCE = ReceivedDeliveryCLIRB.class.getName();

	protected MethodServerAccess server;

	protected abstract T getDelivery(String number, String containerName) throws WTException;

	protected abstract WTArrayList getOlderUnImportedDeliveriesFromSameSource(T delivery) throws WTException;

	protected abstract void _validateReceivedDeliveryForImport(T delivery) throws WTException, ReceivedDeliveryException;

	protected abstract T createDelivery(Inbox inbox, ContentItem item) throws WTException;

	protected abstract Inbox getInbox(ObjectReference containerRef) throws WTPropertyVetoException, WTException;

	protected abstract void waitForCompletion(T delivery, boolean isImportWithAttachments) throws InterruptedException, ObjectNoLongerExistsException,
			WTException;

	public abstract ZipChunkInfo getChunkInfo(File aFile) throws ZipException, UnsupportedDataTypeException, FileNotFoundException, WTException;

	public abstract T createSingleReceivedDelivery(ObjectReference container, ContentItem delivery) throws WTException;

	public abstract T createSingleReceivedDelivery_server(ObjectReference container, ContentItem delivery) throws WTException;

	public Vector<ContentItem> createContentSet(ObjectReference containerRef, String[] packagePaths) throws WTException {
		try {
			return (Vector<ContentItem>) server.invoke("createContentSet_server", getClass().getName(), this,
					new Class[] { ObjectReference.class, String[].class }, new Object[] { containerRef, packagePaths });
		}
		catch (InvocationTargetException e) {
			throw e.getCause() instanceof WTException ? (WTException) e.getCause() : new WTException(e.getCause());
		}
		catch (RemoteException e) {
			throw new WTException(e);
		}
	}

	public Vector<ContentItem> createContentSet_server(ObjectReference containerRef, String[] packagePaths) throws WTException {
		Vector<ContentItem> items = new Vector<ContentItem>();
		try {
			Inbox inbox = getInbox(containerRef);
			for (String path : packagePaths) {
				ExternalStoredData item = ExternalStoredData.newExternalStoredData();
				item.setExternalLocation(new File(path).getAbsolutePath());
				item.setDisplayName(new File(path).getName());
				item.setRole(ContentRoleType.SECONDARY);
				items.add(ContentServerHelper.service.updateContent(inbox, item, null));
			}
		}
		catch (PropertyVetoException e) {
			throw new WTException(e);
		}
		return items;
	}

	public String validateReceivedDeliveryState(ObjectReference deliveryRef) {
		try {
			return (String) server.invoke("validateReceivedDeliveryState_server", getClass().getName(), this, new Class[] { ObjectReference.class },
					new Object[] { deliveryRef });
		}
		catch (InvocationTargetException e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			return cause instanceof WTException ? ((WTException) cause).getLocalizedMessage(false) : cause.toString();
		}
		catch (RemoteException e) {
			return e.getLocalizedMessage();
		}
	}

	public String validateReceivedDeliveryState_server(ObjectReference deliveryRef) throws WTException {
		T delivery = (T) PersistenceHelper.manager.refresh(deliveryRef.getObject());
		try {
			_validateReceivedDeliveryForImport(delivery);
		}
		catch (ReceivedDeliveryException e) {
			return e.getLocalizedMessage(false);
		}
		return "";
	}

	public void validateReceivedDeliveryForImport(ObjectReference deliveryRef, List<T> batch) throws CommandException {
		T delivery = (T) deliveryRef.getObject();
		List<String> numbers = new ArrayList<String>();
		try {
			for (Iterator i = getOlderUnImportedDeliveriesFromSameSource(delivery).persistableIterator(); i.hasNext();) {
				String number = ((ReceivedDelivery) i.next()).getNumber();
				boolean inBatch = false;
				for (T other : batch) {
					inBatch |= number.equals(other.getNumber());
				}
				if (!inBatch) {
					numbers.add(number);
				}
			}
		}
		catch (WTException e) {
			throw new CommandException(e);
		}
		if (!numbers.isEmpty()) {
			throw new CommandException(WTMessage.getLocalizedMessage(RESOURCE, ReceivedDeliveryCLIRB.OLDER_DELIVERIES_NOT_IMPORTED,
					new Object[] { delivery.getNumber(), String.join(", ", numbers) }));
		}
	}

	public T getRDIfAlreadyExistsAndNotImported_server(ContentItem item) throws WTException {
		try {
			ZipChunkInfo info = getChunkInfo(new File(((ExternalStoredData) item).getExternalLocation()));
			T delivery = getDelivery(info.getDeliveryNumber(), null);
			return delivery != null && delivery.getImportStatus() != ReceivedDeliveryImportState.SUCCEEDED ? delivery : null;
		}
		catch (ZipException | UnsupportedDataTypeException | FileNotFoundException e) {
			throw new WTException(e);
		}
	}
}
