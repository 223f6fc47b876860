package wt.conflict;

import java.io.Serializable;

public class ConflictElement implements Serializable
{
	private static final long serialVersionUID = 1L;
}
