/*
 * Checks that a fresh start, with every permission granted before launch, opens the server address
 * dialog within 5 s; try-with-resources closes the AppHost.
 */
package ru.jalvorio.svidu;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dialogs.ServerHostnameDialog;
import ru.jalvorio.svidu.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheServerAddressDialog() throws Exception {
        try (AppHost host = new AppHost(RuntimeEnvironment.getApplication())) {
            // Granted first, so no permission prompt has to be answered.
            host.grantAll();
            MainActivity activity = host.launch();
            assertTrue(AppHost.runUntil(5000, AppHost.dialogOpen(activity, ServerHostnameDialog.class)));
        }
    }
}
