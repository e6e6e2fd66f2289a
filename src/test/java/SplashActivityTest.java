/*
 * Each test launches through AppLauncher.start and then polls with await until the outcome it
 * expects appears in a view, toast, preference, table count, cache folder or WorkManager record.
 * Covered paths are a stored login with and without fresh streams, MAC login, manual login through
 * the on-screen keys, a failed sync, D-pad handling and MAC field formatting. The After method
 * closes the database and resets the database, WorkManager and startup singletons, so each test
 * builds fresh ones for its own application.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.example.unitv.R;
import com.example.unitv.auth.UnifiedAuthenticationManager;
import com.example.unitv.db.DatabaseManager;
import com.example.unitv.db.LiveStream;
import com.example.unitv.ui.MainActivity;
import com.example.unitv.ui.SplashActivity;
import com.example.unitv.util.IptvSettings;
import com.example.unitv.worker.SyncStreamsWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts SplashActivity as a user would, against the stub server of stubs/ on 127.0.0.1:8080. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Used to set last_sync_time 23 or 25 hours back, on either side of the 24-hour limit that the
     * tests expect.
     */
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    private StubServer server;
    private Application app;
    /**
     * Set by launch and read by every view lookup, so the helpers below need launch to have run
     * first.
     */
    private SplashActivity activity;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Accounts are added before start so that they exist for the app's first request.
        server = new StubServer(Paths.get("stubs", "data"));
        // The on-screen keyboard types upper case.
        server.accounts.setProperty("user.DEMO", "123");
        server.start(8080);
    }

    @After
    public void stopServer() throws Exception {
        // Lets running workers end before the next test, so none of them writes into its app.
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        // Cancels all queued and periodic work, and waits until the cancellation is recorded,
        // before the executor is shut down.
        workManager.cancelAllWork().getResult().get();
        // Shutting down WorkManager's executor and waiting up to 20 s lets a worker that is still
        // running finish its database and file writes before the database is closed below.
        ExecutorService workers = (ExecutorService) workManager.getConfiguration().getExecutor();
        workers.shutdown();
        workers.awaitTermination(20, TimeUnit.SECONDS);
        server.stop();
        DatabaseManager.getInstance(app).getDatabase().close();
        // Clearing these static fields makes the next test's getInstance calls and
        // AppLauncher.start build a new database, WorkManager and startup initializer for its own
        // application.
        clearStatic(DatabaseManager.class, "instance");
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(WorkManagerImpl.class, "sDelegatedInstance");
        clearStatic(Class.forName("androidx.startup.AppInitializer"), "sInstance");
    }

    @Test
    public void storedLoginWithoutStreamsSyncsThenOpensMain() {
        storeLogin();
        launch();

        awaitMain();
        assertEquals(2, count("live_streams"));
        // The icons are downloaded by a worker after main opens, so this waits rather than
        // asserting at once.
        await(() -> iconFiles("channel_icons") == 2);
        assertTrue(app.getSharedPreferences("unitv_prefs", 0).getLong("last_sync_time", 0) > 0);
        assertEquals(1, work("football_sync").size());
    }

    @Test
    public void macLoginStoresCredentialsAndOpensMain() throws Exception {
        // Registers the MAC that getDeviceMacAddress reads on this machine with the server, mapped
        // to DEMO, so the automatic MAC login at launch succeeds.
        server.accounts.setProperty("mac." + UnifiedAuthenticationManager.getDeviceMacAddress(), "DEMO");
        // The first stream check waits for the database until the MAC answer has come, so both checks find no streams.
        synchronized (DatabaseManager.class) {
            launch();
            await(() -> new IptvSettings(app).getUsername() != null);
        }

        awaitMainWithLoginStored();
        // WorkManager tags each request with its worker's class name, so this counts the stream
        // syncs that were enqueued: exactly one.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(SyncStreamsWorker.class.getName()).get().size());
    }

    @Test
    public void refusedMacShowsUsernameAndPasswordRows() {
        // No MAC account is registered here, so the automatic login is refused and the panel opens
        // in username and password mode.
        launchToLoginPanel();
        assertEquals(View.VISIBLE, view(R.id.linear_layout_username).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.linear_layout_password).getVisibility());
        assertEquals(View.GONE, view(R.id.linear_layout_mac_address).getVisibility());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void manualLoginWithKeyboardOpensMain() {
        launchToLoginPanel();

        type("DEMO");
        view(R.id.btn_authenticate).performClick();
        type("123");
        view(R.id.btn_authenticate).performClick();

        awaitMainWithLoginStored();
    }

    @Test
    public void manualLoginRefusalsToastAndStay() {
        launchToLoginPanel();

        type("DEMO");
        view(R.id.btn_authenticate).performClick();
        // A second press while the password is still empty gives the fill-in toast, checked at
        // once without waiting.
        view(R.id.btn_authenticate).performClick();
        assertEquals("Por favor, preencha os campos necessários", ShadowToast.getTextOfLatestToast());

        // Password 9 is wrong for DEMO; the refusal comes back from a background request, hence
        // the wait for a second toast.
        type("9");
        view(R.id.btn_authenticate).performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Falha na autenticação: Usuário ou senha inválidos", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void failedStreamsSyncToastsShowsLoginAndALoginSyncsAgain() throws Exception {
        storeLogin();
        // With the server down, the stored login's stream sync fails and the splash falls back to
        // the login panel.
        server.stop();
        launchToLoginPanel();
        assertEquals("Falha na sincronização dos canais", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // Restarting on the same port lets the manual login reach the server again and sync.
        server.start(8080);
        type("DEMO");
        view(R.id.btn_authenticate).performClick();
        type("123");
        view(R.id.btn_authenticate).performClick();
        awaitMain();
    }

    @Test
    public void streamsSyncedWithin24HoursOpenMainWithoutSync() throws Exception {
        storeLogin();
        // At 23 hours the streams count as fresh: main opens with no sync, no football sync is
        // scheduled, and the one old stream stays alone.
        storeStreamAndSyncTime(System.currentTimeMillis() - 23 * HOUR);
        launch();

        awaitMain();
        assertTrue(work("football_sync").isEmpty());
        assertEquals(1, count("live_streams"));
    }

    @Test
    public void staleStreamsOpenMainAtOnceAndSyncInBackground() throws Exception {
        storeLogin();
        // At 25 hours main opens at once, and the table counts, the new sync time and the football
        // images only appear afterwards, in the background.
        long lastSync = System.currentTimeMillis() - 25 * HOUR;
        storeStreamAndSyncTime(lastSync);
        launch();

        awaitMain();
        assertTrue(app.getSharedPreferences("unitv_prefs", 0).getLong("last_sync_time", 0) > lastSync);
        assertEquals(1, work("football_sync").size());
        await(() -> count("live_streams") == 2 && count("epg_programs") == 3 && count("football_games") == 2);
        await(() -> iconFiles("fragment_images") == 2);
        // Channel icons are not preloaded on this path, so channel_icons stays empty.
        assertEquals(0, iconFiles("channel_icons"));
    }

    @Test
    public void versionLabelShowsVersionName() {
        launch();
        assertEquals("v1.4.2", ((TextView) view(R.id.textView17)).getText().toString());
    }

    @Test
    public void dpadEnterMovesToPasswordLogsInAndCancelClears() {
        launchToLoginPanel();
        type("DEMO");
        // D-pad centre on the username field moves input to the password field, as the next keys
        // typed show.
        enter(R.id.et_username);
        type("12");
        assertEquals("12", text(R.id.et_password));

        enter(R.id.btn_cancel);
        assertEquals("", text(R.id.et_username));
        assertEquals("", text(R.id.et_password));

        enter(R.id.btn_authenticate);
        // Two presses with both fields empty end in the fill-in toast.
        enter(R.id.btn_authenticate);
        assertEquals("Por favor, preencha os campos necessários", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void macFieldFormatsPairsAndBackspaceRemovesOneDigit() {
        launch();
        view(R.id.linear_layout_mac_address).setVisibility(View.VISIBLE);
        view(R.id.et_mac_address).requestFocus();

        // The G is dropped, and a colon goes after every two kept characters: AB1GCDE keeps
        // AB1CDE, shown as AB:1C:DE.
        type("AB1GCDE");
        assertEquals("AB:1C:DE", text(R.id.et_mac_address));
        view(R.id.backspace_btn_splash).performClick();
        // Backspace removes a single character, not a whole pair.
        assertEquals("AB:1C:D", text(R.id.et_mac_address));
        type("0123456789");
        // Input stops at twelve characters: D0, 12, 34 and 56 complete the six pairs, and 789 is
        // dropped.
        assertEquals("AB:1C:D0:12:34:56", text(R.id.et_mac_address));
    }

    private void launch() {
        activity = AppLauncher.start();
    }

    private void launchToLoginPanel() {
        launch();
        // The panel is shown only after the automatic login attempt has ended, so this waits up to
        // await's 20 s.
        await(() -> view(R.id.authentication_panel).getVisibility() == View.VISIBLE);
    }

    /**
     * Every successful login path has to leave the panel URL, username and password in
     * IptvSettings.
     */
    private void awaitMainWithLoginStored() {
        awaitMain();
        IptvSettings settings = new IptvSettings(app);
        assertEquals("http://127.0.0.1:8080/", settings.getServerUrl());
        assertEquals("DEMO", settings.getUsername());
        assertEquals("123", settings.getPassword());
    }

    private void storeLogin() {
        IptvSettings settings = new IptvSettings(app);
        settings.setServerUrl("http://127.0.0.1:8080/");
        settings.setUsername("DEMO");
        settings.setPassword("123");
    }

    /**
     * The insert runs off the main thread because Room rejects main-thread queries, and get waits
     * so the row exists before launch; commit writes the sync time at once.
     */
    private void storeStreamAndSyncTime(long lastSync) throws Exception {
        LiveStream stream = new LiveStream();
        stream.streamId = 101;
        stream.name = "Antigo";
        Executors.newSingleThreadExecutor().submit(() -> DatabaseManager.getInstance(app).getDatabase()
                .liveStreamDao().insertAll(Collections.singletonList(stream))).get();
        app.getSharedPreferences("unitv_prefs", 0).edit().putLong("last_sync_time", lastSync).commit();
    }

    /**
     * Presses on-screen keys by resource name: a digit maps to its word, so 3 gives
     * three_btn_splash, and a letter to its lower case, so D gives d_btn_splash.
     */
    private void type(String keys) {
        String[] digits = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"};
        for (char key : keys.toCharArray()) {
            String name = Character.isDigit(key) ? digits[key - '0'] : String.valueOf(Character.toLowerCase(key));
            view(app.getResources().getIdentifier(name + "_btn_splash", "id", app.getPackageName())).performClick();
        }
    }

    private void enter(int id) {
        view(id).requestFocus();
        // Sends only the key-down of D-pad centre.
        view(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((EditText) view(id)).getText().toString();
    }

    private void awaitMain() {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Consuming the intent after the peek means that later peeks in the same test see only
        // newer starts.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Counts through the open helper's raw database instead of a DAO, so any table can be checked
     * by name.
     */
    private int count(String table) {
        try (Cursor cursor = DatabaseManager.getInstance(app).getDatabase().getOpenHelper()
                .getReadableDatabase().query("SELECT COUNT(*) FROM " + table)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private int iconFiles(String dir) {
        // A folder that was never created lists as null and counts as zero files.
        String[] files = new File(app.getCacheDir(), dir).list();
        return files == null ? 0 : files.length;
    }

    private List<WorkInfo> work(String uniqueName) {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get();
        } catch (Exception e) {
            // Wraps the future's checked exceptions so that the helper can be used directly inside
            // assertions.
            throw new AssertionError(e);
        }
    }

    /**
     * Polls every 50 ms for up to 20 s, idling the main looper each round so that posted callbacks
     * and toasts run; when time runs out the assertion fails.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Sets a private static field to null by reflection, which is how the library singletons are
     * reset between tests.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
