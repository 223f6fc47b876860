package wt.clients.iba.container;

import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.litevalue.AbstractValueView;

public interface ValueEditorListenerInterface
{
	void valueChanged();

	void valueShown(AttributeDefDefaultView def, AbstractValueView val);
}
