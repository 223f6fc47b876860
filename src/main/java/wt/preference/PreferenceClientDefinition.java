package wt.preference;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

public class PreferenceClientDefinition extends ObjectToObjectLink
{
	static final long serialVersionUID = 1;

	static final String CLASSNAME = PreferenceClientDefinition.class.getName();

	public static final String CLIENT_ROLE = "client";
	public static final String DEFINITION_ROLE = "definition";

	public static PreferenceClientDefinition newPreferenceClientDefinition(PreferenceClient client, PreferenceDefinition definition) throws WTException
	{
		PreferenceClientDefinition link = new PreferenceClientDefinition();
		link.setRoleAObject(client);
		link.setRoleBObject(definition);
		return link;
	}

	public PreferenceClient getClient()
	{
		return (PreferenceClient) getRoleAObject();
	}

	public PreferenceDefinition getDefinition()
	{
		return (PreferenceDefinition) getRoleBObject();
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}
}
