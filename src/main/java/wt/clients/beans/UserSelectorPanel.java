package wt.clients.beans;

public class UserSelectorPanel extends PrincipalSelectionPanel
{
	public UserSelectorPanel()
	{
		setPrincipalMode(0);
	}
}
