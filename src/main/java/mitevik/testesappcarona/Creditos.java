/*
 * Shows a credits screen with a toolbar carrying an up arrow and three WebViews. Each WebView is
 * filled with one paragraph of justified HTML, some containing links. Selecting the up arrow
 * closes the screen.
 */
package mitevik.testesappcarona;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import java.util.Locale;

public class Creditos extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creditos);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar must run first, or getSupportActionBar would have no toolbar to
        // configure; these two calls show the up arrow that onOptionsItemSelected handles.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Créditos");

        WebView desenvolvedores = (WebView) findViewById(R.id.desenvolvedores);
        WebView icone = (WebView) findViewById(R.id.icone);
        WebView auxilio = (WebView) findViewById(R.id.auxilio);

        // The %s placeholder receives each paragraph, so all three blocks share the same justified
        // body style.
        String justifyTag = "<html><body style='text-align:justify;'>%s</body></html>";
        String dataStringDesenv = String.format(Locale.US, justifyTag, "" +
                "O Me Leva foi desenvolvido por dois membros do PET-MA: <a href=\"http://profiles.example/carlos-mendes\">Carlos Mendes Ribeiro</a>, aluno de Engenharia de Controle e Automação e por <a href=\"http://profiles.example/rafael-tavares\">Rafael Tavares</a>, também aluno de Engenharia de Controle e Automação. Para conhecer mais sobre os dois e sobre o PET-MA, acesse: <a href=\"http://group.example/\">PET-MA</a>.");
        // The HTML is loaded as data with an empty base URL and a declared UTF-8 encoding, so the
        // accented characters in the text display as written.
        desenvolvedores.loadDataWithBaseURL("", dataStringDesenv, "text/html", "UTF-8", "");


        String dataStringIcone = String.format(Locale.US, justifyTag, "O ícone do aplicativo foi criado por Tiago Fontes Moreira, estudante da 4ª fase do curso de Design da UFSC. Para conferir mais de seu trabalho, acesse sua página no <a href=\"https://social.example/tiago-fontes-art/\">facebook</a>.");
        icone.loadDataWithBaseURL("", dataStringIcone, "text/html", "UTF-8", "");


        String dataStringAuxilio = String.format(Locale.US, justifyTag, "Ao desenvolver o aplicativo, Carlos e Rafael também contaram com o auxílio do Setic para que fosse possível que os alunos utilizassem seus usuários do Cagr para fazer login. A Coordernadoria de Gestão Ambiental da UFSC ajudou o grupo com questões burocráticas e a AGECOM esteve presente durante a divulgação do aplicativo." +
                "");
        auxilio.loadDataWithBaseURL("", dataStringAuxilio, "text/html", "UTF-8", "");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {

            // finish returns to whichever activity started this one; the call still falls through
            // to the superclass so other items keep their default handling.
            finish();

        }

        return super.onOptionsItemSelected(item);
    }


}
