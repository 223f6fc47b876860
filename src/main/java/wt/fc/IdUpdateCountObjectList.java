package wt.fc;

import java.io.Serializable;

public class IdUpdateCountObjectList implements Serializable
{
	private static final long serialVersionUID = 1L;
}
