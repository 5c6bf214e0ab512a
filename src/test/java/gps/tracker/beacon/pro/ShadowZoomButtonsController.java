package gps.tracker.beacon.pro;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host configuration: Robolectric's own shadow skips ZoomButtonsController's constructor, so the
 * framework's setters throw when osmdroid's MapView calls them. This one completes it.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

    /**
     * Holds the last value given to setVisible, so isVisible reports it.
     */
    private boolean visible;

    /**
     * The empty body skips the framework constructor and all its window setup.
     */
    @Implementation
    protected void __constructor__(View ownerView) {
    }

    /**
     * The zoom setters do nothing; the tests never use the zoom buttons.
     */
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setOnZoomListener(ZoomButtonsController.OnZoomListener listener) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }
}
