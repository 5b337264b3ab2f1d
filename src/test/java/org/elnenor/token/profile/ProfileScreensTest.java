package org.elnenor.token.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.network.NetworkConfig;
import org.elnenor.token.testsupport.BiometricAnswer;
import org.elnenor.token.testsupport.TestDevice;
import org.elnenor.token.utils.SecureStorage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;
import support.HelpSupportFragment;

/**
 * The profile tab and the screens its menu opens, for a user whose details are stored on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start(0);
        NetworkConfig.setBaseUrl(StubServer.baseUrl());
        TestDevice.setUp();
        SecureStorage storage = SecureStorage.getInstance(RuntimeEnvironment.getApplication());
        storage.putEncryptedString("USER_NAME", "Asha Rao");
        storage.putEncryptedString("PHONE_NUMBER", "9876543210");
        storage.putEncryptedString("USER_VPA", "asha@tsp");
        storage.putEncryptedString("USER_WALLET_ADDRESS", "asha");
        storage.putEncryptedString("KYC_COMPLETED", "FULL");
        storage.putEncryptedString("PF_RECOVERY_CODE",
                Base64.encodeToString("river stone maple".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
        StubServer.stop();
    }

    @Test
    public void profileTabShowsTheUserAndTheWholeMenu() {
        openProfileTab();
        assertEquals("Asha Rao", text(R.id.tv_user_name));
        assertTrue(text(R.id.tv_mobile_no), text(R.id.tv_mobile_no).endsWith("******3210"));
        RecyclerView menu = activity.findViewById(R.id.rv_menu);
        assertEquals(7, menu.getAdapter().getItemCount());
    }

    @Test
    public void eachMenuItemOpensItsScreenAndBackReturnsToTheProfile() {
        Object[][] items = {
                {"About wallet", ProfileFragment.class},
                {"Bank details", LinkedBanksFragment.class},
                {"Transaction history", TransactionHistoryFragment.class},
                {"PIN settings", WalletPinFragment.class},
                {"Recovery code", RecoveryCodeFragment.class},
                {"Help & support", HelpSupportFragment.class},
        };
        for (Object[] item : items) {
            openProfileTab();
            tapMenu((String) item[0]);
            assertEquals((String) item[0], item[1], shown().getClass());
            activity.onBackPressed();
            idle();
            assertTrue(item[0] + " back", shown() instanceof ProfileFragment2);
        }
    }

    @Test
    public void recoveryCodeIsShownAfterAuthenticationAndCanBeCopied() throws Exception {
        BiometricAnswer.enrolled();
        openProfileTab();
        tapMenu("Recovery code");
        activity.findViewById(R.id.reveal_button).performClick();
        BiometricAnswer.approve(Duration.ofSeconds(5));
        assertEquals("river stone maple", text(R.id.recovery_code_text));
        activity.findViewById(R.id.copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("river stone maple", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private void openProfileTab() {
        activity.bottomNav.setSelectedItemId(R.id.bnv_profile);
        idle();
        assertTrue(String.valueOf(shown()), shown() instanceof ProfileFragment2);
    }

    private void tapMenu(String title) {
        RecyclerView menu = activity.findViewById(R.id.rv_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tv_menu_title)).getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_main_activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
