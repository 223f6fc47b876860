package wt.fc;

import java.io.Serializable;

public class OidObjectList implements DatastoreArray<String>, Serializable
{
	private static final long serialVersionUID = 1L;
}
