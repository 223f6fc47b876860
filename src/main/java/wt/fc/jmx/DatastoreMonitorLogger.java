package wt.fc.jmx;

final class DatastoreMonitorLogger {

    static volatile boolean callInfoEnabled;

    private DatastoreMonitorLogger() {
    }
}
