/*
 * Checks small pieces that need no server: the credits screen, Helper.isAppRunning, the token
 * service writing the token that Login later posts, and SessionManager.checkLogin redirecting to
 * Login when no session is open. Each test runs against Robolectric's application and inspects the
 * started intents or stored preferences.
 */
package mitevik.testesappcarona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasicoTest {

    @Test
    public void creditosMostramQuemFezOApp() {
        Creditos creditos = Robolectric.buildActivity(Creditos.class).setup().get();

        assertEquals("Créditos", creditos.getTitle().toString());
        // The assertions look inside the HTML given to each WebView, checking only that an
        // expected name appears.
        assertTrue(shadowOf((WebView) creditos.findViewById(R.id.desenvolvedores)).getLastLoadDataWithBaseURL().data.contains("PET-MA"));
        assertTrue(shadowOf((WebView) creditos.findViewById(R.id.auxilio)).getLastLoadDataWithBaseURL().data.contains("Setic"));
    }

    @Test
    public void helperSabeSeOAppEstaRodando() {
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(Helper.isAppRunning(app, app.getPackageName()));
        assertFalse(Helper.isAppRunning(app, "outro.pacote"));
    }

    @Test
    public void fcmTokenServiceGuardaOToken() {
        Robolectric.buildService(FcmTokenService.class).create().get().onTokenRefresh();

        // The token must land in the default preferences under "token", the same key Login.entrar
        // reads.
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("token", ""));
    }

    @Test
    public void semSessaoCheckLoginLevaAoLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // No session has been created in this test, so checkLogin must start Login.
        new SessionManager(app).checkLogin();

        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Login.class.getName(), i.getComponent().getClassName());
        // The flag is tested with a bit mask because checkLogin combines CLEAR_TASK with NEW_TASK.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
