/*
 * Stand-in for the system's half of TileService.startActivityAndCollapse (API 34+), which is not
 * there under Robolectric: like the system, it starts the PendingIntent the tile hands it.
 */
package stubs;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowTileHost extends ShadowTileService {
    /**
     * Only sends the intent; the system also collapses the shade.
     */
    @Implementation(minSdk = 34)
    protected void startActivityAndCollapse(PendingIntent intent) throws Exception {
        intent.send();
    }
}
