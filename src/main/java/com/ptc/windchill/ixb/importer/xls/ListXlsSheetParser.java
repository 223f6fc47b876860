package com.ptc.windchill.ixb.importer.xls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class ListXlsSheetParser {

	private final XlsSheet sheet;
	private final int headerRow;
	private List<String> header;

	public ListXlsSheetParser(XlsSheet sheet, int headerRow) {
		this.sheet = sheet;
		this.headerRow = headerRow;
	}

	public List<String> parseHeader() {
		if (header == null) {
			List<String> values = sheet.getRowValues(headerRow);
			header = values == null ? new ArrayList<String>() : values;
		}
		return header;
	}

	public Iterator<Map<String, String>> parseSheet() {
		final List<String> names = parseHeader();
		return new Iterator<Map<String, String>>() {
			private int next = nextRow(headerRow + 1);

			public boolean hasNext() {
				return next <= sheet.getLastRowNum();
			}

			public Map<String, String> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				List<String> values = sheet.getRowValues(next);
				next = nextRow(next + 1);
				Map<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < values.size() && i < names.size(); i++) {
					String value = values.get(i);
					if (!names.get(i).isEmpty() && !value.isEmpty()) {
						row.put(names.get(i), value);
					}
				}
				return row;
			}
		};
	}

	private int nextRow(int from) {
		int i = from;
		while (i <= sheet.getLastRowNum() && sheet.getRowValues(i) == null) {
			i++;
		}
		return i;
	}
}
