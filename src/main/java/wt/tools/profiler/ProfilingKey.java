package wt.tools.profiler;

public interface ProfilingKey {

    String getDispName();

    String getCostName();

    String getDataName();
}
