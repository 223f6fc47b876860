package wt.wvs;

import java.beans.PropertyVetoException;
import java.util.Iterator;

import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.representation.Representable;
import wt.representation.Representation;
import wt.util.WTException;
import wt.viewmarkup.DerivedImage;

public class VisualizationHelper implements VisualizationHelperIfc {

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
