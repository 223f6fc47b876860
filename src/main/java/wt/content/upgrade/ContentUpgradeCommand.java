package wt.content.upgrade;

import java.io.Serializable;

public interface ContentUpgradeCommand extends Serializable {

	Serializable execute() throws Exception;
}
