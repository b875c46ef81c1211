// Stand-in for the unpublished image picker library's image model (also imported as
// photo.selector.model and data.image.model): one picked image, by its file path or URL.
package lib.imagepicker.model;

import java.io.Serializable;

public class ImageItem implements Serializable {
    private String originalPath;

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getPath() {
        return originalPath;
    }

    /** The image as a URI for the image loader: a URL as it is, a file path as file://. */
    public String getUrl() {
        if (originalPath == null || originalPath.contains("://")) {
            return originalPath;
        }
        return "file://" + originalPath;
    }
}
