package wt.query.report;

public class StandardDisplayFactory
{
    public static class DisplayValue implements ReportDisplayValue
    {
        private final Object value;
        private final String display;

        public DisplayValue(Object value, String display)
        {
            this.value = value;
            this.display = display;
        }

        public Object getValue()
        {
            return value;
        }

        public String toString()
        {
            return display;
        }
    }

    public static class DateDisplayValue extends DisplayValue
    {
        public DateDisplayValue(java.util.Date value, String display)
        {
            super(value, display);
        }
    }
}
