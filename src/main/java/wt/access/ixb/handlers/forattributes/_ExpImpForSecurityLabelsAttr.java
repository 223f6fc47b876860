package wt.access.ixb.handlers.forattributes;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

public abstract class _ExpImpForSecurityLabelsAttr extends AttributeExporterImporterTemplate
{
}
