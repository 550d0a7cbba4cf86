/*
 * Loads resources from the root of the jar through one lazily created shared loader: readBytes
 * copies a resource's stream into a byte array, and readImage decodes those bytes as an image.
 */
package app.bubbles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources from the jar.
 */
public final class ResourceLoader {

    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /** Returns all bytes of the resource name, or null where the jar lacks it. */
    public byte[] readBytes(String name) {
        // The leading slash makes the name absolute, so it resolves from the jar root rather than
        // from this class's package.
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Copies 1024-byte chunks until read reports end of stream with -1.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public Image readImage(String name) {
        byte[] data = readBytes(name);
        return Image.createImage(data, 0, data.length);
    }
}
