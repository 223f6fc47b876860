package wt.pdmlink;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

public abstract class _ProdConfigIxHandler extends ClassExporterImporterTemplate
{
}
