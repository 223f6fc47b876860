package wt.representation;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.fc.QueryResult;
import wt.util.WTException;

public interface RepresentationService {

	boolean emitViewEvent(ContentHolder holder, ApplicationData data) throws WTException;

	boolean isViewEventContent(ContentHolder holder, ApplicationData data) throws WTException;

	Representable getRepresentable(Representation representation) throws WTException;

	QueryResult getRepresentations(Representable representable) throws WTException;
}
