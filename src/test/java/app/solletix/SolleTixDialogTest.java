package app.solletix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolleTixDialogTest {

    @Test
    public void smoke() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SolleTixDialog dialog = SolleTixDialog.showDialog(activity, false, 0.5f, 0.5f, new SolleTixDialog.SolleTixListener() {
            public void onDismissed() { }
            public void onResult(boolean result) { }
        });
        assertTrue(dialog.isShowing());
    }
}
