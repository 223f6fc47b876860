package wt.epm.annotation;

public class EPMClientAnnotationHelper {

    public enum LinkCategory {
        ANNOTATED, ABORTED, IGNORED
    }
}
