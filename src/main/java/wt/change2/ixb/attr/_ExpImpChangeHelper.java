package wt.change2.ixb.attr;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

public abstract class _ExpImpChangeHelper extends AttributeExporterImporterTemplate
{
}
