package wt.ixb.clientAccess;

public enum ExpImpDeltaType
{
  NEW, CHANGED, UNCHANGED, ABSENT
}
