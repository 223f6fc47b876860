package wt.fc.manifest;

import java.io.Serializable;

public interface DirectiveCriteria extends Serializable {
}
