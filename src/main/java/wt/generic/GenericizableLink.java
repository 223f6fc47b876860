package wt.generic;

import wt.fc.BinaryLink;

public interface GenericizableLink extends BinaryLink {
}
