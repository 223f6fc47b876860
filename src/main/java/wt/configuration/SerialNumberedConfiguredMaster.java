package wt.configuration;

public interface SerialNumberedConfiguredMaster extends ConfiguredMaster {
}
