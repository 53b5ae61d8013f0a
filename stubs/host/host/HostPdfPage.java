// Stand-in for a page of the device's PDF renderer (see HostPdfRenderer): its size in points, and
// a blank rendering. Registered in robolectric.properties.
package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfRenderer.Page.class)
public class HostPdfPage {
    private int index;
    private int width;
    private int height;

    void open(int index, int width, int height) {
        this.index = index;
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        // A blank page leaves the bitmap as the caller prepared it.
    }

    @Implementation
    protected void close() {}
}
