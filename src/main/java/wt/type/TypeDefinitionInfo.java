package wt.type;

import java.io.Serializable;

public class TypeDefinitionInfo implements Serializable
{
	static final long serialVersionUID = 1;
}
