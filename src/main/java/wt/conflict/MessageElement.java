package wt.conflict;

import java.io.Serializable;

public interface MessageElement extends Serializable
{
}
