package com.ptc.core.meta.container.common;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.OperationIdentifier;

public interface ConstraintFactory
{
	void constrain(AttributeContainer container, OperationIdentifier operation);

	void constrain(AttributeContainer[] containers, OperationIdentifier operation);

	void constrain(AttributeContainer container, AttributeTypeIdentifier[] attributes, OperationIdentifier operation);

	void constrain(AttributeContainer[] containers, AttributeTypeIdentifier[] attributes, OperationIdentifier operation);
}
