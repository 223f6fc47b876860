package wt.wvs;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.build.EPMBuildHistory;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ObjectReference;
import wt.fc.ReferenceFactory;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.preference.PreferenceHelper;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.part.WTPart;
import wt.part.WTPartHelper;
import wt.part.WTPartMaster;
import wt.representation.Representable;
import wt.representation.Representation;
import wt.representation.RepresentationContributor;
import wt.representation.RepresentationHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.config.ConfigHelper;
import wt.vc.config.LatestConfigSpec;
import wt.vc.config.PersistableConfigSpec;
import wt.viewmarkup.AssemblyFeatureBitmask;
import wt.viewmarkup.DerivedImage;
import wt.viewmarkup.MarkUpType;
import wt.viewmarkup.ViewMarkUpHelper;
import wt.viewmarkup.WTMarkUp;

public class VisualizationHelper implements VisualizationHelperIfc {

	static final String PREFERENCE_CLIENT = "WINDCHILL";
	static final String SHARE_REPSNMARKUPS = "SHARE_REPSNMARKUPS";
	static final String BATCH_CLASH_CLASH_LIFECYCLE_TEMPLATE = "BATCH_CLASH_CLASH_LIFECYCLE_TEMPLATE";
	static final String BATCH_CLASH_CLASH_REPORT_LIFECYCLE_TEMPLATE = "BATCH_CLASH_CLASH_REPORT_LIFECYCLE_TEMPLATE";

	public boolean getShareRepsAndMarkupsPref(WTContainerRef containerRef) throws WTException {
		return Boolean.TRUE.equals(PreferenceHelper.service.getValue(containerRef, SHARE_REPSNMARKUPS, PREFERENCE_CLIENT, null));
	}

	public boolean getShareRepsAndMarkupsPref(WTContainer container) throws WTException {
		return Boolean.TRUE.equals(PreferenceHelper.service.getValue(SHARE_REPSNMARKUPS, PREFERENCE_CLIENT, container, null));
	}

	public String getLifeCycleTemplateNamePref(MarkUpType markUpType, WTContainerRef containerRef) throws WTException {
		String preference;
		if (MarkUpType.CLASH.equals(markUpType))
			preference = BATCH_CLASH_CLASH_LIFECYCLE_TEMPLATE;
		else if (MarkUpType.CLASH_REPORT.equals(markUpType))
			preference = BATCH_CLASH_CLASH_REPORT_LIFECYCLE_TEMPLATE;
		else
			return null;
		Object name = PreferenceHelper.service.getValue(containerRef, preference, PREFERENCE_CLIENT, null);
		return name == null ? null : name.toString();
	}

	public WTValuedMap findEPMDocument(WTCollection parts) throws WTException {
		WTValuedMap partToDocument = new WTValuedHashMap();
		if (parts.isEmpty()) {
			return partToDocument;
		}
		QuerySpec spec = new QuerySpec(EPMBuildHistory.class);
		spec.appendWhere(new SearchCondition(new ClassAttribute(EPMBuildHistory.class, "roleBObjectRef.key.id"), SearchCondition.IN,
				new ArrayExpression(parts.toIdArray())), new int[] { 0 });
		for (QueryResult links = PersistenceHelper.manager.find(spec); links.hasMoreElements();) {
			EPMBuildHistory link = (EPMBuildHistory) links.nextElement();
			if (!partToDocument.containsKey(link.getRoleBObjectRef()) && link.getBuiltBy() instanceof EPMDocument) {
				partToDocument.put(link.getRoleBObjectRef(), link.getBuiltBy());
			}
		}
		return partToDocument;
	}

	public WTCollection findNonActiveDerivedFromRepresentations(WTSet representations) throws WTException {
		WTCollection nonActive = new WTHashSet();
		WTCollection representables = new WTHashSet();
		for (Iterator it = representations.persistableIterator(); it.hasNext();) {
			Object each = it.next();
			if (each instanceof DerivedImage && ((DerivedImage) each).getDerivedFromReference() != null
					&& ((DerivedImage) each).getRepresentableReference() != null) {
				representables.add(((DerivedImage) each).getRepresentableReference());
			}
		}
		Set<String> builds = new HashSet<String>();
		if (!representables.isEmpty()) {
			QuerySpec spec = new QuerySpec(EPMBuildHistory.class);
			spec.appendWhere(new SearchCondition(new ClassAttribute(EPMBuildHistory.class, "roleBObjectRef.key.id"), SearchCondition.IN,
					new ArrayExpression(representables.toIdArray())), new int[] { 0 });
			for (QueryResult links = PersistenceHelper.manager.find(spec); links.hasMoreElements();) {
				EPMBuildHistory link = (EPMBuildHistory) links.nextElement();
				builds.add(link.getRoleAObjectRef().getKey() + ">" + link.getRoleBObjectRef().getKey());
			}
		}
		for (Iterator it = representations.persistableIterator(); it.hasNext();) {
			Object each = it.next();
			if (!(each instanceof DerivedImage)) {
				continue;
			}
			ObjectReference from = ((DerivedImage) each).getDerivedFromReference();
			ObjectReference target = ((DerivedImage) each).getRepresentableReference();
			if (from != null && target != null && !from.getKey().equals(target.getKey())
					&& !builds.contains(from.getKey() + ">" + target.getKey())) {
				nonActive.add((Persistable) each);
			}
		}
		return nonActive;
	}

	public Representation getRepresentation(Persistable object) throws WTException {
		if (!PersistenceHelper.isPersistent(object)) {
			return null;
		}
		QueryResult defaults = PersistenceHelper.manager.find(defaultImagesOf(object));
		return defaults.hasMoreElements() ? (Representation) defaults.nextElement() : null;
	}

	public WTValuedMap getRepresentation(WTCollection objects) throws WTException {
		WTValuedMap representations = new WTValuedHashMap();
		for (Iterator i = objects.persistableIterator(); i.hasNext();) {
			Persistable object = (Persistable) i.next();
			Representation representation = getRepresentation(object);
			if (representation != null) {
				representations.put(object, representation);
			}
		}
		return representations;
	}

	public void copyDerivedImage(DerivedImage derivedImage, Representable target, boolean copyContent, boolean copyThumbnails,
			boolean outOfDate, String name, boolean makeDefault) throws WTException {
		try {
			if (makeDefault) {
				for (QueryResult defaults = PersistenceHelper.manager.find(defaultImagesOf(target)); defaults.hasMoreElements();) {
					DerivedImage previous = (DerivedImage) defaults.nextElement();
					previous.setDefaultRepresentation(false);
					PersistenceHelper.manager.save(previous);
				}
			}
			DerivedImage copy = DerivedImage.newDerivedImage(name != null ? name : derivedImage.getName());
			copy.setDescription(derivedImage.getDescription());
			copy.setDerivationType(derivedImage.getDerivationType());
			copy.setRepresentationType(derivedImage.getRepresentationType());
			copy.setDerivedFromReference(derivedImage.getDerivedFromReference());
			copy.setHasBoundingBox(derivedImage.isHasBoundingBox());
			if (derivedImage.isHasBoundingBox()) {
				copy.setBoundingBox(derivedImage.getBoundingBox());
			}
			copy.setRepresentable(target);
			copy.setOutOfDate(outOfDate);
			copy.setDefaultRepresentation(makeDefault);
			copy = (DerivedImage) PersistenceHelper.manager.store(copy);
			if (copyContent) {
				ContentHelper.service.copyContent(derivedImage, copy);
			} else if (copyThumbnails) {
				for (Iterator items = ContentHelper.getContentListAll(ContentHelper.service.getContents(derivedImage)).iterator(); items.hasNext();) {
					ContentItem item = (ContentItem) items.next();
					if (ContentRoleType.THUMBNAIL.equals(item.getRole()) || ContentRoleType.THUMBNAIL_SMALL.equals(item.getRole())
							|| ContentRoleType.THUMBNAIL3D.equals(item.getRole())) {
						ContentHelper.service.copyContentItem(copy, item);
					}
				}
			}
		} catch (PropertyVetoException e) {
			throw new WTException(e);
		}
	}

	public Representable findRepresentable(EPMDocument document) throws WTException {
		for (QueryResult links = PersistenceHelper.manager.navigate(document, "built", EPMBuildHistory.class, false); links.hasMoreElements();) {
			Object built = ((EPMBuildHistory) links.nextElement()).getBuilt();
			if (built instanceof Representable)
				return (Representable) built;
		}
		return null;
	}

	public WVSLoggerHelper.ListContentAssociation[] getEPMDocumentAssociations(EPMDocument document) throws WTException {
		List<WVSLoggerHelper.ListContentAssociation> associations = new ArrayList<WVSLoggerHelper.ListContentAssociation>();
		for (QueryResult links = PersistenceHelper.manager.navigate(document, "built", EPMBuildHistory.class, false); links.hasMoreElements();) {
			EPMBuildHistory link = (EPMBuildHistory) links.nextElement();
			associations.add(new WVSLoggerHelper.ListContentAssociation(link.getRoleBObjectRef(), link.isBuildStructureRole(), link.getBuildRuleID(),
					link.getBuilt() == null ? 1 : 0, link.getClass().getName(), link.getPersistInfo().getCreateStamp()));
		}
		return associations.toArray(new WVSLoggerHelper.ListContentAssociation[associations.size()]);
	}

	public WTSet getAssemblyFeatureImpactList(DerivedImage image, boolean masters, boolean recursive) throws WTException {
		WTSet impacted = new WTHashSet();
		AssemblyFeatureBitmask features = image.getAssemblyFeatureBitmask();
		if (features == null || features.isAssemblyFeatureUnknown() || !features.hasAnyAssemblyFeatures() || !(image.getRepresentable() instanceof WTPart))
			return impacted;
		addUsed((WTPart) image.getRepresentable(), masters, recursive, impacted, new HashSet<Object>());
		return impacted;
	}

	private static void addUsed(WTPart part, boolean masters, boolean recursive, WTSet impacted, Set<Object> visited) throws WTException {
		if (!visited.add(PersistenceHelper.getObjectIdentifier(part)))
			return;
		for (QueryResult used = WTPartHelper.service.getUsesWTPartMasters(part); used.hasMoreElements();) {
			Object each = used.nextElement();
			WTPartMaster master = (WTPartMaster) (each instanceof wt.part.WTPartUsageLink ? ((wt.part.WTPartUsageLink) each).getUses() : each);
			QueryResult latest = ConfigHelper.service.filteredIterationsOf(master, new LatestConfigSpec());
			WTPart usedPart = latest.hasMoreElements() ? (WTPart) latest.nextElement() : null;
			if (masters)
				impacted.add(master);
			else if (usedPart != null)
				impacted.add(usedPart);
			if (recursive && usedPart != null)
				addUsed(usedPart, masters, recursive, impacted, visited);
		}
	}

	public Representation getRepresentation(Representable representable, String name) throws WTException {
		Representation found = null;
		for (QueryResult images = RepresentationHelper.service.getRepresentations(representable); images.hasMoreElements();) {
			DerivedImage image = (DerivedImage) images.nextElement();
			if ((name == null ? image.getName() == null : name.equals(image.getName()))
					&& (found == null || PersistenceHelper.getObjectIdentifier(image).getId() > PersistenceHelper.getObjectIdentifier(found).getId()))
				found = image;
		}
		return found;
	}

	public boolean isThumbnailEnabled() throws WTException {
		try {
			return Boolean.parseBoolean(WTProperties.getServerProperties().getProperty("wt.wvs.thumbnails.enabled", "true"));
		} catch (IOException e) {
			throw new WTException(e);
		}
	}

	public boolean loadRepresentation(String directory, String representableReference, boolean deleteFiles, String name, String description,
			boolean makeDefault, boolean thumbnails, boolean outOfDate) throws WTException {
		File[] files = new File(directory).listFiles(File::isFile);
		if (files == null || files.length == 0)
			return false;
		Arrays.sort(files);
		Representable representable = (Representable) new ReferenceFactory().getReference(representableReference).getObject();
		try {
			DerivedImage image = DerivedImage.newDerivedImage(name);
			image.setDescription(description);
			image.setOutOfDate(outOfDate);
			if (representable instanceof DomainAdministered)
				DomainAdministeredHelper.setAdminDomain(image, DomainAdministeredHelper.getAdminDomain((DomainAdministered) representable));
			image = (DerivedImage) RepresentationHelper.service.storeRepresentation(image, representable, null, null, null);
			boolean primary = true;
			for (File file : files) {
				ApplicationData data = ApplicationData.newApplicationData(image);
				if (thumbnails && isImageFile(file.getName()))
					data.setRole(ContentRoleType.THUMBNAIL);
				else if (primary) {
					data.setRole(ContentRoleType.PRIMARY);
					primary = false;
				} else
					data.setRole(ContentRoleType.SECONDARY);
				ContentServerHelper.service.updateContent(image, data, file.getCanonicalPath());
				if (deleteFiles)
					file.delete();
			}
			if (makeDefault)
				RepresentationHelper.service.setDefaultRepresentation(representable, image, Boolean.FALSE, false);
			return true;
		} catch (PropertyVetoException | IOException e) {
			throw new WTException(e);
		}
	}

	private static boolean isImageFile(String name) {
		String lower = name.toLowerCase();
		return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".gif") || lower.endsWith(".bmp");
	}

	public boolean isLatestConfigSpec(PersistableConfigSpec configSpec) throws WTException {
		return configSpec instanceof EPMDocConfigSpec && ((EPMDocConfigSpec) configSpec).getActive() instanceof LatestConfigSpec;
	}

	public WTKeyedMap saveAsZIPFile(DerivedImage image, String zipFileName, boolean checkAccess, int compressionLevel, boolean includeMarkUps)
			throws WTException {
		WTKeyedMap content = new WTKeyedHashMap();
		Set<String> entries = new HashSet<String>();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFileName))) {
			zip.setLevel(compressionLevel);
			for (ApplicationData data : applicationData(image))
				content.put(data, addEntry(zip, data, entries));
			if (includeMarkUps) {
				for (QueryResult markUps = ViewMarkUpHelper.service.getMarkUps(image); markUps.hasMoreElements();) {
					Object markUp = markUps.nextElement();
					if (!(markUp instanceof WTMarkUp) || (checkAccess && !AccessControlHelper.manager.hasAccess(markUp, AccessPermission.READ)))
						continue;
					WTKeyedMap markUpContent = new WTKeyedHashMap();
					for (ApplicationData data : applicationData((WTMarkUp) markUp))
						markUpContent.put(data, addEntry(zip, data, entries));
					content.put((WTMarkUp) markUp, markUpContent);
				}
			}
		} catch (IOException e) {
			throw new WTException(e);
		}
		return content;
	}

	private static List<ApplicationData> applicationData(wt.content.ContentHolder holder) throws WTException {
		List<ApplicationData> items = new ArrayList<ApplicationData>();
		try {
			for (Iterator it = ContentHelper.getContentListAll(ContentHelper.service.getContents(holder)).iterator(); it.hasNext();) {
				Object item = it.next();
				if (item instanceof ApplicationData)
					items.add((ApplicationData) item);
			}
		} catch (PropertyVetoException e) {
			throw new WTException(e);
		}
		return items;
	}

	private static String addEntry(ZipOutputStream zip, ApplicationData data, Set<String> entries) throws WTException, IOException {
		String name = data.getFileName() == null ? "content" : new File(data.getFileName()).getName();
		String entry = name;
		for (int i = 1; !entries.add(entry); i++)
			entry = i + "_" + name;
		zip.putNextEntry(new ZipEntry(entry));
		try (InputStream in = ContentServerHelper.service.findContentStream(data)) {
			in.transferTo(zip);
		}
		zip.closeEntry();
		return entry;
	}

	public Representation postProcessImportedRepresentation(DerivedImage image, RepresentationContributor derivedFrom, boolean latestConfigSpec,
			boolean isNew, boolean makeDefault, String directory, Map contentFiles) throws WTException {
		try {
			if (contentFiles != null) {
				for (Iterator it = contentFiles.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					File file = new File(directory, (String) entry.getKey());
					if (!file.getCanonicalPath().startsWith(new File(directory).getCanonicalPath() + File.separator))
						throw new WTException("Content file '" + entry.getKey() + "' is not located in " + directory);
					ContentServerHelper.service.updateContent(image, (ApplicationData) entry.getValue(), file.getCanonicalPath());
				}
			}
			if (makeDefault)
				RepresentationHelper.service.setDefaultRepresentation(image.getRepresentable(), image, Boolean.FALSE, false);
			return (Representation) PersistenceHelper.manager.refresh(image);
		} catch (PropertyVetoException | IOException e) {
			throw new WTException(e);
		}
	}

	private static QuerySpec defaultImagesOf(Persistable object) throws WTException {
		QuerySpec query = new QuerySpec(DerivedImage.class);
		query.appendWhere(new SearchCondition(DerivedImage.class, "theRepresentableReference.key", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(object)), new int[] { 0 });
		query.appendAnd();
		query.appendWhere(new SearchCondition(DerivedImage.class, "defaultRepresentation", SearchCondition.IS_TRUE), new int[] { 0 });
		return query;
	}
}
