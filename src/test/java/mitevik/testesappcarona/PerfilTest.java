/*
 * Tests the InfoGerais profile screen for Ana (1001), who is logged in before each test and opens
 * it from the list's menu. meuPerfil returns the screen only once the contact field has text,
 * because the fields fill in after opening. The tests read the shown fields, ask for the gallery
 * permission again after one denial, and edit phone and photo. The edit test then checks the new
 * photo file on disk and that the old one is gone.
 */
package mitevik.testesappcarona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class PerfilTest extends CaronaTeste {

    @Before
    public void ana() {
        logar("1001", "Ana Souza", "(48) 99999-0001");
    }

    static InfoGerais meuPerfil() {
        ListaCaronasFragment lista = Robolectric.buildActivity(ListaCaronasFragment.class).setup().get();
        // clickMenuItem runs the list activity's menu handling for the perfil item, the same path
        // as a tap on the menu.
        shadowOf(lista).clickMenuItem(R.id.perfil);
        final InfoGerais perfil = abrir(InfoGerais.class);
        // The fields fill in only after the profile answer arrives, so reading them before this
        // wait would see empty text.
        esperar(() -> ((TextView) perfil.findViewById(R.id.contato)).getText().length() > 0);
        return perfil;
    }

    static String texto(InfoGerais perfil, int id) {
        return ((TextView) perfil.findViewById(id)).getText().toString();
    }

    @Test
    public void mostraOsDadosDoAluno() {
        InfoGerais perfil = meuPerfil();

        assertEquals("Ana Souza", texto(perfil, R.id.nome));
        assertEquals("Engenharia de controle e automação", texto(perfil, R.id.curso));
        assertEquals("3", texto(perfil, R.id.dadas));
        assertEquals("1", texto(perfil, R.id.pegas));
        assertEquals("(48) 99999-0001", texto(perfil, R.id.contato));
        assertTrue(perfil.findViewById(R.id.editar).isShown());
    }

    @Test
    public void fotoNegadaUmaVezPedeAPermissaoDeNovo() {
        InfoGerais perfil = meuPerfil();
        perfil.findViewById(R.id.editar).performClick();
        SignUpTest.pedeAPermissaoDeNovo(perfil, R.id.editFoto);
    }

    @Test
    public void editaTelefoneEFoto() throws Exception {
        // The old photo file goes into the photo folder first. atualizarDados.php deletes the file
        // named in txtDelete unless it matches the new name, so this file must be gone at the end.
        File antiga = new File(pasta.getRoot(), "fotos/antiga.jpg");
        assertTrue(antiga.createNewFile());
        servidor.alunos.get("1001").foto = "antiga.jpg";
        InfoGerais perfil = meuPerfil();

        perfil.findViewById(R.id.editar).performClick();
        EditText telefone = (EditText) perfil.findViewById(R.id.editPhone);
        // The old number is cleared first because digitar appends to what is already in the field.
        telefone.setText("");
        SignUpTest.digitar(telefone, "48988887777");
        SignUpTest.escolherFoto(perfil, R.id.editFoto);
        perfil.findViewById(R.id.salvar).performClick();
        sim();

        proximaTela(ListaCaronasFragment.class);
        // The upload can finish after the screen changes, so the test waits until the stored photo
        // name differs from antiga.jpg.
        esperar(() -> !servidor.alunos.get("1001").foto.equals("antiga.jpg"));
        // The eleven digits 48988887777, typed one by one, come out of the field's mask as (48)9
        // 8888-7777, and that is the string the server keeps.
        assertEquals("(48)9 8888-7777", servidor.alunos.get("1001").telefone);
        assertTrue(new File(pasta.getRoot(), "fotos/" + servidor.alunos.get("1001").foto).length() > 0);
        assertFalse(antiga.exists());
    }
}
