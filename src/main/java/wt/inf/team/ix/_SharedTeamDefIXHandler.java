package wt.inf.team.ix;

import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;

public abstract class _SharedTeamDefIXHandler extends ClassExporterImporterTemplate
{
}
