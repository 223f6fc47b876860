package wt.configuration;

public interface SerialNumberedBaselineConfigurationVersion extends ConfiguredVersion {
}
