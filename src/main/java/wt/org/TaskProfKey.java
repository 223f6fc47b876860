package wt.org;

import wt.tools.profiler.ProfilingKeyAdapter;
import wt.tools.profiler.ProfilingListener;

public class TaskProfKey extends ProfilingKeyAdapter implements ProfilingListener {

    private static final long serialVersionUID = 1L;

    private static final TaskProfKey INSTANCE = new TaskProfKey();

    private volatile boolean enabled;

    private TaskProfKey() {
        super("Organization Tasks", "Execution Time", "Task");
    }

    public static TaskProfKey getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
