package wt.note;

import wt.epm.EPMDocument;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.part.WTPart;
import wt.util.WTException;

@RemoteInterface
public interface NoteService {

	QueryResult getNoteLinks(NoteHolder holder, String usageID, EPMDocument note) throws WTException;

	void removeNote(NoteHolderNoteLink link) throws WTException;

	WTCollection getNotes(WTPart part) throws WTException;

	String getNoteSoftTypeName(WTContainerRef containerRef) throws WTException;
}
