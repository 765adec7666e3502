/*
 * Checks the ride list against the seed: tapping a row opens dados with the ride's fields and the
 * driver's token, and the menu opens profile, help and credits with the right extras. abrirCarona
 * is shared with the driver tests, which call it after their own logar.
 */
package mitevik.testesappcarona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ListaTest extends CaronaTeste {

    // a lista de caronas do servidor, e a carona da posição aberta em dados
    static dados abrirCarona(int posicao) {
        final ListaCaronasFragment lista = Robolectric.buildActivity(ListaCaronasFragment.class).setup().get();
        final ListView itens = (ListView) lista.findViewById(R.id.lista);
        // The adapter is set only after the rides reply is parsed, so waiting for it means the
        // rows exist before one is tapped.
        esperar(() -> itens.getAdapter() != null);
        itens.performItemClick(null, posicao, 0);
        // The click first waits for getToken.php, so abrir polls until dados has been started.
        return abrir(dados.class);
    }

    @Test
    public void listaAbreOsDadosDaCarona() {
        logar("1002", "Bruno Lima", "(48) 99999-0002");
        final dados carona = abrirCarona(1);

        Intent extras = carona.getIntent();
        // cid travels as an int extra, so it is read with getIntExtra.
        assertEquals(2, extras.getIntExtra("cid", 0));
        assertEquals("token-davi", extras.getStringExtra("token"));
        assertEquals("1", extras.getStringExtra("dividirPreco"));
        assertEquals("UFSC para o Centro", ((TextView) carona.findViewById(R.id.txtNome)).getText().toString());
        assertEquals("16/03/2030", ((TextView) carona.findViewById(R.id.txtData)).getText().toString());
        esperar(() -> ((TextView) carona.findViewById(R.id.donoCarona)).getText().toString().equals("Davi Rocha"));
    }

    @Test
    public void menuAbrePerfilAjudaECreditos() {
        logar("1001", "Ana Souza", "(48) 99999-0001");
        ListaCaronasFragment lista = Robolectric.buildActivity(ListaCaronasFragment.class).setup().get();

        shadowOf(lista).clickMenuItem(R.id.perfil);
        // proximaTela skips any other screens the list started, for example EmCarona, and returns
        // the profile intent.
        Intent perfil = proximaTela(InfoGerais.class);
        assertEquals("1001", perfil.getStringExtra("matricula"));
        assertTrue(perfil.getBooleanExtra("visible", false));

        shadowOf(lista).clickMenuItem(R.id.ajuda);
        // The help opened from the list must be the signed-in version.
        assertTrue(proximaTela(MainHelp.class).getBooleanExtra("log", false));

        shadowOf(lista).clickMenuItem(R.id.creditos);
        proximaTela(Creditos.class);
    }
}
