package wt.clients.replication.unit;

public class UnitAttributesPanel extends PartAttributesPanel
{
}
