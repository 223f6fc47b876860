package wt.aum.ixb.handlers.forclasses;

import wt.ixb.publicforhandlers.ExpImpForLinkObject;

public abstract class _ExpImpForAlternateUnitLink extends ExpImpForLinkObject
{
}
