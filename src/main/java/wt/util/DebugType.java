package wt.util;

public enum DebugType {
   CLASS,
   GROUP
}
