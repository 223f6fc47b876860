package wt.sandbox;

public interface SandboxConstants {

    public static final String SANDBOX_REMOVE_OBJECTS_KEY = "wt.sandbox.removeObjects";
}
