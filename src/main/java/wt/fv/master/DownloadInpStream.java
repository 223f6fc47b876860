package wt.fv.master;

import java.io.FilterInputStream;
import java.io.InputStream;

public class DownloadInpStream extends FilterInputStream {

    public DownloadInpStream(InputStream in) {
        super(in);
    }
}
