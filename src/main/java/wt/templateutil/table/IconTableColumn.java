package wt.templateutil.table;

public class IconTableColumn extends HTMLTableColumn {
}
