package wt.viewmarkup;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.filter.NavigationCriteria;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.representation.Representable;
import wt.representation.RepresentationHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.config.ConfigSpec;

public class DerivedImage extends _DerivedImage {

	static final long serialVersionUID = 1;

	public static DerivedImage newDerivedImage(String name) throws WTException, WTPropertyVetoException {
		DerivedImage image = new DerivedImage();
		image.initialize(name);
		return image;
	}

	private transient BoundingBox[] octree;
	private transient boolean octreeRead;

	public BoundingBox getBoundingBoxObject() {
		float[] box = getBoundingBox();
		if (box == null || box.length < 6)
			return null;
		return new BoundingBox(new Point3d(box[0], box[1], box[2]), new Point3d(box[3], box[4], box[5]));
	}

	public void setBoundingBox(BoundingBox boundingBox) {
		float[] box = null;
		if (boundingBox != null) {
			Point3d lower = new Point3d();
			Point3d upper = new Point3d();
			boundingBox.getLower(lower);
			boundingBox.getUpper(upper);
			box = new float[] { (float) lower.x, (float) lower.y, (float) lower.z, (float) upper.x, (float) upper.y, (float) upper.z };
		}
		try {
			setBoundingBox(box);
		}
		catch (WTPropertyVetoException e) {
			throw new WTRuntimeException(e);
		}
	}

	public BoundingBox[] getOctree() {
		if (!octreeRead && octree == null && isHasOctree() && PersistenceHelper.isPersistent(this)) {
			try {
				octree = RepresentationHelper.service.getOctree(this);
			}
			catch (WTException e) {
				throw new WTRuntimeException(e);
			}
		}
		octreeRead = true;
		return octree;
	}

	public void setOctree(BoundingBox[] octree) {
		this.octree = octree;
		this.octreeRead = true;
	}

	public WTContainerRef getContainerReference() throws WTException {
		Representable representable = getRepresentable();
		return (representable instanceof WTContained) ? ((WTContained) representable).getContainerReference() : null;
	}

	public ConfigSpec getDerivedFromConfigSpec() throws WTException {
		return (ConfigSpec) linked(DerivedFromConfigSpecLink.DERIVED_FROM_CONFIG_SPEC_ROLE, DerivedFromConfigSpecLink.class);
	}

	public ConfigSpec getRepresentableConfigSpec() throws WTException {
		return (ConfigSpec) linked(RepresentableConfigSpecLink.REPRESENTABLE_CONFIG_SPEC_ROLE, RepresentableConfigSpecLink.class);
	}

	public NavigationCriteria getDerivedFromNavigationCriteria() throws WTException {
		return (NavigationCriteria) linked(DerivedFromNavCriteriaLink.DERIVED_FROM_NAV_CRITERIA_ROLE, DerivedFromNavCriteriaLink.class);
	}

	public NavigationCriteria getRepresentableNavigationCriteria() throws WTException {
		return (NavigationCriteria) linked(RepresentableNavCriteriaLink.REPRESENTABLE_NAV_CRITERIA_ROLE, RepresentableNavCriteriaLink.class);
	}

	private Object linked(String role, Class linkClass) throws WTException {
		if (!PersistenceHelper.isPersistent(this))
			return null;
		QueryResult result = PersistenceHelper.manager.navigate(this, role, linkClass, true);
		return result.hasMoreElements() ? result.nextElement() : null;
	}

	protected void initialize(String name) throws WTException, WTPropertyVetoException {
		initialize();
		setName(name);
	}

	boolean readVersion7924940275544300149L(ObjectInput input, long readObjVers, boolean superDone) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Stream layout " + readObjVers + " predates the current layout " + EXTERNALIZATION_VERSION_UID);
	}

	boolean readVersion3247142390060603962L(ObjectInput input, long readObjVers, boolean superDone) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Stream layout " + readObjVers + " predates the current layout " + EXTERNALIZATION_VERSION_UID);
	}

	boolean readVersion_202597091072236724L(ObjectInput input, long readObjVers, boolean superDone) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Stream layout " + readObjVers + " predates the current layout " + EXTERNALIZATION_VERSION_UID);
	}
}
