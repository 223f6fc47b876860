package wt.util;

import java.io.Externalizable;

public interface Evolvable extends Externalizable {
}
