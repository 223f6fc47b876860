package com.ptc.core.query.report.client.generation;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import wt.util.WTException;

public abstract class ReportOutputMetaData
{
    private OutputStream outputStream;

    public abstract void setContentType(String aContentType) throws WTException;

    public abstract void setContentLength(String aContentLength) throws WTException;

    void setOutputStream(OutputStream outputStream)
    {
        this.outputStream = outputStream;
    }

    public Writer getWriter(Charset encoding) throws WTException
    {
        if (outputStream == null) {
            throw new WTException("The report output has no stream to write to");
        }
        return new OutputStreamWriter(outputStream, encoding);
    }
}
