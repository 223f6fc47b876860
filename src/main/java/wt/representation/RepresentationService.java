package wt.representation;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.util.WTException;

public interface RepresentationService {

	boolean emitViewEvent(ContentHolder holder, ApplicationData data) throws WTException;

	boolean isViewEventContent(ContentHolder holder, ApplicationData data) throws WTException;
}
