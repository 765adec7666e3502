/*
 * Checks both help flows under Robolectric. abrirTopico counts the listed topics, taps one, builds
 * Detalhes from the intent that was started, and checks its title, image and HTML text. It then
 * presses Back and returns the intent that reopens MainHelp. One test enters help signed in, and
 * the other enters it from the login form with no session, checking that the log flag survives the
 * round trip.
 */
package mitevik.testesappcarona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AjudaTest {

    // abre o tópico da lista de ajuda, confere o que ele mostra e volta; devolve a intenção da volta
    static Intent abrirTopico(MainHelp ajuda, int topicos, int pos, String titulo, int imagem, String trecho) {
        ListView lista = (ListView) ajuda.findViewById(R.id.lista);
        assertEquals(topicos, lista.getAdapter().getCount());
        // performItemClick runs the list's click listener, which records the Detalhes intent on
        // the shadow rather than starting it.
        lista.performItemClick(null, pos, 0);

        Detalhes detalhes = Robolectric.buildActivity(Detalhes.class, shadowOf(ajuda).getNextStartedActivity()).setup().get();
        assertEquals(titulo, ((TextView) detalhes.findViewById(R.id.titulo)).getText().toString());
        // The image is checked by the drawable resource it was created from, not by its pixels.
        assertEquals(imagem, shadowOf(((ImageView) detalhes.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf((WebView) detalhes.findViewById(R.id.txt)).getLastLoadDataWithBaseURL().data.contains(trecho));

        // The intent returned after Back must target MainHelp, and the caller checks that it
        // carries the same log flag.
        detalhes.onBackPressed();
        Intent volta = shadowOf(detalhes).getNextStartedActivity();
        assertEquals(MainHelp.class.getName(), volta.getComponent().getClassName());
        return volta;
    }

    @Test
    public void ajudaDoAlunoLogado() {
        // The static helper from the test base is used here only to open a session; this class
        // does not start the local server.
        CaronaTeste.logar("1001", "Ana Souza", "(48) 99999-0001");
        MainHelp ajuda = Robolectric.buildActivity(MainHelp.class, new Intent().putExtra("log", true)).setup().get();

        Intent volta = abrirTopico(ajuda, 9, 6, "Você não precisa dividir o valor da carona", R.drawable.piggy, "calculadora");
        assertTrue(volta.getBooleanExtra("log", false));
    }

    @Test
    public void ajudaPublicaAbertaDoLogin() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // No session is open in this test, so Login stays on its form and the help button exists.
        login.findViewById(R.id.ajuda).performClick();
        MainHelp ajuda = Robolectric.buildActivity(MainHelp.class, shadowOf(login).getNextStartedActivity()).setup().get();

        Intent volta = abrirTopico(ajuda, 4, 1, "Este aplicativo é destinado para alunos da UFSC", R.drawable.information, "senha do CAGR");
        assertFalse(volta.getBooleanExtra("log", false));
    }
}
