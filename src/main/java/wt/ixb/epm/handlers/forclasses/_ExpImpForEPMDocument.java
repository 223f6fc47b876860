package wt.ixb.epm.handlers.forclasses;

import wt.ixb.publicforhandlers.ExpImpForVersionedObject;

public abstract class _ExpImpForEPMDocument extends ExpImpForVersionedObject
{
}
