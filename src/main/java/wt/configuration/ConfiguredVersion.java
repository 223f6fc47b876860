package wt.configuration;

import wt.vc.Iterated;

public interface ConfiguredVersion extends Iterated {
}
