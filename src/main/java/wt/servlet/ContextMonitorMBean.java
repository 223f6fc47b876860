package wt.servlet;

public interface ContextMonitorMBean {
}
