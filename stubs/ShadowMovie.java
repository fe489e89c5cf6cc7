// Stand-in for the GIF decoder that Movie lacks under Robolectric, the host here: decodes with
// javax.imageio and draws the frame of the set time as a Bitmap.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.metadata.IIOMetadataNode;

@Implements(Movie.class)
public class ShadowMovie {
    // Each frame under the time at which it ends.
    private final TreeMap<Integer, Bitmap> frames = new TreeMap<>();
    private int time;

    @Implementation
    protected static Movie decodeStream(InputStream is) throws Exception {
        var reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(is));
        var constructor = Movie.class.getDeclaredConstructor(long.class);
        constructor.setAccessible(true);
        Movie movie = constructor.newInstance(1L);
        ShadowMovie shadow = Shadow.extract(movie);
        try {
            for (int i = 0, end = 0; i < reader.getNumImages(true); i++) {
                var image = reader.read(i);
                int w = image.getWidth(), h = image.getHeight();
                var tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                var control = (IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0);
                end += control == null ? 0 : 10 * Integer.parseInt(control.getAttribute("delayTime"));
                shadow.frames.put(end, Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h,
                        Bitmap.Config.ARGB_8888));
            }
        } catch (IOException e) {
            return null;
        }
        return movie;
    }

    @Implementation
    protected int width() {
        return frames.firstEntry().getValue().getWidth();
    }

    @Implementation
    protected int height() {
        return frames.firstEntry().getValue().getHeight();
    }

    @Implementation
    protected int duration() {
        return frames.lastKey();
    }

    @Implementation
    protected boolean setTime(int time) {
        this.time = time;
        // Always reports a change, whereas Android's Movie.setTime returns true only when the new
        // time shows a different frame.
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        Integer end = frames.higherKey(time);
        canvas.drawBitmap(frames.get(end == null ? frames.lastKey() : end), x, y, null);
    }
}
