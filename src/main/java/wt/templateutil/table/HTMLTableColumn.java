package wt.templateutil.table;

import java.util.Properties;

public class HTMLTableColumn {

    private Object header;
    private Object identifier;
    private int modelIndex;
    private Properties columnProperties;
    private Properties headerProperties;
    private Object headerComponent;
    private Object cellComponent;

    public Object getHeader() {
        return header;
    }

    public void setHeader(Object header) {
        this.header = header;
    }

    public Object getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Object identifier) {
        this.identifier = identifier;
    }

    public int getModelIndex() {
        return modelIndex;
    }

    public void setModelIndex(int modelIndex) {
        this.modelIndex = modelIndex;
    }

    public Properties getColumnProperties() {
        return columnProperties;
    }

    public void setColumnProperties(Properties columnProperties) {
        this.columnProperties = columnProperties;
    }

    public Properties getHeaderProperties() {
        return headerProperties;
    }

    public Object getHeaderComponent() {
        return headerComponent;
    }

    public void setHeaderComponent(Object headerComponent) {
        this.headerComponent = headerComponent;
    }

    public Object getCellComponent() {
        return cellComponent;
    }
}
