package pk.renredor.alarmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pk.renredor.alarmo.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnEmptyDatabaseWithNoAlarmTextAndDrawerMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView noAlarm = activity.findViewById(R.id.tvNoAlarm);
        assertEquals(View.VISIBLE, noAlarm.getVisibility());
        assertEquals("No alarm set", noAlarm.getText().toString());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(R.id.nav_home, drawer.getItem(0).getItemId());
        assertTrue(drawer.getItem(0).isChecked());
        assertTrue(drawer.findItem(R.id.nav_about_us).isVisible());
    }
}
