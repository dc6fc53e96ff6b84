/*
 * Checks three things: the launcher intent resolves to Home, starting Home creates the
 * notification channel, and each of the five Home buttons starts its own screen. Buttons and
 * expected screens are paired by index in two parallel arrays, so both must keep the same length
 * and order.
 */
package com.lorroria.android.ebp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lorroria.android.ebp.blacklist.BlackList;
import com.lorroria.android.ebp.helpers.MyConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends HostTest {
    @Test
    public void launcherOpensHomeWhoseButtonsOpenEachScreen() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity in this package that answers the launcher intent; the assert
        // fails if another launcher activity comes first.
        String name = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        assertEquals(Home.class.getName(), name);

        Activity home = Robolectric.buildActivity(Home.class, launcher).setup().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A non-null channel shows that Home registers the channel during setup.
        assertNotNull(nm.getNotificationChannel(MyConstant.ANDROID_CHANNEL_ID));

        int[] buttons = {R.id.btnHomeSmsManager, R.id.btnHomeBlackList, R.id.btnHomeBlockedCalls, R.id.btnHomeBlockedSMS, R.id.btnHomeSettings};
        Class<?>[] screens = {MySmsManager.class, BlackList.class, BlockedCalls.class, BlockedSMS.class, MySettings.class};
        // At i = 0 the button is btnHomeSmsManager and the screen is MySmsManager, the only start
        // with a non-negative request code. For i = 1 to 4 a plain startActivity records request
        // code -1.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // Only the SMS manager is started for a result, so it knows Home called it.
            assertEquals(i == 0, shadowOf(home).getNextStartedActivityForResult().requestCode >= 0);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }

    }
}
