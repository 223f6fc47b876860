package wt.epm.filter;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Bounds;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * The bounds of an object in its own coordinates, the finer boxes of its octree where it has one, and the transform
 * that places it; {@link #reposition()} gives them in the placed coordinates.
 */
public class BoundsWithOctree
{
    private final Bounds bounds;
    private final BoundingBox[] octree;
    private Matrix4d transform;

    public BoundsWithOctree(Bounds bounds, BoundingBox[] octree, Matrix4d transform)
    {
        this.bounds = bounds;
        this.octree = octree;
        this.transform = transform;
    }

    public Bounds getBounds()
    {
        return bounds;
    }

    public BoundingBox[] getOctree()
    {
        return octree;
    }

    public Matrix4d getTransform()
    {
        return transform;
    }

    public void setTransform(Matrix4d transform)
    {
        this.transform = transform;
    }

    /**
     * @return the bounds and octree moved by the transform, with no transform left
     */
    public BoundsWithOctree reposition()
    {
        if (transform == null || bounds == null) {
            return this;
        }
        Transform3D move = new Transform3D(transform);
        Bounds moved = (Bounds) bounds.clone();
        moved.transform(move);
        BoundingBox[] movedOctree = null;
        if (octree != null) {
            movedOctree = new BoundingBox[octree.length];
            for (int i = 0; i < octree.length; i++) {
                movedOctree[i] = new BoundingBox(octree[i]);
                movedOctree[i].transform(move);
            }
        }
        Matrix4d identity = new Matrix4d();
        identity.setIdentity();
        return new BoundsWithOctree(moved, movedOctree, identity);
    }

    /**
     * @return whether the other object lies wholly within these bounds
     */
    public boolean contains(BoundsWithOctree other)
    {
        BoundsWithOctree self = reposition(), placed = other.reposition();
        if (self.bounds == null || placed.bounds == null) {
            return false;
        }
        BoundingBox box = new BoundingBox(placed.bounds);
        Point3d lower = new Point3d(), upper = new Point3d();
        box.getLower(lower);
        box.getUpper(upper);
        for (int corner = 0; corner < 8; corner++) {
            Point3d point = new Point3d((corner & 1) == 0 ? lower.x : upper.x, (corner & 2) == 0 ? lower.y : upper.y,
                    (corner & 4) == 0 ? lower.z : upper.z);
            if (!self.bounds.intersect(point)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether the other object meets these bounds; where either has an octree, one of its boxes must meet the
     *         other
     */
    public boolean intersects(BoundsWithOctree other)
    {
        BoundsWithOctree self = reposition(), placed = other.reposition();
        if (self.bounds == null || placed.bounds == null || !self.bounds.intersect(placed.bounds)) {
            return false;
        }
        return meets(self.octree, placed.bounds) && meets(placed.octree, self.bounds);
    }

    private static boolean meets(BoundingBox[] octree, Bounds bounds)
    {
        if (octree == null || octree.length == 0) {
            return true;
        }
        for (BoundingBox box : octree) {
            if (box.intersect(bounds)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        return "BoundsWithOctree(" + bounds + (octree == null ? "" : ", octree of " + octree.length) + ", " + transform + ")";
    }
}
