package wt.ixb.epm.handlers.forclasses.attr;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

public abstract class _ExpImpForEPMStructureAnnotationAttr extends AttributeExporterImporterTemplate
{
}
