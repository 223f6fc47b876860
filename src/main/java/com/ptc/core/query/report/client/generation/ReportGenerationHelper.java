package com.ptc.core.query.report.client.generation;

public class ReportGenerationHelper
{
    public static final String DEFAULT_ENCODING = "UTF-8";
}
