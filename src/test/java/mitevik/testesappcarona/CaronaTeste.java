/*
 * Serves as the base class for the tests that talk to ServidorCarona. Each test gets a fresh
 * server started from the seed file before it and stopped after it. The static helpers drive the
 * UI: esperar polls a condition while draining the main looper, proximaTela and abrir follow the
 * started screens, and the dialog helpers answer the latest AlertDialog. Subclasses open sessions
 * with logar and then inspect the server's maps to check what the app sent.
 */
package mitevik.testesappcarona;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import servidor.ServidorCarona;

// Base dos testes: o servidor de stubs/ com a semente de stubs/seed.json, e esperas pelas respostas dele.
@RunWith(RobolectricTestRunner.class)
public abstract class CaronaTeste {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    ServidorCarona servidor;

    @Before
    public void iniciarServidor() throws Exception {
        servidor = new ServidorCarona(new File("stubs/seed.json"), pasta.newFolder("fotos"));
        servidor.iniciar();
    }

    @After
    public void pararServidor() throws IOException {
        servidor.parar();
        // The image loader is a process-wide singleton, so it is destroyed after each test to let
        // the next test's screens initialise it again.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /**
     * Polls up to about 10 seconds. Each pass first runs the tasks queued on the main looper,
     * which is where the async request callbacks are delivered, and then tests the condition.
     * Between passes it sleeps 20 ms so the server thread can answer.
     */
    static void esperar(BooleanSupplier condicao) {
        long limite = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > limite) {
                fail("a condição não se cumpriu a tempo");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // espera a notificação com essa mensagem chegar a notification.php para esse token
    void notificado(String token, String mensagem) {
        // A match needs both the token and a text ending in ": " plus the message, so the same
        // message sent to another token does not count.
        esperar(() -> servidor.notificacoes.stream().anyMatch(n -> n.contains(token) && n.endsWith(": " + mensagem)));
    }

    /**
     * Writes the student and the open-session flag straight into the preferences, so screens that
     * call checkLogin start as that student without going through the login form.
     */
    static void logar(String matricula, String nome, String tel) {
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.guardarAluno(matricula, nome, tel);
        session.createLoginSession();
    }

    // a próxima tela iniciada dessa classe (as outras são puladas)
    static Intent proximaTela(final Class<?> tela) {
        final Intent[] achada = new Intent[1];
        esperar(() -> {
            Intent i;
            // Each started intent is taken off the queue, so skipped screens are gone for good and
            // a later call only sees screens started after them.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(tela.getName())) {
                    achada[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The array lets the lambda hand back the intent it found.
        return achada[0];
    }

    static <T extends Activity> T abrir(Class<T> tela) {
        // The activity is built from the intent that the app actually started, so it receives the
        // same extras.
        return Robolectric.buildActivity(tela, proximaTela(tela)).setup().get();
    }

    static AlertDialog dialogo() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String mensagem() {
        return shadowOf(dialogo()).getMessage().toString();
    }

    // escolhe uma opção de um diálogo de escolha única e confirma
    static void escolher(int opcao) {
        shadowOf(dialogo()).clickOnItem(opcao);
        // The positive button is found on the same latest dialog, after the item click has
        // selected the option.
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void sim() {
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
