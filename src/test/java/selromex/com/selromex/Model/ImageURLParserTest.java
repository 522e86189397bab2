/*
 * Checks how ImageURLParser.setSquareImageSize rewrites cover references: remote URLs get a size
 * folder, a local file path stays as it is, and null or empty input gives null. It also checks the
 * parser-then-ImageLoader chain ends in a file URI for Picasso.
 */
package selromex.com.selromex.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selromex.com.selromex.helpers.ImageLoader;

@RunWith(RobolectricTestRunner.class)
public class ImageURLParserTest {
    private final ImageURLParser parser = new ImageURLParser();

    @Test
    public void remoteCoverAsksForSquareSizeAndKeepsFileName() {
        // The size goes in as a new last folder before the file name: covers/a.jpg at 500 becomes
        // covers/500x500/a.jpg.
        assertEquals("http://localhost:18080/media/covers/500x500/a.jpg",
                parser.setSquareImageSize("http://localhost:18080/media/covers/a.jpg", 500));
        assertEquals("https://cdn.example.com/c/200x200/b.png", parser.setSquareImageSize("https://cdn.example.com/c/b.png", 200));
    }

    @Test
    public void localCoverIsLeftAsIsAndLoadsAsFile() {
        String path = "/data/user/0/selromex.com.selromex/files/Pictures/a.jpg";
        assertEquals(path, parser.setSquareImageSize(path, 500));
        // The chain the screens use for Picasso.
        assertEquals("file://" + path, new ImageLoader().loadSongImage(parser.setSquareImageSize(path, 500)));
        // ImageLoader also turns null into null, so the chain never hands Picasso an empty string.
        assertNull(parser.setSquareImageSize("", 500));
        assertNull(parser.setSquareImageSize(null, 500));
    }
}
