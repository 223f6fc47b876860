package wt.export;

import wt.util.WTException;

public class ExporterException extends WTException {
}
