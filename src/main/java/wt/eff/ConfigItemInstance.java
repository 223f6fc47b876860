package wt.eff;

public class ConfigItemInstance extends _ConfigItemInstance
{
  static final long serialVersionUID = 1;
}
