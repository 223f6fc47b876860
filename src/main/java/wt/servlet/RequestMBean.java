package wt.servlet;

public interface RequestMBean {

    String getId();
}
