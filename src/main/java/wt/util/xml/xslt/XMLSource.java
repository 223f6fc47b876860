package wt.util.xml.xslt;

import javax.xml.transform.Source;

public interface XMLSource {

   Source getSource();
}
