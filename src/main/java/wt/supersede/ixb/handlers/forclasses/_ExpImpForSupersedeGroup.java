package wt.supersede.ixb.handlers.forclasses;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

public abstract class _ExpImpForSupersedeGroup extends ClassExporterImporterTemplate
{
}
