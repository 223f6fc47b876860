package com.ptc.windchill.ixb.importer.xls;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class XlsSheet {

	private final Sheet sheet;
	private final DataFormatter formatter = new DataFormatter();
	private final FormulaEvaluator evaluator;

	public XlsSheet(Sheet sheet) {
		this.sheet = sheet;
		this.evaluator = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
	}

	int getLastRowNum() {
		return sheet.getLastRowNum();
	}

	List<String> getRowValues(int rowIndex) {
		Row row = sheet.getRow(rowIndex);
		if (row == null) {
			return null;
		}
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < row.getLastCellNum(); i++) {
			Cell cell = row.getCell(i);
			values.add(cell == null ? "" : formatter.formatCellValue(cell, evaluator));
		}
		return values;
	}
}
