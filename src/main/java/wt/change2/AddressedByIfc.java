package wt.change2;

import wt.fc.BinaryLink;

public interface AddressedByIfc extends BinaryLink {
}
