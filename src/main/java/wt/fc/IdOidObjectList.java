package wt.fc;

import java.util.ArrayList;

public class IdOidObjectList extends ArrayList<IdOidObject>
{
	static final long serialVersionUID = 1;
}
