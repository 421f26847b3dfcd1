/*
 * Robolectric tests that drive the app's screens by clicks, NFC tag intents and scanner
 * broadcasts, against StubServer started on a free port before each test. Each test first writes
 * that server's login address to a.txt, since the app reads the server address from there. Screens
 * the app starts are taken from the application shadow's queue of started intents and built by
 * hand; because the app makes its requests on worker threads, waitFor and waitForStart poll while
 * idling the main looper so posted toasts and starts run.
 */
package com.example.www.assemble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.StubServer;

/** The app's jobs, each started as a user starts it, against the stub server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private HttpServer server;
    private String address;
    private Application app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests don't clash over one.
        server = StubServer.start(0);
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/assemble/login.php";
        app = RuntimeEnvironment.getApplication();
        setAddress(address);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void settingsAreSavedAndShownByLogin() {
        Login login = launch();
        login.findViewById(R.id.setting).performClick();
        // The settings button finishes Login and starts Setting, whose intent next() picks up.
        assertTrue(login.isFinishing());

        Setting setting = Robolectric.buildActivity(Setting.class, next()).setup().get();
        EditText url = setting.findViewById(R.id.setUrl);
        assertEquals(address, url.getText().toString());
        url.setText("http://127.0.0.1:8080/assemble/login.php");
        ((EditText) setting.findViewById(R.id.setMoshi)).setText("装配");
        setting.findViewById(R.id.save).performClick();
        assertTrue(setting.isFinishing());

        login = Robolectric.buildActivity(Login.class, next()).setup().get();
        assertEquals("http://127.0.0.1:8080/assemble/login.php", text(login, R.id.Url));
        // Url2 must show the text before the first lowercase a, the same base OperationOption cuts
        // from a.txt.
        assertEquals("http://127.0.0.1:8080/", text(login, R.id.Url2));
        assertEquals("装配", text(login, R.id.moshi));
    }

    @Test
    public void passwordLoginOpensTheMenu() {
        // Number 1001 and password 123456 must match a staff row that StubServer reads from
        // stubs/data.txt.
        Intent menu = login("1001", "123456");
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(OperationOption.class.getName(), menu.getComponent().getClassName());
        assertEquals("1001", menu.getStringExtra("CardNum"));
        assertTrue(menu.getStringExtra("result").contains("包装检查"));
    }

    @Test
    public void loginErrorsShowTheReplyAndStartLoginAnew() {
        // A wrong password gets an Error reply; the reply is shown and Login starts itself again.
        Intent again = login("1001", "000000");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Error"));
        assertEquals(Login.class.getName(), again.getComponent().getClassName());

        // Nothing is expected to listen on port 1, so the connection fails and the error toast
        // appears while the login form stays visible.
        setAddress("http://127.0.0.1:1/assemble/login.php");
        Login down = launch();
        down.findViewById(R.id.login_btnLogin).performClick();
        waitFor(() -> "登录错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, down.findViewById(R.id.login_linearLayout).getVisibility());

        // The server answers a path not ending in .php with 404 Not Found, which the app reports
        // with the same toast as an unreachable server.
        setAddress(address.replace("login.php", "login.html"));
        login("1001", "123456");
        assertEquals("登录错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardLoginOpensTheOwnersMenu() {
        // Declaring the NFC feature lets the tag screen get an adapter; cardLoginWithoutNfc leaves
        // it out to reach the no-NFC branch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Intent tag = tagIntent(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3});
        // Checks that the manifest routes a tag-discovered intent for this package to NFCActivity.
        assertEquals(NFCActivity.class.getName(),
                app.getPackageManager().resolveActivity(tag, 0).activityInfo.name);
        NFCActivity nfc = Robolectric.buildActivity(NFCActivity.class, tag).setup().get();
        // The login request runs on another thread, so this waits for the menu to start.
        Intent menu = waitForStart();
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(OperationOption.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getStringExtra("result").contains("包装检查"));
        assertTrue(nfc.isFinishing());
    }

    @Test
    public void cardLoginErrors() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Card id 01020304 matches no staff card, so the server replies with Error and the tag
        // screen closes.
        NFCActivity unknown = Robolectric.buildActivity(NFCActivity.class, tagIntent(new byte[]{1, 2, 3, 4})).setup().get();
        waitFor(() -> unknown.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Error"));

        setAddress("http://127.0.0.1:1/assemble/login.php");
        NFCActivity down = Robolectric.buildActivity(NFCActivity.class, tagIntent(new byte[]{1, 2, 3, 4})).setup().get();
        waitFor(() -> down.isFinishing());
        assertEquals("登录错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardLoginWithoutNfc() {
        NFCActivity none = Robolectric.buildActivity(NFCActivity.class, tagIntent(new byte[]{1, 2, 3, 4})).setup().get();
        assertEquals("设备不支持NFC", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void menuStartsEachEntrysScreenAndCloses() {
        OperationOption menu = Robolectric.buildActivity(OperationOption.class, login("1001", "123456")).setup().get();
        ListView list = menu.findViewById(R.id.listView);
        assertEquals("总装检查", list.getAdapter().getItem(0));
        assertEquals("工号：1001", text(menu, R.id.numtext));
        // Expects the first four entries to carry codes 1 to 4, which OperationOption maps to
        // Scan, Scan2, Scan and Scan3.
        Class<?>[] screens = {Scan.class, Scan2.class, Scan.class, Scan3.class};
        for (int i = 0; i < screens.length; i++) {
            // Codes 1 to 4 start their screen synchronously, so next() finds the intent without
            // waiting.
            shadowOf(list).performItemClick(i);
            Intent scan = next();
            assertEquals(screens[i].getName(), scan.getComponent().getClassName());
            // The server builds each entry's URL from the request's Host header and the page in
            // its data.
            assertTrue(scan.getStringExtra("location").endsWith("/assemble/check.php"));
            assertEquals("1001", scan.getStringExtra("CardNum"));
        }
        // Entry 4 has code 5, whose reply from check_ok_2.php starts a new menu from a worker
        // thread.
        shadowOf(list).performItemClick(4);
        Intent fun5 = waitForStart();
        assertEquals(OperationOption.class.getName(), fun5.getComponent().getClassName());
        assertTrue(fun5.getStringExtra("result").contains("返修检查"));

        menu.findViewById(R.id.close).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void scanAndTickTheChecklist() {
        OperationOption menu = Robolectric.buildActivity(OperationOption.class, login("1001", "123456")).setup().get();
        shadowOf((ListView) menu.findViewById(R.id.listView)).performItemClick(0);
        // setup() runs onResume, which registers the scan receiver; broadcasts sent before that
        // would be missed.
        Scan scan = Robolectric.buildActivity(Scan.class, next()).setup().get();

        Check check = Robolectric.buildActivity(Check.class, scan("6901234567892")).setup().get();
        assertEquals("6901234567892", text(scan, R.id.context));
        ListView rows = check.findViewById(R.id.listView2);
        assertEquals("2 线束连接", rows.getAdapter().getItem(1));
        // Ticks come from the server's state: the first item starts ticked in its data, the second
        // not.
        assertTrue(rows.isItemChecked(0));
        assertFalse(rows.isItemChecked(1));
        rows.setItemChecked(1, true);
        // Submitting sends the ticked rows; the server's _ok page records them, so the rescan
        // below sees item 1 ticked too.
        check.findViewById(R.id.button3).performClick();
        waitFor(() -> check.isFinishing());
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());

        rows = Robolectric.buildActivity(Check.class, scan("6901234567892")).setup().get().findViewById(R.id.listView2);
        assertTrue(rows.isItemChecked(0) && rows.isItemChecked(1) && !rows.isItemChecked(2));

        // Pointing location at port 1 makes the submission fail; the checklist must then stay
        // open.
        Intent down = scan("6901234567892").putExtra("location", "http://127.0.0.1:1/assemble/check.php");
        Check failing = Robolectric.buildActivity(Check.class, down).setup().get();
        failing.findViewById(R.id.button3).performClick();
        waitFor(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(failing.isFinishing());

        // An unknown barcode gets an Error reply, which Scan shows as a toast without starting
        // Check; the Scan built above is still resumed, so its receiver is registered.
        sendScan("123");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("Error"));
    }

    private void setAddress(String url) {
        // Mode 0 is MODE_PRIVATE, so each call replaces the file.
        try (FileOutputStream out = app.openFileOutput("a.txt", 0)) {
            out.write(url.getBytes());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app as its launcher icon does. */
    private Login launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the manifest's launcher activity is Login.
        assertEquals(Login.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(Login.class, launcher).setup().get();
    }

    /** Logs in on the launcher screen and returns the screen it starts. */
    private Intent login(String number, String password) {
        Login login = launch();
        ((EditText) login.findViewById(R.id.login_edtId)).setText(number);
        ((EditText) login.findViewById(R.id.login_edtPwd)).setText(password);
        login.findViewById(R.id.login_btnLogin).performClick();
        return waitForStart();
    }

    private Intent scan(String barcode) {
        sendScan(barcode);
        return waitForStart();
    }

    private void sendScan(String barcode) {
        app.sendBroadcast(new Intent("scan.rcv.message")
                .putExtra("barocode", barcode.getBytes()).putExtra("length", barcode.length()));
        // Idling the main looper delivers the broadcast, so the receiver has run when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent tagIntent(byte[] id) {
        // Tag has no public constructor; its hidden createMockTag factory is called reflectively
        // with one technology entry and empty extras.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, id), ClassParameter.from(int[].class, new int[]{1}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}), ClassParameter.from(long.class, 0L));
        // setPackage keeps resolution of the intent within this app.
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .setPackage("com.example.www.assemble");
    }

    private Intent next() {
        // Removes and returns the oldest started intent, or null when none is queued.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent waitForStart() {
        // peek leaves the intent in the queue so next() can take it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return next();
    }

    private static void waitFor(BooleanSupplier done) {
        // Fails with an assertion after 10 seconds; each round idles the main looper so toasts and
        // starts posted by worker threads run, then sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
