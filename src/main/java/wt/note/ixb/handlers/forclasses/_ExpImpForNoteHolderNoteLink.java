package wt.note.ixb.handlers.forclasses;

import wt.ixb.publicforhandlers.ExpImpForLinkObject;

public abstract class _ExpImpForNoteHolderNoteLink extends ExpImpForLinkObject
{
}
