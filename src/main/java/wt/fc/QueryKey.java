package wt.fc;

import java.io.Serializable;

public interface QueryKey extends Serializable
{
	long getId();

	String getClassname();
}
