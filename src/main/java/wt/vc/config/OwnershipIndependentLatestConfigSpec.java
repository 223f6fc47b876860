package wt.vc.config;

public class OwnershipIndependentLatestConfigSpec extends LatestConfigSpec {

    static final long serialVersionUID = 1;
}
