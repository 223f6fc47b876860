package wt.clients.iba.widgets;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import wt.clients.iba.container.ValueEditorListenerInterface;
import wt.clients.widgets.ActionAbortedException;
import wt.clients.widgets.MeasurementSystemChangeListener;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.UnitValueDefaultView;
import wt.units.Unit;
import wt.units.service.QuantityOfMeasureDefaultView;
import wt.util.WTException;

public class InlineUnitValueEditorWidget extends JPanel
        implements InlineValueEditorWidgetInterface, InlineWidgetNotifiable, MeasurementSystemChangeListener
{
    private final UnitDefView definition;
    private final JTextField valueField = new JTextField(12);
    private final JLabel unitLabel = new JLabel();
    private String measurementSystem;
    private ValueEditorListenerInterface parent;

    public InlineUnitValueEditorWidget(UnitDefView definition)
    {
        super(new BorderLayout(5, 0));
        this.definition = definition;
        add(valueField, BorderLayout.CENTER);
        add(unitLabel, BorderLayout.EAST);
        unitLabel.setText(getDisplayUnit());
        valueField.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                if (parent != null)
                    parent.valueChanged();
            }
        });
    }

    public void setMeasurementSystem(String system)
    {
        measurementSystem = system;
        unitLabel.setText(getDisplayUnit());
    }

    public void setParentReference(ValueEditorListenerInterface parent)
    {
        this.parent = parent;
    }

    public void setWidgetEnabled(boolean enabled)
    {
        valueField.setEnabled(enabled);
    }

    public void removeShownValue()
    {
        valueField.setText("");
    }

    public AbstractValueView[] getNewValues() throws ActionAbortedException
    {
        String text = valueField.getText().trim();
        if (text.length() == 0)
            return null;
        QuantityOfMeasureDefaultView quantity = definition.getQuantityOfMeasureDefaultView();
        try
        {
            Unit unit = new Unit(text, getDisplayUnit());
            if (quantity != null && quantity.getBaseUnit() != null)
                unit = unit.convert(quantity.getBaseUnit());
            return new AbstractValueView[] {new UnitValueDefaultView(definition, unit.getValue(), unit.getSigFigs())};
        }
        catch (NumberFormatException e)
        {
            throw new ActionAbortedException(e.getLocalizedMessage());
        }
        catch (WTException e)
        {
            throw new ActionAbortedException(e.getLocalizedMessage());
        }
    }

    private String getDisplayUnit()
    {
        String unit = null;
        if (measurementSystem != null)
        {
            unit = definition.getDisplayUnitString(measurementSystem);
            if (unit == null)
                unit = definition.getDefaultDisplayUnitString(measurementSystem);
        }
        QuantityOfMeasureDefaultView quantity = definition.getQuantityOfMeasureDefaultView();
        if (unit == null && quantity != null)
            unit = (measurementSystem == null) ? null : quantity.getDisplayUnitString(measurementSystem);
        if (unit == null && quantity != null)
            unit = quantity.getBaseUnit();
        return unit;
    }
}
