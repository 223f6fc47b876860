package wt.configuration;

import wt.vc.Iterated;

public interface SerialNumberedInstanceVersion extends Iterated {
}
