package com.ptc.windchill.ixb.importer;

import com.ptc.windchill.ixb.importer.xls.XlsSheet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import wt.util.WTException;

public class ImportSourceFactory {

	private static final ImportSourceFactory INSTANCE = new ImportSourceFactory();

	public static ImportSourceFactory getInstance() {
		return INSTANCE;
	}

	public ImportSource newImportSource(ImportSourceFormat format, InputStream in) throws WTException {
		try (InputStream input = in) {
			Workbook workbook = format == ImportSourceFormat.XLSX ? new XSSFWorkbook(input) : new HSSFWorkbook(input);
			List<XlsSheet> sheets = new ArrayList<XlsSheet>();
			for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
				sheets.add(new XlsSheet(workbook.getSheetAt(i)));
			}
			return new ImportSource(sheets);
		} catch (IOException | RuntimeException e) {
			throw new WTException(e);
		}
	}
}
