package com.ptc.windchill.bac;

import com.ptc.core.task.TaskEvent;
import com.ptc.core.task.TaskStatus;
import com.ptc.windchill.bac.delivery.BACReceivedDelivery;
import com.ptc.windchill.classproxy.ZipChunkInfo;
import com.ptc.windchill.rd.Inbox;
import com.ptc.windchill.rd.ReceivedDeliveryImportState;
import com.ptc.windchill.rd.exception.ReceivedDeliveryException;

import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.activation.UnsupportedDataTypeException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.ExternalStoredData;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainer;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.publicforapps.IxbHelper;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class StandardBACImportService extends StandardManager implements BACImportService, Serializable {

	private static final String CLASSNAME = StandardBACImportService.class.getName();
	private static final String RESOURCE = bacResource.class.getName();
	private static final Logger logger = LogR.getLogger(CLASSNAME);
	private static final String PACKAGE_ENTRY = "package.xml";
	private static final String OBJECTS_ENTRY = "objects.jar";
	private static final String DELIVERY_PACKAGE = "rdDeliveryPackage";
	private static final String IMPORT_LOG = "rdImportLogFile";
	private static final String APPLICATION_CONTEXT = "BAC";

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardBACImportService newStandardBACImportService() throws WTException {
		StandardBACImportService service = new StandardBACImportService();
		service.initialize();
		return service;
	}

	public BACReceivedDelivery create(Inbox inbox, ContentItem item) throws WTException, WTPropertyVetoException {
		File file = new File(((ExternalStoredData) item).getExternalLocation());
		ZipChunkInfo info;
		try {
			info = getZipChunkInfo(file);
		}
		catch (IOException e) {
			throw new WTException(e);
		}
		Transaction trx = new Transaction();
		try {
			trx.start();
			BACReceivedDelivery existing = getReceivedDelivery(info.getDeliveryNumber());
			if (existing != null) {
				if (existing.getImportStatus() == ReceivedDeliveryImportState.SUCCEEDED) {
					throw new ReceivedDeliveryException(RESOURCE, bacResource.RD_ALREADY_IMPORTED, new Object[] { existing.getNumber() });
				}
				PersistenceHelper.manager.delete(existing);
			}
			BACReceivedDelivery delivery = BACReceivedDelivery.newBACReceivedDelivery(info.getDeliveryNumber(), inbox.getContainerReference());
			delivery.setPackageName(info.getPackageName());
			delivery.setPackageUfid(info.getPackageNumber());
			delivery.setPackageRevision(info.getPackageRevision());
			delivery.setDeliveryNumber(info.getDeliveryNumber());
			delivery.setDeliveryUFID(info.getSourceRepository() + ":" + info.getDeliveryNumber());
			delivery.setSourceRepository(info.getSourceRepository());
			delivery.setRepoLastKnownDomain(info.getSourceDomain());
			delivery.setNumberOfChunks(info.getNumberOfChunks());
			delivery.setZipCreationTime(info.getZipCreationTime());
			delivery.setContainerName(((WTContainer) inbox.getContainerReference().getObject()).getName());
			delivery.setApplicationContext(APPLICATION_CONTEXT);
			delivery = (BACReceivedDelivery) PersistenceHelper.manager.store(delivery);
			ApplicationData data = ApplicationData.newApplicationData(delivery);
			data.setRole(ContentRoleType.SECONDARY);
			data.setDescription(DELIVERY_PACKAGE);
			data.setFileName(file.getName());
			ContentServerHelper.service.updateContent(delivery, data, file.getPath());
			delivery.setImportStatus(ReceivedDeliveryImportState.READY);
			delivery = (BACReceivedDelivery) PersistenceHelper.manager.modify(delivery);
			trx.commit();
			trx = null;
			return delivery;
		}
		catch (PropertyVetoException | IOException e) {
			throw new WTException(e);
		}
		finally {
			if (trx != null) {
				trx.rollback();
			}
		}
	}

	public WTHashSet getReceivedDeliveries() throws WTException {
		WTHashSet deliveries = new WTHashSet();
		deliveries.addAll(PersistenceHelper.manager.find(new QuerySpec(BACReceivedDelivery.class)));
		return deliveries;
	}

	public BACReceivedDelivery getReceivedDelivery(String number) throws WTException {
		return getReceivedDelivery(number, null);
	}

	public BACReceivedDelivery getReceivedDelivery(String number, String containerName) throws WTException {
		QuerySpec qs = new QuerySpec(BACReceivedDelivery.class);
		qs.appendWhere(new SearchCondition(BACReceivedDelivery.class, BACReceivedDelivery.NUMBER, SearchCondition.EQUAL, number), new int[] { 0 });
		if (containerName != null) {
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(BACReceivedDelivery.class, BACReceivedDelivery.CONTAINER_NAME, SearchCondition.EQUAL, containerName),
					new int[] { 0 });
		}
		QueryResult result = PersistenceHelper.manager.find(qs);
		return result.hasMoreElements() ? (BACReceivedDelivery) result.nextElement() : null;
	}

	public WTArrayList getOlderUnImportedDeliveriesFromSameSource(BACReceivedDelivery delivery) throws WTException {
		QuerySpec qs = new QuerySpec(BACReceivedDelivery.class);
		qs.appendWhere(new SearchCondition(BACReceivedDelivery.class, BACReceivedDelivery.PACKAGE_UFID, SearchCondition.EQUAL, delivery.getPackageUfid()),
				new int[] { 0 });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(BACReceivedDelivery.class, BACReceivedDelivery.SOURCE_REPOSITORY, SearchCondition.EQUAL,
				delivery.getSourceRepository()), new int[] { 0 });
		WTArrayList older = new WTArrayList();
		QueryResult result = PersistenceHelper.manager.find(qs);
		while (result.hasMoreElements()) {
			BACReceivedDelivery other = (BACReceivedDelivery) result.nextElement();
			if (other.getImportStatus() != ReceivedDeliveryImportState.SUCCEEDED && other.getZipCreationTime().before(delivery.getZipCreationTime())) {
				older.add(other);
			}
		}
		return older;
	}

	public void validateReceivedDeliveryForImport(BACReceivedDelivery delivery) throws WTException, ReceivedDeliveryException {
		ReceivedDeliveryImportState state = delivery.getImportStatus();
		if (state == ReceivedDeliveryImportState.SUCCEEDED) {
			throw new ReceivedDeliveryException(RESOURCE, bacResource.RD_ALREADY_IMPORTED, new Object[] { delivery.getNumber() });
		}
		if (state != ReceivedDeliveryImportState.READY && state != ReceivedDeliveryImportState.FAILED) {
			throw new ReceivedDeliveryException(RESOURCE, bacResource.RD_NOT_READY, new Object[] { delivery.getNumber(), state });
		}
	}

	public ZipChunkInfo getZipChunkInfo(File file) throws ZipException, UnsupportedDataTypeException, FileNotFoundException, WTException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.getEntry(PACKAGE_ENTRY);
			if (entry == null) {
				throw new UnsupportedDataTypeException(WTMessage.getLocalizedMessage(RESOURCE, bacResource.NOT_A_PACKAGE, new Object[] { file.getPath() }));
			}
			try (InputStream in = zip.getInputStream(entry)) {
				XMLInputFactory factory = XMLInputFactory.newInstance();
				factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
				factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				XMLStreamReader xml = factory.createXMLStreamReader(in);
				xml.nextTag();
				Timestamp created = new Timestamp(entry.getTime() != -1 ? entry.getTime() : file.lastModified());
				return new ZipChunkInfo(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "number"), xml.getAttributeValue(null, "version"),
						xml.getAttributeValue(null, "delivery"), xml.getAttributeValue(null, "source"), xml.getAttributeValue(null, "sourceDomain"), 1, created);
			}
		}
		catch (ZipException e) {
			throw e;
		}
		catch (IOException | XMLStreamException e) {
			throw new WTException(e, RESOURCE, bacResource.NOT_A_PACKAGE, new Object[] { file.getPath() });
		}
	}

	public void importReceivedDelivery(BACReceivedDelivery delivery, HashMap<String, Boolean> preferenceMap) throws WTException {
		delivery = (BACReceivedDelivery) PersistenceHelper.manager.refresh(delivery);
		StringBuilder log = new StringBuilder("Received delivery,Package,Status,Message\n");
		boolean succeeded;
		File work = null;
		try {
			work = Files.createTempDirectory("rd" + delivery.getNumber()).toFile();
			File objects = extractObjects(secondary(delivery, DELIVERY_PACKAGE), work);
			ApplicationData mapping = Boolean.TRUE.equals(preferenceMap.get("mappingXSLFilePresent")) ? secondary(delivery, BACImportHelper.MAPPING_FILE) : null;
			if (objects != null && mapping != null) {
				objects = transform(objects, mapping, new File(work, "mapped.jar"));
			}
			if (objects == null) {
				succeeded = true;
				log.append(row(delivery, "SUCCEEDED", "0 objects"));
			}
			else {
				IXBExpImpStatus status = IXBHelper.service.doImport(delivery.getContainerReference(), null, new IXBStreamer(objects, "stream_to_server"),
						Boolean.TRUE.equals(preferenceMap.get("useDefaultResolution")), null, false, false, null, null, null, SessionHelper.getLocale());
				succeeded = status.getOutcome();
				for (Object message : status.getMessages()) {
					log.append(row(delivery, succeeded ? "SUCCEEDED" : "FAILED", String.valueOf(message)));
				}
				log.append(row(delivery, succeeded ? "SUCCEEDED" : "FAILED", status.getObjectCount() + " objects"));
			}
		}
		catch (WTException | IOException | TransformerException e) {
			logger.error("import of received delivery " + delivery.getNumber() + " failed", e);
			succeeded = false;
			log.append(row(delivery, "FAILED", e.getLocalizedMessage()));
		}
		finally {
			if (work != null) {
				for (File file : work.listFiles()) {
					file.delete();
				}
				work.delete();
			}
		}
		Transaction trx = new Transaction();
		try {
			trx.start();
			ApplicationData previous = secondary(delivery, IMPORT_LOG);
			if (previous != null) {
				ContentServerHelper.service.deleteContent(delivery, previous);
			}
			ApplicationData data = ApplicationData.newApplicationData(delivery);
			data.setRole(ContentRoleType.SECONDARY);
			data.setDescription(IMPORT_LOG);
			data.setFileName(delivery.getPackageName() + "_" + delivery.getNumber() + ".csv");
			ContentServerHelper.service.updateContent(delivery, data, new ByteArrayInputStream(log.toString().getBytes(StandardCharsets.UTF_8)));
			delivery = (BACReceivedDelivery) PersistenceHelper.manager.refresh(delivery);
			delivery.setImportStatus(succeeded ? ReceivedDeliveryImportState.SUCCEEDED : ReceivedDeliveryImportState.FAILED);
			PersistenceHelper.manager.modify(delivery);
			String taskName = taskName(delivery);
			deleteTasks(taskName);
			PersistenceHelper.manager.store(TaskEvent.newTaskEvent(taskName, succeeded ? TaskStatus.DONE : TaskStatus.DONE_WITH_ERRORS));
			trx.commit();
			trx = null;
		}
		catch (PropertyVetoException | IOException e) {
			throw new WTException(e);
		}
		finally {
			if (trx != null) {
				trx.rollback();
			}
		}
	}

	public void deleteReceivedDelivery(WTHashSet deliveries) throws WTException {
		Transaction trx = new Transaction();
		try {
			trx.start();
			for (Iterator i = deliveries.persistableIterator(); i.hasNext();) {
				BACReceivedDelivery delivery = (BACReceivedDelivery) i.next();
				deleteTasks(taskName(delivery));
				PersistenceHelper.manager.delete(delivery);
			}
			trx.commit();
			trx = null;
		}
		finally {
			if (trx != null) {
				trx.rollback();
			}
		}
	}

	private static String taskName(BACReceivedDelivery delivery) {
		return "RDImportTask-" + delivery.getPackageName() + "_" + delivery.getNumber();
	}

	private static void deleteTasks(String taskName) throws WTException {
		QuerySpec qs = new QuerySpec(TaskEvent.class);
		qs.appendWhere(new SearchCondition(TaskEvent.class, TaskEvent.NAME, SearchCondition.EQUAL, taskName), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find(qs);
		while (result.hasMoreElements()) {
			PersistenceHelper.manager.delete((TaskEvent) result.nextElement());
		}
	}

	private static String row(BACReceivedDelivery delivery, String status, String message) {
		return delivery.getNumber() + "," + delivery.getPackageName() + "," + status + ",\"" + message.replace("\"", "\"\"") + "\"\n";
	}

	private static ApplicationData secondary(BACReceivedDelivery delivery, String description) throws WTException {
		ApplicationData latest = null;
		QueryResult contents = ContentHelper.service.getContentsByRole(delivery, ContentRoleType.SECONDARY);
		while (contents.hasMoreElements()) {
			Object content = contents.nextElement();
			if (content instanceof ApplicationData && description.equals(((ApplicationData) content).getDescription())
					&& (latest == null || PersistenceHelper.getObjectIdentifier((ApplicationData) content).getId() > PersistenceHelper.getObjectIdentifier(latest).getId())) {
				latest = (ApplicationData) content;
			}
		}
		return latest;
	}

	private static File extractObjects(ApplicationData packageData, File work) throws WTException, IOException {
		try (ZipInputStream zip = new ZipInputStream(ContentServerHelper.service.findContentStream(packageData))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (OBJECTS_ENTRY.equals(entry.getName())) {
					File objects = new File(work, OBJECTS_ENTRY);
					Files.copy(zip, objects.toPath(), StandardCopyOption.REPLACE_EXISTING);
					return objects;
				}
			}
		}
		return null;
	}

	private static File transform(File objects, ApplicationData mapping, File mapped) throws WTException, IOException, TransformerException {
		Transformer transformer;
		try (InputStream xsl = ContentServerHelper.service.findContentStream(mapping)) {
			transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
		}
		try (ZipFile in = new ZipFile(objects); OutputStream file = new FileOutputStream(mapped); ZipOutputStream out = new ZipOutputStream(file)) {
			for (Enumeration<? extends ZipEntry> entries = in.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				out.putNextEntry(new ZipEntry(entry.getName()));
				try (InputStream data = in.getInputStream(entry)) {
					if (entry.getName().endsWith(".xml")) {
						Document dom = IxbHelper.newIxbDocument(data, false).getDom();
						if (dom.getDoctype() != null) {
							transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dom.getDoctype().getSystemId());
						}
						else {
							transformer.setOutputProperties(null);
						}
						transformer.transform(new DOMSource(dom), new StreamResult(out));
					}
					else {
						data.transferTo(out);
					}
				}
				out.closeEntry();
			}
		}
		return mapped;
	}
}
