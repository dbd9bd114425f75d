// The start command's host (README: "Start"): Robolectric stands in for the device. Starts the
// backend, broker and lamp stand-ins, launches SplashActivity as the launcher would, follows the
// screens it opens and prints the one it reaches. -Dstart.signedIn=true starts as a signed-in user
// with one bound lamp and a child.
package ai.spirits.bamboo.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cyralor.core.LocalData;
import com.cyralor.core.utils.LocalStoreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StandIns stand = StandIns.start();
        System.out.println("[start] backend " + stand.backend.domain() + ", broker " + stand.broker.url());
        if (Boolean.getBoolean("start.signedIn")) {
            Store.User user = stand.backend.store.addUser("家长", "13900000000");
            Lamp lamp = stand.lamp("AA:BB:CC:DD:EE:01", "v1.0.5");
            stand.backend.store.addDevice(user.id, lamp.deviceNo, lamp.mac, lamp.version);
            stand.backend.store.addChild(lamp.deviceNo, "小明", "1", "2015-06-01");
            LocalStoreUtils store = LocalStoreUtils.getInstance(RuntimeEnvironment.getApplication());
            store.setUserId(user.id);
            store.setSecret(user.secret);
            store.setToken(stand.backend.store.tokenFor(user.id));
            LocalData.setToken(store.getToken());
            System.out.println("[start] signed in as user " + user.id + " with lamp " + lamp.deviceNo);
        }
        Activity screen = Robolectric.buildActivity(ai.spirits.bamboo.android.SplashActivity.class).setup().get();
        System.out.println("[start] launched " + screen.getClass().getSimpleName());
        Intent next;
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(cls, next).setup().get();
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        System.out.println("[start] reached " + screen.getClass().getSimpleName());
        stand.stop();
    }
}
