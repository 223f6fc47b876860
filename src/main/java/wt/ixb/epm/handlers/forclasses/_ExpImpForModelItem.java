package wt.ixb.epm.handlers.forclasses;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

public abstract class _ExpImpForModelItem extends ClassExporterImporterTemplate
{
}
