// Stand-in for PhotoView's PhotoViewAttacher (uk.co.senab.photoview): no pinch-zoom, the image view is left as it is.
package uk.co.senab.photoview;

import android.widget.ImageView;

public class PhotoViewAttacher {
    public PhotoViewAttacher(ImageView imageView) {
    }

    public void update() {
    }
}
