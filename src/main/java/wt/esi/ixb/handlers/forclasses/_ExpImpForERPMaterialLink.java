package wt.esi.ixb.handlers.forclasses;

import wt.ixb.publicforhandlers.ExpImpForLinkObject;

public abstract class _ExpImpForERPMaterialLink extends ExpImpForLinkObject
{
}
