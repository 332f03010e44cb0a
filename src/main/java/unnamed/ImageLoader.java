package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Opens resources by pool slot (ResourceLoader implements it); a missing resource gives null.
 */
public interface ImageLoader {

    Image loadImage(int index);

    InputStream openStream(int index);
}
