/*
 * Runnable that writes one progress line, such as "Downloading 3 of 10…", into a status view;
 * because it touches a view, it has to run on the main thread.
 */
package app.firewall;

import android.widget.TextView;

import dev.sydezo.shield.MainActivity;

import java.util.List;

public final class DownloadProgressUpdater implements Runnable {
    public final TextView statusView;
    public final int done;
    public final int total;

    public DownloadProgressUpdater(TextView textView, int i, int i2) {
        this.statusView = textView;
        // done and total are fixed when the object is built, so each progress step needs its own
        // instance.
        this.done = i;
        this.total = i2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        List list = MainActivity.tabs;
        this.statusView.setText("Downloading " + this.done + " of " + this.total + "…");
    }
}
