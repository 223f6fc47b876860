package wt.method;

import java.io.Serializable;

public interface MethodFeedback extends Serializable {
}
