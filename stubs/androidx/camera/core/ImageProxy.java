// Stands in for CameraX's androidx.camera.core.ImageProxy (androidx.camera:camera-core is not served
// here): only the members the scanner code calls.
package androidx.camera.core;

import android.media.Image;

import java.nio.ByteBuffer;

public interface ImageProxy {

    int getFormat();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    Image getImage();

    interface PlaneProxy {

        ByteBuffer getBuffer();

        int getRowStride();
    }
}
