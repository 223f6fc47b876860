package wt.ixb.epm.handlers.forclasses;

import wt.ixb.publicforhandlers.ExpImpForLinkObject;

public abstract class _ExpImpForEPMBuildHistory extends ExpImpForLinkObject
{
}
