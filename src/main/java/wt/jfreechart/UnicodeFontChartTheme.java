package wt.jfreechart;

import java.awt.Font;

import org.jfree.chart.StandardChartTheme;

public class UnicodeFontChartTheme extends StandardChartTheme {

    private static final long serialVersionUID = 1L;

    public UnicodeFontChartTheme() {
        super("JFree/Unicode");
        setExtraLargeFont(new Font(Font.DIALOG, Font.BOLD, 20));
        setLargeFont(new Font(Font.DIALOG, Font.BOLD, 14));
        setRegularFont(new Font(Font.DIALOG, Font.PLAIN, 12));
        setSmallFont(new Font(Font.DIALOG, Font.PLAIN, 10));
    }
}
