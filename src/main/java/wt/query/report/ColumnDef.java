package wt.query.report;

import wt.util.WTException;

public interface ColumnDef
{
    public String getHeading();

    public String getQualifiedHeading();

    public Class getType();

    public boolean isBatch();

    public Object getDisplay(Object row) throws WTException;

    public void addArguments(Object[] row) throws WTException;

    public void processBatch() throws WTException;
}
