package wt.identity;

public interface ViewManageableDisplayIdentity extends DisplayIdentity {

    public DisplayIdentity getIterationDisplayIdentitySansView();
}
