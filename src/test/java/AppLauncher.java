import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.startup.InitializationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.example.unitv.R;
import com.example.unitv.db.DatabaseManager;
import com.example.unitv.ui.SplashActivity;
import com.example.unitv.util.IptvSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Executors;

/**
 * Starts the app under Robolectric as Android would, against the server at the api_url string
 * (start stubs/StubServer.java first), and prints its log and outcome. Not part of the test suite:
 * run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /** Starts the app as Android does: manifest providers first, then the launcher activity. */
    static SplashActivity start() {
        // Android creates the manifest's providers when the app starts; this one starts WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.example.unitv.androidx-startup");
        // A TV is driven by the D-pad, not in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        SplashActivity activity = start();

        Intent started = null;
        View panel = activity.findViewById(R.id.authentication_panel);
        for (int i = 0; i < 600 && started == null && panel.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(50);
        }
        IptvSettings settings = new IptvSettings(app);
        int streams = Executors.newSingleThreadExecutor().submit(() -> DatabaseManager.getInstance(app)
                .getDatabase().liveStreamDao().getAll().size()).get();
        System.out.println("Settings stored: server=" + settings.getServerUrl() + " username=" + settings.getUsername()
                + " password stored=" + (settings.getPassword() != null));
        System.out.println("Streams in the database: " + streams);
        System.out.println(started != null ? "Activity started: " + started.getComponent().getClassName()
                : panel.getVisibility() == View.VISIBLE ? "Login panel shown" : "Nothing happened within 30 s");
    }
}
