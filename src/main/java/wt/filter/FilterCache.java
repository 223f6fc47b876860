package wt.filter;

import java.io.Externalizable;

public interface FilterCache extends Externalizable {
}
