package wt.enterprise.tabularresults;

import java.util.Properties;

public class Column {

    private static final String[] CELL_ATTRIBUTES = {"align", "bgcolor", "colspan", "rowspan", "valign", "width"};

    private String columnID;
    private String header;
    private Properties columnProperties;
    private Properties headerProperties = new Properties ();
    private String tdFormat = "<TD>";

    public Column (String column_id, Properties column_properties) {
        columnID = column_id;
        header = column_id;
        columnProperties = (column_properties == null) ? new Properties () : column_properties;
        if (columnProperties.getProperty ("propertyName") == null)
            columnProperties.put ("propertyName", column_id);
        if (columnProperties.getProperty ("present") == null)
            columnProperties.put ("present", "PropertyValue");
    }

    public String getColumnID () {
        return columnID;
    }

    public void setHeader (String new_header) {
        header = new_header;
    }

    public Properties getColumnProperties () {
        return columnProperties;
    }

    public void setColumnProperty (String name, String value) {
        columnProperties.put (name, value);
    }

    public void setColumnProperties (Properties new_properties) {
        columnProperties.putAll (new_properties);
    }

    public Properties getHeaderProperties () {
        return headerProperties;
    }

    public void setHeaderProperty (String name, String value) {
        headerProperties.put (name, value);
    }

    public void setHeaderProperties (Properties new_properties) {
        headerProperties.putAll (new_properties);
    }

    public void initTDFormat () {
        tdFormat = "<TD" + cellAttributes (columnProperties) + ">";
    }

    public String getTDFormat () {
        return tdFormat;
    }

    public String getTH () {
        return "<TH" + cellAttributes (headerProperties) + ">" + header + "</TH>";
    }

    private static String cellAttributes (Properties properties) {
        String attributes = "";
        for (int i = 0; i < CELL_ATTRIBUTES.length; i++)
            if (properties.containsKey (CELL_ATTRIBUTES [i]))
                attributes += " " + CELL_ATTRIBUTES [i] + "=\"" + properties.getProperty (CELL_ATTRIBUTES [i]) + "\"";
        return attributes;
    }
}
