package appstate;

import android.content.Context;
import android.view.View;

/**
 * An empty view that tells its listener when the window that holds it, and so the app, gains or
 * loses focus.
 */
public class AppStateView extends View {

    public interface AppStateListener {
        void onAppStateChanged(boolean gainedFocus);
    }

    private final AppStateListener listener;

    public AppStateView(Context context, AppStateListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        listener.onAppStateChanged(hasWindowFocus);
    }
}
