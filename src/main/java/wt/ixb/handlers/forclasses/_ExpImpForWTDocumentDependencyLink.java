package wt.ixb.handlers.forclasses;

import wt.ixb.publicforhandlers.ExpImpForLinkObject;

public abstract class _ExpImpForWTDocumentDependencyLink extends ExpImpForLinkObject
{
}
