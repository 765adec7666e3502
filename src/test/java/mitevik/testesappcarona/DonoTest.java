/*
 * Drives the actions a driver performs on their own ride, always signed in as student 1001, the
 * driver of ride "1" in the seed. Each test opens the ride from position 0 of the list. It then
 * uses a button and a dialog answer, and checks the server's ride map and the notifications that
 * were sent.
 */
package mitevik.testesappcarona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

public class DonoTest extends CaronaTeste {

    @Before
    public void ana() {
        logar("1001", "Ana Souza", "(48) 99999-0001");
    }

    @Test
    public void deletaACaronaEAvisaOsPassageiros() {
        ListaTest.abrirCarona(0).findViewById(R.id.deletarCarona).performClick();
        sim();

        // Waiting for the list confirms that the delete request finished before the server map is
        // checked.
        proximaTela(ListaCaronasFragment.class);
        assertFalse(servidor.caronas.containsKey("1"));
        notificado("token-bruno", "Uma de suas caronas foi deletada!");
    }

    @Test
    public void tiraUmPassageiroDaCarona() {
        ListaTest.abrirCarona(0).findViewById(R.id.passag4).performClick();
        // Option 1 of the passenger dialog removes the passenger. The ride then has no passengers
        // left and has 4 free seats.
        escolher(1);

        proximaTela(ListaCaronasFragment.class);
        assertEquals("", servidor.caronas.get("1").pessoa);
        assertEquals(4, servidor.caronas.get("1").vagas);
    }

    @Test
    public void mandaMensagemAUmPassageiro() {
        ListaTest.abrirCarona(0).findViewById(R.id.passag4).performClick();
        escolher(2);
        // The looper is drained so that the text-input dialog opened by option 2 becomes the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) shadowOf(dialogo()).getView()).setText("Saio às 7h");
        sim();

        notificado("token-bruno", "Ana Souza enviou a seguinte mensagem: Saio às 7h");
        esperar(() -> "A pessoa foi notificada!".equals(ShadowToast.getTextOfLatestToast()));
        // The error toast must not have been shown at any time, not just most recently.
        assertFalse(ShadowToast.showedToast("Ocorreu um erro ao notificar a pessoa. Tente novamente mais tarde ou ligue para ela."));
    }

    @Test
    public void comecaACaronaComDoisPassageirosEVaiParaEmCarona() {
        // The ride is dated today and given two passengers, written as matriculas joined by '/',
        // so the start option is allowed.
        servidor.caronas.get("1").data = LocalDate.now().toString();
        servidor.caronas.get("1").pessoa = "/1002/1004";
        ListaTest.abrirCarona(0).findViewById(R.id.acaoCarona).performClick();
        escolher(0);
        shadowOf(Looper.getMainLooper()).idle();

        Application app = RuntimeEnvironment.getApplication();
        Intent lista = shadowOf(app).getNextStartedActivity();
        assertEquals(ListaCaronasFragment.class.getName(), lista.getComponent().getClassName());
        // After starting, exactly one screen is opened, and it is the list.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Building the list as driver 1001 lets its in-progress request find the started ride and
        // open EmCarona.
        Robolectric.buildActivity(ListaCaronasFragment.class, lista).setup();
        final EmCarona emCarona = abrir(EmCarona.class);
        esperar(() -> ((TextView) emCarona.findViewById(R.id.donoCarona)).getText().toString().equals("Ana Souza"));
        assertFalse(servidor.caronas.containsKey("1"));
        // Starting the ride moves it out of the open rides and maps the driver and both passengers
        // to ride "1".
        assertEquals("1", servidor.emCarona.get("1001"));
        assertEquals("1", servidor.emCarona.get("1002"));
        assertEquals("1", servidor.emCarona.get("1004"));
        notificado("token-davi", "Uma de suas caronas está começando!");
    }
}
