package android.os.enginep2p;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(EngineTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsBothServerChoices() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(ServerConfig.get(2).displayName,
                ((TextView) splash.findViewById(R.id.splash_server_2)).getText().toString());
        assertEquals(ServerConfig.get(7).displayName,
                ((TextView) splash.findViewById(R.id.splash_server_7)).getText().toString());
    }
}
