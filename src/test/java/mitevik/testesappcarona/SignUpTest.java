/*
 * Tests the SignUp screen that Carla's first login (1003) leads to, and holds the typing, gallery
 * and permission helpers that PerfilTest reuses. The tests cover the phone mask, the link to the
 * terms, the order of the messages for missing terms, photo or phone, and a full sign-up. A full
 * sign-up stores phone and photo on the server map, writes the photo file and opens the session.
 */
package mitevik.testesappcarona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class SignUpTest extends CaronaTeste {

    /**
     * Student 1003 has no finished sign-up, so this login is expected to lead to SignUp, which
     * abrir returns.
     */
    static SignUp abrirCadastro() {
        LoginTest.entrar("1003", "carla123");
        return abrir(SignUp.class);
    }

    // digita como no teclado, um número por vez, para a máscara agir
    static void digitar(EditText campo, String numeros) {
        for (char c : numeros.toCharArray()) {
            campo.append(String.valueOf(c));
        }
    }

    // a foto escolhida na galeria, depois de dada a permissão
    static void escolherFoto(Activity tela, int botao) {
        // Granting the permission on the shadow application lets later permission checks pass. The
        // explicit onRequestPermissionsResult call then delivers a granted answer under request
        // code 1, as the system dialog would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tela.findViewById(botao).performClick();
        tela.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The gallery request is taken from what the screen started for a result. receiveResult
        // answers it with the project's user.png as the picked image's Uri.
        Intent galeria = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, galeria.getAction());
        shadowOf(tela).receiveResult(galeria, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("src/main/res/drawable/user.png"))));
    }

    // negada uma vez, a permissão da galeria é pedida de novo no toque do botão
    static void pedeAPermissaoDeNovo(Activity tela, int botao) {
        // Returning true here means the permission was already denied once. The click must still
        // request READ_EXTERNAL_STORAGE, as the last requested permission shows.
        shadowOf(tela.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        tela.findViewById(botao).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(tela).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void fotoNegadaUmaVezPedeAPermissaoDeNovo() {
        pedeAPermissaoDeNovo(abrirCadastro(), R.id.selFoto);
    }

    @Test
    public void cadastroSalvaFotoETelefoneEAbreASessao() {
        SignUp cadastro = abrirCadastro();
        EditText telefone = (EditText) cadastro.findViewById(R.id.telefone);
        digitar(telefone, "48999990003");
        // Typed one digit at a time, 48999990003 becomes (48)9 9999-0003 through the mask.
        assertEquals("(48)9 9999-0003", telefone.getText().toString());
        escolherFoto(cadastro, R.id.selFoto);
        ((CheckBox) cadastro.findViewById(R.id.cbTermos)).setChecked(true);

        cadastro.findViewById(R.id.salvarDados).performClick();
        sim();

        proximaTela(ListaCaronasFragment.class);
        // A finished sign-up is expected to log the session in, unlike the first login in
        // LoginTest.
        assertTrue(new SessionManager(cadastro).isLoggedIn());
        assertEquals("(48)9 9999-0003", servidor.alunos.get("1003").telefone);
        // atualizarDados.php names the photo after txtNome plus ".jpg", so "1003.jpg" shows that
        // the app sent the student's id there.
        assertEquals("1003.jpg", servidor.alunos.get("1003").foto);
        assertTrue(new File(pasta.getRoot(), "fotos/1003.jpg").length() > 0);
    }

    @Test
    public void termosFotoETelefoneSaoExigidos() {
        SignUp cadastro = abrirCadastro();
        cadastro.findViewById(R.id.visualizar).performClick();
        // The terms link is checked only by the Uri of the activity it starts.
        assertTrue(shadowOf(cadastro).getNextStartedActivity().getData().toString().endsWith("termos-de-uso.pdf"));

        cadastro.findViewById(R.id.salvarDados).performClick();
        // With nothing filled in, the terms check is the one that answers first; the photo and
        // phone message only comes once the box is ticked.
        assertEquals("Não é possível utilizar o aplicativo sem concordar com os termos e condições", mensagem());

        ((CheckBox) cadastro.findViewById(R.id.cbTermos)).setChecked(true);
        digitar((EditText) cadastro.findViewById(R.id.telefone), "48999990003");
        cadastro.findViewById(R.id.salvarDados).performClick();
        assertEquals("Insira uma foto e um telefone para prosseguir com o cadastro", mensagem());

        escolherFoto(cadastro, R.id.selFoto);
        ((EditText) cadastro.findViewById(R.id.telefone)).setText("4899");
        cadastro.findViewById(R.id.salvarDados).performClick();
        assertEquals("Insira uma foto e um telefone para prosseguir com o cadastro", mensagem());
        assertEquals("", servidor.alunos.get("1003").telefone);
    }
}
