package wt.ixb.handlers.forclasses;

import wt.ixb.publicforhandlers.ExpImpForVersionedObject;

public abstract class _ExpImpForWTPart extends ExpImpForVersionedObject
{
}
