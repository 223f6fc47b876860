package wt.representation.ixb.handlers.forclasses;

import wt.ixb.publicforhandlers.ExpImpForLinkObject;

public abstract class _ExpImpForPublishedContentLink extends ExpImpForLinkObject
{
}
