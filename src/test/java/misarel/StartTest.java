package misarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.misarel.play.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import misarel.clases.Globals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsMainActivityWithItsViews() {
        Activity main = Apps.launch();
        assertTrue(main instanceof MainActivity);
        assertEquals("TAADD", ((TextView) main.findViewById(R.id.main_source)).getText().toString());
        assertEquals("MisaRel 1", ((TextView) main.findViewById(R.id.sidemenu_version)).getText().toString());
        assertEquals(8, Globals.getInstance().getSource());
    }
}
