package wt.representation;

import javax.media.j3d.BoundingBox;

import wt.admin.DomainAdministered;
import wt.content.FormatContentHolder;
import wt.fc.ObjectReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface Representation extends FormatContentHolder, DomainAdministered {

	public Representable getRepresentable();

	public ObjectReference getRepresentableReference();

	public boolean isDefaultRepresentation();

	public String getName();

	public RepresentationType getRepresentationType();

	public BoundingBox[] getOctree() throws WTException;

	public void setOctree(BoundingBox[] octree);

	public void setHasOctree(boolean hasOctree) throws WTPropertyVetoException;

	public void setBoundingBox(BoundingBox boundingBox);

	public float[] getBoundingBox();

	public BoundingBox getBoundingBoxObject();

	public void setHasBoundingBox(boolean hasBoundingBox) throws WTPropertyVetoException;
}
