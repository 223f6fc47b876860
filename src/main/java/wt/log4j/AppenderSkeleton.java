package wt.log4j;

public abstract class AppenderSkeleton extends org.apache.log4j.AppenderSkeleton {

    public boolean requiresLayout() {
        return false;
    }

    public void close() {
        closed = true;
    }
}
