package wt.conflict;

import java.io.Serializable;

public interface MessageType extends Serializable
{
}
