package wt.ixb.handlers.forclasses;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplateGeneral;

public abstract class _ExpImpForIBADefinition extends ClassExporterImporterTemplateGeneral
{
}
