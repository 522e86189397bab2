package selromex.com.selromex.Model;

/**
 * Asks the server for a size x size version of a remote image by putting "<size>x<size>/" before
 * the file name (.../covers/a.jpg -> .../covers/500x500/a.jpg). The file name is kept because
 * downloads name the saved file after it. Anything that is not http(s), such as the local path of
 * a downloaded cover, comes back unchanged; null or "" gives null.
 */
public class ImageURLParser {
    public ImageURLParser() {
    }

    public String setSquareImageSize(String imageUrl, int size) {
        if (imageUrl == null || imageUrl.isEmpty()) return null;
        if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) return imageUrl;
        int slash = imageUrl.lastIndexOf('/');
        return imageUrl.substring(0, slash + 1) + size + "x" + size + "/" + imageUrl.substring(slash + 1);
    }
}
