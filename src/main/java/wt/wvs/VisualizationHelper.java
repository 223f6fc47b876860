package wt.wvs;

import java.beans.PropertyVetoException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.epm.EPMDocument;
import wt.epm.build.EPMBuildHistory;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ObjectReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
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
import wt.representation.Representable;
import wt.representation.Representation;
import wt.util.WTException;
import wt.viewmarkup.DerivedImage;
import wt.viewmarkup.MarkUpType;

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

	private static QuerySpec defaultImagesOf(Persistable object) throws WTException {
		QuerySpec query = new QuerySpec(DerivedImage.class);
		query.appendWhere(new SearchCondition(DerivedImage.class, "theRepresentableReference.key", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(object)), new int[] { 0 });
		query.appendAnd();
		query.appendWhere(new SearchCondition(DerivedImage.class, "defaultRepresentation", SearchCondition.IS_TRUE), new int[] { 0 });
		return query;
	}
}
