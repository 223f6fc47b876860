package wt.ixb.epm.handlers.forclasses.attr;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

public abstract class _ExpImpForEPMParameterValueAttr extends AttributeExporterImporterTemplate
{
}
