/*
 * Checks MainActivity's update offer and its exit path against an UpdateStandIn server on the
 * loopback address and an IgmStandIn session. Each update test starts a fresh server, points the
 * vespec.update.url system property at its port and only then builds the activity. The test then
 * polls the main looper with waitFor, because the answer arrives on the app's own threads. The
 * exit test installs a SecurityManager that records the status given to System.exit and throws, so
 * the test JVM keeps running. tearDown stops whatever server the last step left in the field.
 */
package com.RenneBex.vespec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;

import com.RenneBex.vespec.v_igm.connection.SessionManager;

import standin.IgmStandIn;
import standin.UpdateStandIn;

import static com.RenneBex.vespec.Wait.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndExitTest {
    /**
     * The bytes the server hands out as the download; the installer test compares the file passed
     * to the installer against them byte for byte.
     */
    private static final byte[] APK = "an APK from the update stand-in".getBytes();
    private UpdateStandIn server;

    private MainActivity startAgainst(String version) throws Exception {
        // The URL is built from getPort() rather than the 0 passed in, and the property is set
        // before the activity is built so its update check sees this server.
        server = new UpdateStandIn(0, version, APK);
        System.setProperty("vespec.update.url", "http://127.0.0.1:" + server.getPort() + "/api/service/web");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Null when a test has already stopped its last server itself.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void newerVersionIsOfferedAndUpdateDownloadsAndInstallsIt() throws Exception {
        startAgainst("1.0.1");
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message must name the offered version in parentheses.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("(1.0.1)"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The download runs off the main thread, so the installer shows up only later as the
        // application's next started activity.
        waitFor("the installer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent's data is a file path whose content must be exactly the served
        // bytes.
        assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void notNowClosesAndOnlyANewerAnswerOffersAnUpdate() throws Exception {
        startAgainst("1.0.1");
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        // Not now must close the dialog without starting anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        server.stop();
        // Clears the recorded dialog so the later assertNull checks see only dialogs from later
        // starts.
        ShadowAlertDialog.reset();

        noOfferFrom("1.0.0");
        // installed 1.0.10 is newer than 1.0.9, though it sorts lower as text
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.0.10";
        // With 1.0.10 installed, an answer of 1.0.9 must not be offered: compared part by part, 10
        // beats 9, though "1.0.9" sorts after "1.0.10" as text.
        noOfferFrom("1.0.9");

        server = new UpdateStandIn(0, "1.0.1", APK);
        System.setProperty("vespec.update.url", "http://127.0.0.1:" + server.getPort() + "/api/service/web");
        // The server is stopped before the activity starts, so the check meets a port nobody
        // answers.
        server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // A failed check must show no dialog and must not close the menu.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(main.isFinishing());
        // Already stopped, so tearDown must not stop it again.
        server = null;
    }

    /** Starts the menu against a server of that version; it answers, and no update is offered. */
    private void noOfferFrom(String version) throws Exception {
        startAgainst(version);
        // The answered counter reaching 1 shows the server replied; the sleep and idle after it
        // give the app time to post a dialog if it were going to.
        waitFor("the update answer", () -> server.answered.get() == 1, 10000);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        server.stop();
    }

    @Test
    public void backAsksAndYesLogsOutAndExits() throws Exception {
        IgmStandIn igm = new IgmStandIn(Paths.get("stubs/standin/igm-data.txt"));
        igm.start();
        // A session must exist before the menu starts, so that confirming exit has one to log out.
        assertTrue(SessionManager.getInstance().login("IGM", "127.0.0.1", "tech", "veex123"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative answer to the back dialog keeps the activity alive.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // An array so the anonymous SecurityManager can write the status back.
        int[] exitStatus = { -1 };
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission, including restoring the previous manager below; only
            // exit is intercepted.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing stops System.exit from ending the JVM; the exception surfaces from
                // performClick or idle and is caught below.
                throw new SecurityException("exit");
            }
        });
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally so a failed click cannot leave the intercepting manager in place
            // for later tests.
            System.setSecurityManager(previous);
        }
        assertTrue(main.isFinishing());
        assertEquals(0, exitStatus[0]);
        waitFor("the logout", () -> !igm.isLoggedIn("tech"), 10000);
        igm.close();
    }
}
