package selromex.com.selromex.helpers;

/**
 * Turns a cover reference into what Picasso.load(String) accepts: a downloaded cover is a bare
 * absolute path and gets "file://"; null or "" gives null (Picasso rejects ""); URLs pass as they
 * are.
 */
public class ImageLoader {
    public ImageLoader() {
    }

    public String loadSongImage(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) return null;
        return imageUrl.startsWith("/") ? "file://" + imageUrl : imageUrl;
    }
}
