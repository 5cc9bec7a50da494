package com.RenneBex.vespec;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.RenneBex.vespec.RealWORX.RealWORXLoginActivity;
import com.RenneBex.vespec.spectrum380.ConnectActivity;
import com.RenneBex.vespec.v_igm.LoginActivity;
import com.veex.vespec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void menuShowsVersionAndOpensEachTool() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("VeSpec V 1.0.0", ((TextView) main.findViewById(R.id.textView2)).getText().toString());
        assertEquals(main.getString(R.string.app_copyright), ((TextView) main.findViewById(R.id.textView1)).getText().toString());

        ListView menu = main.findViewById(R.id.listView1);
        assertEquals(3, menu.getAdapter().getCount());
        Class<?>[] screens = { LoginActivity.class, ConnectActivity.class, RealWORXLoginActivity.class };
        for (int i = 0; i < screens.length; i++) {
            menu.performItemClick(null, i, i);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(screen.isFinishing());
        }
    }
}
