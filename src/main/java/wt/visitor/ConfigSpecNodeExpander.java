package wt.visitor;

import java.util.Vector;

import wt.fc.Persistable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;

public abstract class ConfigSpecNodeExpander {
  private ConfigSpec configSpec;

  public ConfigSpecNodeExpander() {
  }

  public ConfigSpecNodeExpander(ConfigSpec configSpec) throws WTPropertyVetoException {
    setConfigSpec(configSpec);
  }

  public ConfigSpec getConfigSpec() {
    return configSpec;
  }

  public void setConfigSpec(ConfigSpec configSpec) throws WTPropertyVetoException {
    this.configSpec = configSpec;
  }

  public abstract void expandNode(Persistable obj, Vector parents, Vector children) throws WTException;
}
