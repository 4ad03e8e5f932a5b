/*
 * Removes the served versions list and the main plugin jar, then checks that getVersion and
 * download report the failure in an error dialog.
 */
package rootpath.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import rootpath.downloader.*;

/** With nothing served; a JVM of its own, as Downloader reads the versions list once. */
public class ServerDownTest {

    @BeforeAll
    static void stopServing() {
        new File(LauncherTest.SERVED, "versions").delete();
        LauncherTest.PLUGIN.delete();
        // The error dialogs need this window to sit over.
        Main.mainFrame = new MainFrame();
    }

    @Test
    void getVersionShowsTheErrorAndReturnsMinusOne() throws Exception {
        // getVersion runs on the common pool because it blocks on its modal error dialog until
        // closeDialog disposes it.
        CompletableFuture<Double> version = CompletableFuture.supplyAsync(() -> Downloader.getVersion("MainPlugin"));
        assertTrue(LauncherTest.closeDialog().startsWith("Error: "));
        assertEquals(-1.0, version.get());
    }

    @Test
    void downloadFromAnUnreachableServerShowsTheError(@TempDir File folder) throws Exception {
        assertThrows(DownloadException.class, () -> Downloader.putFileToLocation(
                Downloader.getResourceJarURL("MainPlugin"), folder + File.separator + "Main.jar"));
        new Thread(Main::load).start();
        // After the folder is chosen, the test expects an error dialog.
        LauncherTest.press("Download", folder);
        assertTrue(LauncherTest.closeDialog().startsWith("Error: "));
    }
}
