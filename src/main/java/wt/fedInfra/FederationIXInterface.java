package wt.fedInfra;

public interface FederationIXInterface {
}
