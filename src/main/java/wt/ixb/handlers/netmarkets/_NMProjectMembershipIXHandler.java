package wt.ixb.handlers.netmarkets;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

public abstract class _NMProjectMembershipIXHandler extends ClassExporterImporterTemplate
{
}
