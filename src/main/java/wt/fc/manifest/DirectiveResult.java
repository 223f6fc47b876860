package wt.fc.manifest;

import java.io.Serializable;

public interface DirectiveResult extends Serializable {
}
