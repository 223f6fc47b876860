package wt.clients.iba.container;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.JDialog;

import wt.clients.iba.widgets.InlineValueEditorWidgetInterface;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.litevalue.AbstractValueView;

public class AttributeValueDetailsDialog extends JDialog
{
	private final AttributeDefDefaultView attributeDefinition;
	private final DefaultAttributeContainer attributeContainer;
	private final InlineValueEditorWidgetInterface widget;
	private final Vector originalObjs = new Vector();
	private final Vector addedObjs = new Vector();
	private final Vector removedObjs = new Vector();
	private final ValueDetailsDependencyPanel valueDetailsDependencyPanel = new ValueDetailsDependencyPanel();

	public AttributeValueDetailsDialog(Frame owner, AttributeDefDefaultView attributeDefinition,
			DefaultAttributeContainer attributeContainer, InlineValueEditorWidgetInterface widget)
	{
		super(owner, true);
		this.attributeDefinition = attributeDefinition;
		this.attributeContainer = attributeContainer;
		this.widget = widget;
		AbstractValueView[] values = attributeContainer.getAttributeValues(attributeDefinition);
		for (int i = 0; values != null && i < values.length; i++)
			originalObjs.addElement(values[i]);
	}

	public AttributeDefDefaultView getAttributeDefinition()
	{
		return attributeDefinition;
	}

	public DefaultAttributeContainer getAttributeContainer()
	{
		return attributeContainer;
	}

	public InlineValueEditorWidgetInterface getWidget()
	{
		return widget;
	}

	public Vector getOriginalObjs()
	{
		return originalObjs;
	}

	public Vector getAddedObjs()
	{
		return addedObjs;
	}

	public Vector getRemovedObjs()
	{
		return removedObjs;
	}

	public ValueDetailsDependencyPanel getValueDetailsDependencyPanel()
	{
		return valueDetailsDependencyPanel;
	}

	public void removeObject(Object value)
	{
		if (!addedObjs.removeElement(value))
			removedObjs.addElement(value);
	}
}
