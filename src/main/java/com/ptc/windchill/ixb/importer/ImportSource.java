package com.ptc.windchill.ixb.importer;

import java.util.List;

public class ImportSource {

	private final List<?> sheets;

	ImportSource(List<?> sheets) {
		this.sheets = sheets;
	}

	public List<?> getSheets() {
		return sheets;
	}
}
