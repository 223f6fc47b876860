package com.ptc.windchill.bac;

import com.ptc.windchill.bac.delegates.BACCollectionDelegate;
import com.ptc.windchill.bac.jaxb.DeliveryInfo;
import com.ptc.windchill.bac.jaxb.PackageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.clientAccess.ObjectExportParameters;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.services.ac.DefaultServices;
import wt.session.SessionHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.util.WTException;

public class StandardBACService extends StandardManager implements BACService, Serializable {

	private static final String CLASSNAME = StandardBACService.class.getName();
	private static final String RESOURCE = bacResource.class.getName();
	private static final Logger logger = LogR.getLogger(CLASSNAME);
	private static final String FIRST_VERSION = "A";
	private static final String EXPORTED = "EXPORTED";
	private static final String OBJECTS_ENTRY = "objects.jar";

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardBACService newStandardBACService() throws WTException {
		StandardBACService service = new StandardBACService();
		service.initialize();
		return service;
	}

	public Repository getLocalRepository() throws WTException {
		return FederatableServerHelper.getLocalRepository();
	}

	public BACPackage createPackage(String name, String description, WTContainerRef containerRef, BACSpec spec) throws WTException {
		Transaction trx = new Transaction();
		try {
			trx.start();
			BACPackage previous = findPackage(name, null);
			BACPackage bacPackage = BACPackage.newBACPackage();
			bacPackage.setName(name);
			bacPackage.setLatest(true);
			if (previous == null) {
				bacPackage.setNumber(PersistenceHelper.manager.getNextSequence(BACPackageIDSeq.class));
				bacPackage.setVersion(FIRST_VERSION);
				bacPackage.setIteration(1);
				bacPackage.setDescription(description);
				bacPackage.setCriteria(BACSpec.newBACSpec(spec == null ? null : spec.getCategory()).toString());
				bacPackage.setContainerReference(containerRef != null ? containerRef : WTContainerHelper.getExchangeRef());
			}
			else {
				bacPackage.setNumber(previous.getNumber());
				bacPackage.setVersion(previous.getVersion());
				bacPackage.setIteration(previous.getIteration() + 1);
				bacPackage.setDescription(description != null ? description : previous.getDescription());
				bacPackage.setCriteria(spec != null ? spec.toString() : previous.getCriteria());
				bacPackage.setContainerReference(containerRef != null ? containerRef : previous.getContainerReference());
				previous.setLatest(false);
				PersistenceHelper.manager.modify(previous);
			}
			bacPackage = (BACPackage) PersistenceHelper.manager.store(bacPackage);
			trx.commit();
			trx = null;
			return bacPackage;
		}
		finally {
			if (trx != null) {
				trx.rollback();
			}
		}
	}

	public BACPackage findPackage(String name, String iteration) throws WTException {
		for (BACPackage bacPackage : iterations(name)) {
			if (iteration == null ? bacPackage.isLatest() : iteration.equals(bacPackage.getVersion() + "." + bacPackage.getIteration())) {
				return bacPackage;
			}
		}
		return null;
	}

	public void addMembers(BACPackage bacPackage) throws WTException {
		Set<String> present = new LinkedHashSet<String>();
		for (BACPackageMember member : members(bacPackage)) {
			present.add(member.getMemberReference().getKey().toString());
		}
		ObjectReference packageRef = ObjectReference.newObjectReference(bacPackage);
		for (ObjectReference ref : collect(BACSpec.newBACSpec(CollectionCategory.toCollectionCategory(bacPackage.getCriteria())))) {
			if (present.add(ref.getKey().toString())) {
				PersistenceHelper.manager.store(BACPackageMember.newBACPackageMember(packageRef, ref));
			}
		}
	}

	public boolean deletePackage(String name, boolean allIterations) throws WTException {
		List<BACPackage> iterations = iterations(name);
		if (iterations.isEmpty()) {
			throw new WTException(RESOURCE, bacResource.PACKAGE_NOT_FOUND, new Object[] { name });
		}
		boolean all = allIterations || iterations.size() == 1;
		Transaction trx = new Transaction();
		try {
			trx.start();
			for (BACPackage bacPackage : all ? iterations : iterations.subList(0, 1)) {
				for (BACDelivery delivery : deliveries(bacPackage)) {
					removeDelivery(delivery);
				}
				for (BACPackageMember member : members(bacPackage)) {
					PersistenceHelper.manager.delete(member);
				}
				PersistenceHelper.manager.delete(bacPackage);
			}
			if (!all) {
				BACPackage previous = iterations.get(1);
				previous.setLatest(true);
				PersistenceHelper.manager.modify(previous);
			}
			trx.commit();
			trx = null;
		}
		finally {
			if (trx != null) {
				trx.rollback();
			}
		}
		return all;
	}

	public List<PackageInfo> getPackageInfo(String name, boolean allIterations) throws WTException {
		List<PackageInfo> infos = new ArrayList<PackageInfo>();
		for (BACPackage bacPackage : iterations(name)) {
			if (allIterations || bacPackage.isLatest()) {
				PackageInfo info = packageInfo(bacPackage);
				for (BACDelivery delivery : deliveries(bacPackage)) {
					DeliveryInfo deliveryInfo = new DeliveryInfo();
					deliveryInfo.setDeliveryNumber(delivery.getDeliveryNumber());
					deliveryInfo.setTarget(delivery.getTarget());
					deliveryInfo.setStatus(delivery.getStatus());
					deliveryInfo.setFilter(delivery.getFilter());
					deliveryInfo.setDownloadURL(delivery.getDownloadURL());
					info.getDeliveryNumberInfoMap().put(delivery.getDeliveryNumber(), deliveryInfo);
				}
				infos.add(info);
			}
		}
		return infos;
	}

	public List<PackageInfo> getAllPackages() throws WTException {
		List<BACPackage> packages = new ArrayList<BACPackage>();
		QueryResult result = PersistenceHelper.manager.find(new QuerySpec(BACPackage.class));
		while (result.hasMoreElements()) {
			BACPackage bacPackage = (BACPackage) result.nextElement();
			if (bacPackage.isLatest()) {
				packages.add(bacPackage);
			}
		}
		packages.sort(Comparator.comparing(BACPackage::getName));
		List<PackageInfo> infos = new ArrayList<PackageInfo>();
		for (BACPackage bacPackage : packages) {
			infos.add(packageInfo(bacPackage));
		}
		return infos;
	}

	public boolean previewExport(String name, String description, String target, String reportFile, BACSpec spec, boolean refresh,
			Timestamp startTime, Timestamp endTime) throws WTException {
		BACPackage bacPackage = findPackage(name, null);
		List<ObjectReference> candidates = new ArrayList<ObjectReference>();
		if (bacPackage == null || refresh || spec != null) {
			BACSpec criteria = spec != null || bacPackage == null ? BACSpec.newBACSpec(spec == null ? null : spec.getCategory())
					: BACSpec.newBACSpec(CollectionCategory.toCollectionCategory(bacPackage.getCriteria()));
			candidates.addAll(collect(criteria));
		}
		else {
			for (BACPackageMember member : members(bacPackage)) {
				candidates.add(member.getMemberReference());
			}
		}
		Timestamp lastExport = null;
		if (bacPackage != null) {
			for (BACPackage iteration : iterations(name)) {
				for (BACDelivery delivery : deliveries(iteration)) {
					Timestamp created = PersistenceHelper.getCreateStamp(delivery);
					if (target.equals(delivery.getTarget()) && (lastExport == null || created.after(lastExport))) {
						lastExport = created;
					}
				}
			}
		}
		Locale locale = SessionHelper.getLocale();
		boolean allReadable = true;
		StringBuilder html = new StringBuilder();
		html.append("<html><head><title>").append(StringEscapeUtils.escapeHtml(name)).append("</title></head><body>\n<table border=\"1\">\n");
		html.append("<tr><th>TYPE</th><th>IDENTITY</th><th>ACTION</th></tr>\n");
		for (Persistable member : inRange(candidates, startTime, endTime)) {
			String identity;
			if (AccessControlHelper.manager.hasAccess(member, AccessPermission.READ)) {
				identity = IdentityFactory.getDisplayIdentity(member).getLocalizedMessage(locale);
			}
			else {
				identity = PersistenceHelper.getObjectIdentifier(member).toString();
				allReadable = false;
			}
			String action = lastExport == null ? "CREATE" : PersistenceHelper.getModifyStamp(member).after(lastExport) ? "UPDATE" : "UNCHANGED";
			html.append("<tr><td>").append(StringEscapeUtils.escapeHtml(member.getClass().getName())).append("</td><td>")
					.append(StringEscapeUtils.escapeHtml(identity)).append("</td><td>").append(action).append("</td></tr>\n");
		}
		html.append("</table>\n</body></html>\n");
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(reportFile), "UTF-8")) {
			writer.write(html.toString());
		}
		catch (IOException e) {
			throw new WTException(e, RESOURCE, bacResource.EXPORT_FAILED, new Object[] { reportFile });
		}
		return allReadable;
	}

	public String export(String name, String description, String target, boolean refresh, String exportDir, BACSpec spec,
			Timestamp startTime, Timestamp endTime) throws WTException {
		Transaction trx = new Transaction();
		try {
			trx.start();
			BACPackage bacPackage = findPackage(name, null);
			if (bacPackage == null || refresh || spec != null) {
				bacPackage = createPackage(name, description, null, spec);
				addMembers(bacPackage);
			}
			List<ObjectReference> candidates = new ArrayList<ObjectReference>();
			for (BACPackageMember member : members(bacPackage)) {
				candidates.add(member.getMemberReference());
			}
			List<Persistable> exported = inRange(candidates, startTime, endTime);
			String number = PersistenceHelper.manager.getNextSequence(BACDeliveryIDSeq.class);
			File file = new File(exportDir, name + "_" + target + "_" + number + ".zip");
			File objects = null;
			if (!exported.isEmpty()) {
				String[] oids = new String[exported.size()];
				for (int i = 0; i < oids.length; i++) {
					oids[i] = PersistenceHelper.getObjectIdentifier(exported.get(i)).toString();
				}
				IXBExpImpStatus status = IXBHelper.service.exportObjects(bacPackage.getContainerReference(), oids, new ObjectExportParameters());
				if (!status.getOutcome()) {
					throw new WTException(RESOURCE, bacResource.EXPORT_FAILED, new Object[] { file.getPath() }, status.getMessages().toArray());
				}
				objects = ((IXBStreamer) status.getStreamer()).getFile();
			}
			writePackageFile(file, bacPackage, number, target, exported, objects);
			BACDelivery delivery = BACDelivery.newBACDelivery(ObjectReference.newObjectReference(bacPackage), number, target);
			delivery.setStatus(EXPORTED);
			delivery.setFilter(bacPackage.getCriteria() + (startTime != null ? " from " + startTime : "") + (endTime != null ? " to " + endTime : ""));
			delivery.setDownloadURL(file.toURI().toURL().toExternalForm());
			PersistenceHelper.manager.store(delivery);
			trx.commit();
			trx = null;
			return delivery.getDownloadURL();
		}
		catch (MalformedURLException e) {
			throw new WTException(e);
		}
		finally {
			if (trx != null) {
				trx.rollback();
			}
		}
	}

	public void deleteExportID(String deliveryNumber, boolean force) throws WTException {
		BACDelivery delivery = delivery(deliveryNumber);
		if (delivery == null) {
			throw new WTException(RESOURCE, bacResource.DELIVERY_NOT_FOUND, new Object[] { deliveryNumber });
		}
		BACPackage bacPackage = (BACPackage) delivery.getPackageReference().getObject();
		List<BACDelivery> later = new ArrayList<BACDelivery>();
		for (BACPackage iteration : iterations(bacPackage.getName())) {
			for (BACDelivery other : deliveries(iteration)) {
				if (other.getTarget().equals(delivery.getTarget()) && Long.parseLong(other.getDeliveryNumber()) > Long.parseLong(deliveryNumber)) {
					later.add(other);
				}
			}
		}
		if (!later.isEmpty() && !force) {
			List<String> numbers = new ArrayList<String>();
			for (BACDelivery other : later) {
				numbers.add(other.getDeliveryNumber());
			}
			throw new WTException(RESOURCE, bacResource.DEPENDENT_DELIVERIES, new Object[] { deliveryNumber, delivery.getTarget(), String.join(", ", numbers) });
		}
		Transaction trx = new Transaction();
		try {
			trx.start();
			for (BACDelivery other : later) {
				removeDelivery(other);
			}
			removeDelivery(delivery);
			trx.commit();
			trx = null;
		}
		finally {
			if (trx != null) {
				trx.rollback();
			}
		}
	}

	public void createSystemBaseline() throws WTException {
		Transaction trx = new Transaction();
		try {
			trx.start();
			BACSystemBaseline baseline = (BACSystemBaseline) PersistenceHelper.manager.store(BACSystemBaseline.newBACSystemBaseline());
			ObjectReference baselineRef = ObjectReference.newObjectReference(baseline);
			for (ObjectReference ref : collect(BACSpec.newBACSpec(CollectionCategory.ALL))) {
				PersistenceHelper.manager.store(BACPackageMember.newBACPackageMember(baselineRef, ref));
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

	private List<ObjectReference> collect(BACSpec spec) throws WTException {
		Map<String, ObjectReference> collected = new LinkedHashMap<String, ObjectReference>();
		for (CollectionCategory category : spec.getCollectedCategories()) {
			BACCollectionDelegate delegate = (BACCollectionDelegate) DefaultServices.getService(null, BACCollectionDelegate.class, category.toString());
			if (delegate == null) {
				throw new WTException(RESOURCE, bacResource.NO_COLLECTION_DELEGATE, new Object[] { category.toString() });
			}
			WTCollection objects = delegate.collect(BACSpec.newBACSpec(category));
			for (Iterator i = objects.referenceIterator(); i.hasNext();) {
				WTReference ref = (WTReference) i.next();
				ObjectIdentifier key = (ObjectIdentifier) ref.getKey();
				collected.putIfAbsent(key.toString(), ObjectReference.newObjectReference(key));
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("collected " + collected.size() + " objects for " + spec);
		}
		return new ArrayList<ObjectReference>(collected.values());
	}

	private List<Persistable> inRange(List<ObjectReference> refs, Timestamp startTime, Timestamp endTime) throws WTException {
		List<Persistable> objects = new ArrayList<Persistable>();
		for (ObjectReference ref : refs) {
			Persistable object = ref.getObject();
			Timestamp modified = PersistenceHelper.getModifyStamp(object);
			if ((startTime == null || !modified.before(startTime)) && (endTime == null || !modified.after(endTime))) {
				objects.add(object);
			}
		}
		return objects;
	}

	private void writePackageFile(File file, BACPackage bacPackage, String number, String target, List<Persistable> members, File objects)
			throws WTException {
		try (OutputStream out = new FileOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("package.xml"));
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(zip, "UTF-8");
			xml.writeStartDocument("UTF-8", "1.0");
			xml.writeStartElement("package");
			xml.writeAttribute("name", bacPackage.getName());
			xml.writeAttribute("number", bacPackage.getNumber());
			xml.writeAttribute("version", bacPackage.getVersion() + "." + bacPackage.getIteration());
			xml.writeAttribute("criteria", bacPackage.getCriteria());
			xml.writeAttribute("delivery", number);
			xml.writeAttribute("target", target);
			Repository source = getLocalRepository();
			xml.writeAttribute("source", source.getGuid());
			if (source.getLastKnownDomain() != null) {
				xml.writeAttribute("sourceDomain", source.getLastKnownDomain());
			}
			for (Persistable member : members) {
				xml.writeStartElement("member");
				xml.writeAttribute("class", member.getClass().getName());
				xml.writeAttribute("id", String.valueOf(PersistenceHelper.getObjectIdentifier(member).getId()));
				xml.writeAttribute("modified", PersistenceHelper.getModifyStamp(member).toString());
				xml.writeEndElement();
			}
			xml.writeEndElement();
			xml.writeEndDocument();
			xml.flush();
			zip.closeEntry();
			if (objects != null) {
				zip.putNextEntry(new ZipEntry(OBJECTS_ENTRY));
				Files.copy(objects.toPath(), zip);
				zip.closeEntry();
			}
		}
		catch (IOException | XMLStreamException e) {
			throw new WTException(e, RESOURCE, bacResource.EXPORT_FAILED, new Object[] { file.getPath() });
		}
	}

	private void removeDelivery(BACDelivery delivery) throws WTException {
		PersistenceHelper.manager.delete(delivery);
		try {
			File file = new File(new URL(delivery.getDownloadURL()).toURI());
			if (file.isFile() && !file.delete()) {
				logger.warn("could not delete " + file);
			}
		}
		catch (MalformedURLException | java.net.URISyntaxException | IllegalArgumentException e) {
			logger.warn("delivery " + delivery.getDeliveryNumber() + " has no file URL: " + delivery.getDownloadURL());
		}
	}

	private List<BACPackage> iterations(String name) throws WTException {
		QuerySpec qs = new QuerySpec(BACPackage.class);
		qs.appendWhere(new SearchCondition(BACPackage.class, BACPackage.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
		List<BACPackage> iterations = new ArrayList<BACPackage>();
		QueryResult result = PersistenceHelper.manager.find(qs);
		while (result.hasMoreElements()) {
			iterations.add((BACPackage) result.nextElement());
		}
		iterations.sort(Comparator.comparingInt(BACPackage::getIteration).reversed());
		return iterations;
	}

	private List<BACPackageMember> members(Persistable holder) throws WTException {
		QuerySpec qs = new QuerySpec(BACPackageMember.class);
		qs.appendWhere(new SearchCondition(BACPackageMember.class, BACPackageMember.PACKAGE_REFERENCE + ".key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(holder).getId()), new int[] { 0 });
		List<BACPackageMember> members = new ArrayList<BACPackageMember>();
		QueryResult result = PersistenceHelper.manager.find(qs);
		while (result.hasMoreElements()) {
			members.add((BACPackageMember) result.nextElement());
		}
		return members;
	}

	private List<BACDelivery> deliveries(BACPackage bacPackage) throws WTException {
		QuerySpec qs = new QuerySpec(BACDelivery.class);
		qs.appendWhere(new SearchCondition(BACDelivery.class, BACDelivery.PACKAGE_REFERENCE + ".key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(bacPackage).getId()), new int[] { 0 });
		List<BACDelivery> deliveries = new ArrayList<BACDelivery>();
		QueryResult result = PersistenceHelper.manager.find(qs);
		while (result.hasMoreElements()) {
			deliveries.add((BACDelivery) result.nextElement());
		}
		deliveries.sort(Comparator.comparingLong(d -> Long.parseLong(d.getDeliveryNumber())));
		return deliveries;
	}

	private BACDelivery delivery(String deliveryNumber) throws WTException {
		QuerySpec qs = new QuerySpec(BACDelivery.class);
		qs.appendWhere(new SearchCondition(BACDelivery.class, BACDelivery.DELIVERY_NUMBER, SearchCondition.EQUAL, deliveryNumber), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find(qs);
		return result.hasMoreElements() ? (BACDelivery) result.nextElement() : null;
	}

	private PackageInfo packageInfo(BACPackage bacPackage) {
		PackageInfo info = new PackageInfo();
		info.setPackageName(bacPackage.getName());
		info.setPackageNumber(bacPackage.getNumber());
		info.setDescription(bacPackage.getDescription());
		info.setBacSpec(bacPackage.getCriteria());
		info.setVersion(bacPackage.getVersion());
		info.setIteration(bacPackage.getIteration());
		return info;
	}
}
