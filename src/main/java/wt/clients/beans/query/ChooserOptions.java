package wt.clients.beans.query;

import java.util.ListResourceBundle;

public class ChooserOptions extends ListResourceBundle {

	private static final Object[][] CONTENTS = {
		{ "wt.part.WTPart", "C:wt.part.WTPart; G:Part; A:number; A:name" },
		{ "wt.part.WTPartMaster", "C:wt.part.WTPartMaster; G:Part Master; A:number; A:name" },
		{ "wt.doc.WTDocument", "C:wt.doc.WTDocument; G:Document; A:number; A:name" },
		{ "wt.epm.EPMDocument", "C:wt.epm.EPMDocument; G:CAD Document; A:number; A:name" },
		{ "wt.lifecycle.LifeCycleTemplate", "C:wt.lifecycle.LifeCycleTemplate; G:Life Cycle; A:name" },
		{ "wt.team.TeamTemplate", "C:wt.team.TeamTemplate; G:Team; A:name" }
	};

	private static final Object[][] FILTERS = {};

	public Object[][] getContents() {
		return CONTENTS;
	}

	public Object[][] getFilters() {
		return FILTERS;
	}
}
