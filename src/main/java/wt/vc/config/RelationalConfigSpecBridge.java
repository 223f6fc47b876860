package wt.vc.config;

public class RelationalConfigSpecBridge {

    private final ConfigSpec configSpec;

    public RelationalConfigSpecBridge(ConfigSpec configSpec) {
        this.configSpec = configSpec;
    }
}
