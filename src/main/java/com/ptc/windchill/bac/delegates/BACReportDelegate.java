package com.ptc.windchill.bac.delegates;

import com.ptc.windchill.bac.PreviewTableRow;

import java.util.List;
import java.util.Locale;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

public interface BACReportDelegate {

	List<PreviewTableRow> getRows(WTCollection toCreate, WTCollection toUpdate, WTCollection toDelete, Locale locale) throws WTException;
}
