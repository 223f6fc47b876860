package wt.tools.profiler;

import wt.util.WTException;

public interface ProfilingListener {

    void setEnabled(boolean state) throws WTException;
}
