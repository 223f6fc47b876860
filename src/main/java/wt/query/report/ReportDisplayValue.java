package wt.query.report;

public interface ReportDisplayValue
{
    public Object getValue();
}
