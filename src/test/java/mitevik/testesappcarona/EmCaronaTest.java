/*
 * Covers the end of a ride in progress and the ratings that follow. Before each test, ride "1" is
 * moved into the server's in-progress map with students 1001 and 1002 on it. terminar follows the
 * list into EmCarona and finishes the ride. The driver then rates passengers, and a passenger
 * rates the driver. The tests also check that a failed rating leaves the ride in progress.
 */
package mitevik.testesappcarona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class EmCaronaTest extends CaronaTeste {

    @Before
    public void caronaEmAndamento() {
        servidor.andamento.put("1", servidor.caronas.remove("1"));
        servidor.emCarona.put("1001", "1");
        servidor.emCarona.put("1002", "1");
    }

    // a lista leva o aluno em carona a EmCarona, que ao terminar leva à avaliação
    static void terminar() {
        // The list is what opens EmCarona, through its in-progress request, for whichever student
        // logar signed in.
        Robolectric.buildActivity(ListaCaronasFragment.class).setup();
        final EmCarona emCarona = abrir(EmCarona.class);
        esperar(() -> ((TextView) emCarona.findViewById(R.id.donoCarona)).getText().toString().equals("Ana Souza"));
        // Back is refused while the ride is unfinished, and the refusal is shown as a toast.
        emCarona.onBackPressed();
        assertEquals("Você não finalizou a carona ainda.", ShadowToast.getTextOfLatestToast());
        emCarona.findViewById(R.id.terminarCarona).performClick();
        sim();
    }

    /**
     * Signs in as passenger 1002, finishes the ride and submits a 3-star rating of the driver. The
     * confirmation dialog is left open for the caller to answer.
     */
    static avaliarMotorista avaliarAna() {
        logar("1002", "Bruno Lima", "(48) 99999-0002");
        terminar();
        final avaliarMotorista avaliar = abrir(avaliarMotorista.class);
        esperar(() -> ((TextView) avaliar.findViewById(R.id.donoCarona)).getText().toString().equals("Ana Souza"));
        ((RatingBar) avaliar.findViewById(R.id.rateMotorista)).setRating(3);
        avaliar.findViewById(R.id.btnMotorista).performClick();
        return avaliar;
    }

    @Test
    public void donoAvaliaOsPassageirosESai() {
        logar("1001", "Ana Souza", "(48) 99999-0001");
        terminar();
        final avaliarCarona avaliar = abrir(avaliarCarona.class);
        esperar(() -> ((TextView) avaliar.findViewById(R.id.nome1)).getText().toString().equals("Bruno Lima"));
        ((RatingBar) avaliar.findViewById(R.id.rtCarona1)).setRating(1);
        avaliar.findViewById(R.id.avaliarPessoas).performClick();
        sim();

        proximaTela(ListaCaronasFragment.class);
        // The grade is stored as the text "3.0".
        assertEquals("3.0", servidor.alunos.get("1002").nota); // (4.0 x 2 caronas + 1) / 3
        esperar(() -> !servidor.emCarona.containsKey("1001"));
        // Once the driver leaves, the server records 4 given rides for student 1001.
        assertEquals(4, servidor.alunos.get("1001").dadas);
    }

    @Test
    public void passageiroAvaliaOMotoristaESai() {
        avaliarAna();
        sim();

        proximaTela(ListaCaronasFragment.class);
        assertEquals("4.2", servidor.alunos.get("1001").nota);
        esperar(() -> !servidor.emCarona.containsKey("1002"));
        // Once the passenger leaves, the server records 3 taken rides for student 1002.
        assertEquals(3, servidor.alunos.get("1002").pegadas);
    }

    @Test
    public void semACaronaANotaNaoVaiAoMotoristaDeOutra() {
        logar("1002", "Bruno Lima", "(48) 99999-0002");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The matricula is written into the default preferences, not the session file, so it is
        // seen by whatever reads that key there.
        prefs.edit().putString("matricula", "1004").apply(); // o motorista de uma carona anterior
        avaliarMotorista avaliar = Robolectric.buildActivity(avaliarMotorista.class,
                new Intent().putExtra("cid", "9")).setup().get();

        // The screen overwrites the stored matricula with "false" once its request for ride "9"
        // returns, and the rating is sent only after that.
        esperar(() -> prefs.getString("matricula", "").equals("false"));
        avaliar.findViewById(R.id.btnMotorista).performClick();
        sim();
        // Student 1004's grade stays "5" after the confirmed rating.
        assertEquals("5", servidor.alunos.get("1004").nota);
    }

    @Test
    public void notaQueFalhaNaoTiraDaCarona() {
        avaliarAna();
        // Removing the driver makes the server unable to store the grade when the dialog is
        // confirmed.
        servidor.alunos.remove("1001");
        sim();

        esperar(() -> "Erro ao enviar sua nota, tente novamente mais tarde.".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the ride is still in progress and the passenger is still mapped to
        // it.
        assertFalse(servidor.andamento.isEmpty());
        assertEquals("1", servidor.emCarona.get("1002"));
    }
}
