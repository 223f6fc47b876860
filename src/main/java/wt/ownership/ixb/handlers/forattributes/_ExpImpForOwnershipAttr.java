package wt.ownership.ixb.handlers.forattributes;

import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;

public abstract class _ExpImpForOwnershipAttr extends AttributeExporterImporterTemplate
{
}
