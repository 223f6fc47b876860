package wt.ixb.handlers.forclasses.attr;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

public abstract class _ExpImpForPartUsesOccurenceAttr extends AttributeExporterImporterTemplate
{
}
