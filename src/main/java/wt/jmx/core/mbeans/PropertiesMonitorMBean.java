package wt.jmx.core.mbeans;

public interface PropertiesMonitorMBean {

    String getProperty(String propertyName);

    void setProperty(String propertyName, String newValue);
}
