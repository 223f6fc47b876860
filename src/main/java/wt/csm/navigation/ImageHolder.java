package wt.csm.navigation;

import java.io.Serializable;

public class ImageHolder implements Serializable {

    static final long serialVersionUID = 1;

    private byte[] imageBytes;

    public ImageHolder(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }
}
