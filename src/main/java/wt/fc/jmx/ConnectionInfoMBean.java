package wt.fc.jmx;

public interface ConnectionInfoMBean {

    long getJdbcQueryCount();

    long getJdbcElapsedTime();

    long getAcquisitionTime();

    long getAcquisitionCount();

    String getMethodContextId();

    String getDatastoreConnection();
}
