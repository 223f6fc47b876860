package wt.representation;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.fc.QueryResult;
import wt.fc.collections.WTSet;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface RepresentationService {

	boolean emitViewEvent(ContentHolder holder, ApplicationData data) throws WTException;

	boolean isViewEventContent(ContentHolder holder, ApplicationData data) throws WTException;

	Representable getRepresentable(Representation representation) throws WTException;

	QueryResult getRepresentations(Representable representable) throws WTException;

	Representation storeRepresentation(Representation representation, Representable representable, String formatName, String fileName,
			RepresentationType representationType) throws WTException;

	Representation setDefaultRepresentation(Representable representable, Representation representation, Boolean scrubDuplicates,
			boolean checkAccess) throws WTException;

	void deleteRepresentation(Representation representation) throws WTException;

	void deleteRepresentation(Representation representation, boolean clearResources) throws WTException;

	void deleteRepresentation(WTSet representations, boolean clearResources) throws WTException;

	void setOctrees(WTSet representations) throws WTException;

	javax.media.j3d.BoundingBox[] getOctree(Representation representation) throws WTException;
}
