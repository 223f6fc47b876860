package wt.pds;

import java.io.Serializable;

public interface AccessControllerProcessor extends Serializable
{
	AccessController getAccessController();
}
