package wt.query.template;

import java.util.Map;

import wt.util.WTException;

public interface ReportResultProcessor
{
    public void startResult() throws WTException;

    public void addColumnInfo(int index, String id, String heading, Class type) throws WTException;

    public boolean startRow(int row) throws WTException;

    public void addValue(int row, int column, String id, String display, Object value, Class type, Map attributes) throws WTException;

    public void endRow(int row) throws WTException;

    public void endResult() throws WTException;
}
