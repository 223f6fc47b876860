package com.ptc.windchill.ixb.importer;

public enum ImportSourceFormat {
	XLS,
	XLSX
}
