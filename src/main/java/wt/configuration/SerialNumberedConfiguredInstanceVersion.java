package wt.configuration;

import wt.vc.Iterated;

public interface SerialNumberedConfiguredInstanceVersion extends Iterated {
}
