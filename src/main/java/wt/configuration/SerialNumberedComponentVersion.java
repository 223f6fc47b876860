package wt.configuration;

import wt.vc.Iterated;

public interface SerialNumberedComponentVersion extends Iterated {
}
