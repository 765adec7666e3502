/*
 * Drives the Login activity under Robolectric and checks where each attempt leads. entrar opens a
 * fresh Login, fills in the matricula and senha fields and clicks the login button. Each test then
 * checks the next screen, what SessionManager holds and what the server map recorded. The cases
 * are a first access that goes to SignUp with the push token stored, a registered student who
 * reaches the ride list and later passes straight through a new Login, and a wrong or empty
 * password answered by a toast.
 */
package mitevik.testesappcarona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends CaronaTeste {

    /**
     * Each call builds a new activity with setup(), so its create, start and resume steps have run
     * before the fields are filled in. SignUpTest reuses this helper to reach the sign-up screen.
     */
    static Login entrar(String matricula, String senha) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.matricula)).setText(matricula);
        ((EditText) login.findViewById(R.id.senha)).setText(senha);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void primeiroAcessoVaiParaOCadastroComOToken() {
        // The token service runs first so the app has a token at login time; the assertion below
        // expects that same string under "token" in default SharedPreferences and on student 1003.
        Robolectric.buildService(FcmTokenService.class).create().get().onTokenRefresh();
        entrar("1003", "carla123");

        proximaTela(SignUp.class);
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // Sign-up is not finished yet, so the session is expected to stay logged out, though the
        // name from the login answer is already kept.
        assertFalse(session.isLoggedIn());
        assertEquals("Carla Dias", session.getUserDetails().get("nome"));
        assertEquals(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("token", ""),
                servidor.alunos.get("1003").token);
    }

    @Test
    public void alunoCadastradoVaiParaAsCaronasEVoltaDireto() {
        Login login = entrar("1001", "ana123");

        proximaTela(ListaCaronasFragment.class);
        // isFinishing shows that Login closed itself after handing over to the list.
        assertTrue(login.isFinishing());
        assertEquals("(48) 99999-0001", new SessionManager(login).getUserDetails().get("tel"));

        // A second Login with nothing typed is still expected to finish and open the list, relying
        // on the session saved by the first login.
        Login denovo = Robolectric.buildActivity(Login.class).setup().get();
        proximaTela(ListaCaronasFragment.class);
        assertTrue(denovo.isFinishing());
    }

    @Test
    public void senhaErradaOuCampoVazioGanhamMensagem() {
        Login login = entrar("1001", "errada");
        // This toast only comes after the server answers, so the test waits for it. The
        // empty-field toast below is read at once, since it is expected without any request.
        esperar(() -> "Matrícula ou senha incorretas".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new SessionManager(login).isLoggedIn());

        entrar("1001", "");
        assertEquals("Preencha a matrícula e a senha", ShadowToast.getTextOfLatestToast());
    }
}
