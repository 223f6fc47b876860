package wt.representation;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

import wt.services.ServiceFactory;

public class RepresentationHelper {

	public static final RepresentationService service = ServiceFactory.getService(RepresentationService.class);

	/**
	 * @param box the lower corner, then the upper corner, as a representation stores them
	 * @return the box; null when the array holds no box
	 */
	public static BoundingBox newBoundingBox(float[] box) {
		if (box == null || box.length < 6) {
			return null;
		}
		return new BoundingBox(new Point3d(box[0], box[1], box[2]), new Point3d(box[3], box[4], box[5]));
	}
}
