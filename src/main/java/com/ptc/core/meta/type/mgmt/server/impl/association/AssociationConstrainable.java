package com.ptc.core.meta.type.mgmt.server.impl.association;

import wt.fc.BinaryLink;

public interface AssociationConstrainable extends BinaryLink {
}
