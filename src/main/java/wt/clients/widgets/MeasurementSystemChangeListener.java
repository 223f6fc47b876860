package wt.clients.widgets;

public interface MeasurementSystemChangeListener
{
    void setMeasurementSystem(String system);
}
