package wt.note;

import wt.epm.EPMDocument;
import wt.util.WTException;

public class NoteHolderNoteLink extends _NoteHolderNoteLink {

	static final long serialVersionUID = 1;

	public static NoteHolderNoteLink newNoteHolderNoteLink(NoteHolder holder, EPMDocument note) throws WTException {
		NoteHolderNoteLink link = new NoteHolderNoteLink();
		link.initialize(holder, note);
		return link;
	}
}
