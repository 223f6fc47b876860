package wt.access.ixb.handlers.forclasses;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

public abstract class _ExpImpForAccessControlRule extends ClassExporterImporterTemplate
{
}
