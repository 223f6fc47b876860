package wt.eff;

public class EffContextKey extends _EffContextKey
{
  static final long serialVersionUID = 1;
}
