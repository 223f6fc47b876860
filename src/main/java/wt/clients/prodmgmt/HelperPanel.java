package wt.clients.prodmgmt;

public class HelperPanel extends wt.clients.replication.unit.HelperPanel {
}
