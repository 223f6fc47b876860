package wt.ixb.handlers.forattributes;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

public abstract class _ExpImpForTeamAttr extends AttributeExporterImporterTemplate
{
}
