package wt.inf.container;

import wt.fc.Identified;

public interface WTContainedIdentified extends WTContained, Identified {
}
