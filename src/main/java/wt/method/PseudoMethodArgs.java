package wt.method;

public interface PseudoMethodArgs {

    String getTargetClass();

    String getTargetMethod();

    String getClientHost();

    String getUser();
}
