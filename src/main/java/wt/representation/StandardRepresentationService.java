package wt.representation;

import java.io.File;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Iterator;
import java.util.Vector;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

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
import wt.pds.SQLDatabasePds;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.pom.WTConnection;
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
	private static final String OCTREE_TABLE = SQLDatabasePds.quote("RepresentationOctree");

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
			List<Object> params = new ArrayList<Object>();
			params.add(Long.valueOf(PersistenceHelper.getObjectIdentifier(representation).getId()));
			WTConnection connection = octreeConnection();
			connection.getPds().executeUpdate(connection, "DELETE FROM " + OCTREE_TABLE + " WHERE id = ?", params);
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

	/** Stores the octree that each of the representations carries, in place of the one stored before. */
	public void setOctrees(WTSet representations) throws WTException {
		Transaction ts = new Transaction();
		try {
			ts.start();
			WTConnection connection = octreeConnection();
			for (Iterator it = representations.persistableIterator(); it.hasNext();) {
				Representation representation = (Representation) it.next();
				List<Object> params = new ArrayList<Object>();
				params.add(Long.valueOf(PersistenceHelper.getObjectIdentifier(representation).getId()));
				connection.getPds().executeUpdate(connection, "DELETE FROM " + OCTREE_TABLE + " WHERE id = ?", params);
				BoundingBox[] octree = representation.getOctree();
				if (octree == null || octree.length == 0)
					continue;
				StringBuilder text = new StringBuilder();
				Point3d corner = new Point3d();
				for (BoundingBox box : octree) {
					if (text.length() > 0)
						text.append('|');
					box.getLower(corner);
					text.append(corner.x).append(' ').append(corner.y).append(' ').append(corner.z).append(' ');
					box.getUpper(corner);
					text.append(corner.x).append(' ').append(corner.y).append(' ').append(corner.z);
				}
				params.add(text.toString());
				connection.getPds().executeUpdate(connection, "INSERT INTO " + OCTREE_TABLE + " (id, octree) VALUES (?, ?)", params);
			}
			ts.commit();
			ts = null;
		} finally {
			if (ts != null)
				ts.rollback();
		}
	}

	/** The stored octree of the representation, null when it has none. */
	public BoundingBox[] getOctree(Representation representation) throws WTException {
		if (!PersistenceHelper.isPersistent(representation))
			return null;
		WTConnection connection = octreeConnection();
		String text;
		try (PreparedStatement statement = connection.prepareStatement("SELECT octree FROM " + OCTREE_TABLE + " WHERE id = ?")) {
			statement.setLong(1, PersistenceHelper.getObjectIdentifier(representation).getId());
			try (ResultSet rs = statement.executeQuery()) {
				text = rs.next() ? rs.getString(1) : null;
			}
		}
		catch (SQLException e) {
			throw connection.getPds().handleException(connection, e);
		}
		if (text == null)
			return null;
		String[] boxes = text.split("\\|");
		BoundingBox[] octree = new BoundingBox[boxes.length];
		for (int i = 0; i < boxes.length; i++) {
			String[] c = boxes[i].trim().split("\\s+");
			octree[i] = new BoundingBox(new Point3d(Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(c[2])),
					new Point3d(Double.parseDouble(c[3]), Double.parseDouble(c[4]), Double.parseDouble(c[5])));
		}
		return octree;
	}

	private static WTConnection octreeConnection() throws WTException {
		WTConnection connection = PersistentObjectManager.getUserConnection();
		try {
			connection.getPds().executeDDL(Collections.singletonList("CREATE TABLE IF NOT EXISTS " + OCTREE_TABLE + " (id BIGINT PRIMARY KEY, octree TEXT)"));
		}
		catch (SQLException e) {
			throw connection.getPds().handleException(connection, e);
		}
		return connection;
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
