package wt.taglib.util;

import java.util.Properties;

public interface ParamsSubtag {
    void setParameters(Properties props);
}
