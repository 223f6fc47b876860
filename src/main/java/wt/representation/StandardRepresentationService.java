package wt.representation;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.viewmarkup.DerivedImage;

/**
 * Stores representations (derived images) for their representable, keeps exactly one of them the
 * default, deletes them, and turns the viewing of a representation's content into a ViewEvent.
 */
public class StandardRepresentationService extends StandardManager implements RepresentationService, Serializable {

	static final long serialVersionUID = 1;

	private static final String CLASSNAME = StandardRepresentationService.class.getName();
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardRepresentationService newStandardRepresentationService() throws WTException {
		StandardRepresentationService instance = new StandardRepresentationService();
		instance.initialize();
		return instance;
	}

	/** Content of a representation counts as viewed content: it is reported as a ViewEvent, not a read. */
	public boolean isViewEventContent(ContentHolder holder, ApplicationData data) throws WTException {
		return holder instanceof Representation && data != null;
	}

	/** Dispatches a ViewEvent for viewed representation content; false when the holder is no representation. */
	public boolean emitViewEvent(ContentHolder holder, ApplicationData data) throws WTException {
		if (!isViewEventContent(holder, data))
			return false;
		ViewEvent event = new ViewEvent(ViewEvent.VIEW, holder, ((Representation) holder).getName(), data.getFileName());
		getManagerService().dispatchVetoableEvent(event, event.getEventKey());
		return true;
	}

	public Representable getRepresentable(Representation representation) throws WTException {
		if (representation == null)
			return null;
		Representable representable = representation.getRepresentable();
		if (representable == null && PersistenceHelper.isPersistent(representation))
			representable = ((Representation) PersistenceHelper.manager.refresh(representation)).getRepresentable();
		return representable;
	}

	/** All stored representations of the representable, newest first. */
	public QueryResult getRepresentations(Representable representable) throws WTException {
		QuerySpec query = new QuerySpec(DerivedImage.class);
		query.appendWhere(new SearchCondition(DerivedImage.class, "theRepresentableReference.key", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(representable)), new int[] { 0 });
		return PersistenceHelper.manager.find(query);
	}

	/**
	 * Stores the representation for the representable with the given type. The first representation of a
	 * representable becomes its default. A readable file named fileName becomes the primary content.
	 */
	public Representation storeRepresentation(Representation representation, Representable representable, String formatName,
			String fileName, RepresentationType representationType) throws WTException {
		if (representation == null || representable == null)
			throw new WTException("storeRepresentation needs a representation and a representable");
		if (!PersistenceHelper.isPersistent(representable))
			throw new WTException("The representable must be stored before a representation is stored for it");
		DerivedImage image = asDerivedImage(representation);
		Transaction ts = new Transaction();
		try {
			ts.start();
			image.setRepresentable(representable);
			if (representationType != null)
				image.setRepresentationType(representationType);
			if ((image.getName() == null || image.getName().length() == 0) && formatName != null)
				image.setName(formatName);
			image.setDefaultRepresentation(getRepresentations(representable).size() == 0);
			image = (DerivedImage) PersistenceHelper.manager.store(image);
			if (fileName != null && new File(fileName).isFile()) {
				ApplicationData primary = ApplicationData.newApplicationData(image);
				primary.setRole(ContentRoleType.PRIMARY);
				ContentServerHelper.service.updateContent(image, primary, fileName);
				image = (DerivedImage) PersistenceHelper.manager.refresh(image);
			}
			ts.commit();
			ts = null;
			return image;
		} catch (WTException e) {
			throw e;
		} catch (Exception e) {
			throw new WTException(e);
		} finally {
			if (ts != null)
				ts.rollback();
		}
	}

	/**
	 * Makes the representation the default of the representable; every other representation of it stops being
	 * default. With scrubDuplicates TRUE the other representations of the same name and type are deleted.
	 */
	public Representation setDefaultRepresentation(Representable representable, Representation representation,
			Boolean scrubDuplicates, boolean checkAccess) throws WTException {
		if (representable == null)
			representable = getRepresentable(representation);
		if (checkAccess)
			AccessControlHelper.manager.checkAccess(representable, AccessPermission.MODIFY);
		Transaction ts = new Transaction();
		try {
			ts.start();
			DerivedImage target = asDerivedImage(representation);
			QueryResult others = getRepresentations(representable);
			while (others.hasMoreElements()) {
				DerivedImage other = (DerivedImage) others.nextElement();
				if (PersistenceHelper.isEquivalent(other, target))
					continue;
				if (Boolean.TRUE.equals(scrubDuplicates) && sameNameAndType(other, target)) {
					deleteRepresentation(other, true);
				} else if (other.isDefaultRepresentation()) {
					other.setDefaultRepresentation(false);
					PersistenceServerHelper.manager.update(other, false);
				}
			}
			if (!target.isDefaultRepresentation()) {
				target.setDefaultRepresentation(true);
				PersistenceServerHelper.manager.update(target, false);
			}
			ts.commit();
			ts = null;
			return target;
		} catch (WTException e) {
			throw e;
		} catch (Exception e) {
			throw new WTException(e);
		} finally {
			if (ts != null)
				ts.rollback();
		}
	}

	public void deleteRepresentation(Representation representation) throws WTException {
		deleteRepresentation(representation, true);
	}

	/** Deletes the representation; with clearResources its content items are deleted first. */
	public void deleteRepresentation(Representation representation, boolean clearResources) throws WTException {
		if (representation == null || !PersistenceHelper.isPersistent(representation))
			return;
		Transaction ts = new Transaction();
		try {
			ts.start();
			if (clearResources) {
				ContentHolder holder = ContentHelper.service.getContents(representation);
				Vector items = ContentHelper.getContentList(holder);
				for (Iterator it = new Vector(items).iterator(); it.hasNext();)
					ContentServerHelper.service.deleteContent(holder, (ContentItem) it.next());
			}
			PersistenceHelper.manager.delete(representation);
			ts.commit();
			ts = null;
		} catch (WTException e) {
			throw e;
		} catch (Exception e) {
			throw new WTException(e);
		} finally {
			if (ts != null)
				ts.rollback();
		}
	}

	public void deleteRepresentation(WTSet representations, boolean clearResources) throws WTException {
		if (representations == null || representations.isEmpty())
			return;
		Transaction ts = new Transaction();
		try {
			ts.start();
			for (Iterator it = representations.persistableIterator(); it.hasNext();)
				deleteRepresentation((Representation) it.next(), clearResources);
			ts.commit();
			ts = null;
		} finally {
			if (ts != null)
				ts.rollback();
		}
	}

	private static boolean sameNameAndType(DerivedImage a, DerivedImage b) {
		return a.getName() != null && a.getName().equals(b.getName())
				&& (a.getRepresentationType() == null ? b.getRepresentationType() == null
						: a.getRepresentationType().equals(b.getRepresentationType()));
	}

	private static DerivedImage asDerivedImage(Representation representation) throws WTException {
		if (!(representation instanceof DerivedImage))
			throw new WTException("Representation of class " + (representation == null ? "null" : representation.getClass().getName())
					+ " cannot be handled; representations are derived images");
		return (DerivedImage) representation;
	}
}
