package wt.fc;

public class ActionIconDelegate extends IconDelegate
{
	static final long serialVersionUID = 1;

	private String action;

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}
}
