/*
 * Shows one help topic chosen by the launching Intent: a title, an icon and a justified HTML text.
 * The "log" extra picks one of two pairs of parallel arrays, one for signed-in users and one
 * public, and the "pos" extra indexes into that pair. Leaving the screen, by back or by the
 * toolbar up arrow, starts MainHelp again. How it does so depends on the "log" extra and on
 * whether SessionManager reports a logged-in session.
 */
package mitevik.testesappcarona;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class Detalhes extends AppCompatActivity {

    /**
     * Created in onCreate and read when leaving the screen to decide how MainHelp is restarted.
     */
    SessionManager session;

    TextView titulo;
    WebView txt;
    ImageView img;

    /**
     * Copied from the "log" extra in onCreate. True selects imageId and text, false selects
     * imagemPublica and textPublico, and the value is sent back to MainHelp on the logged-in
     * return path.
     */
    Boolean log;

    /**
     * Icons for the signed-in topics. Entry n belongs with text[n], so both arrays must keep the
     * same order and length (nine entries each).
     */
    Integer[] imageId = {
            R.drawable.plus,
            R.drawable.removecloud,
            R.drawable.network,
            R.drawable.exit,
            R.drawable.user,
            R.drawable.lock,
            R.drawable.piggy,
            R.drawable.bug,
            R.drawable.mail
    };

    /**
     * HTML fragments for the signed-in topics, using <br> for line breaks; they are inserted into
     * the justified body template in onCreate rather than shown as plain text.
     */
    static String[] text = {
            "Para adicionar uma carona, clique sobre o botão '+', localizado no canto inferior direito da página de caronas disponíveis. Este botão irá lhe redirecionar para página de adicionar carona. <br>Basta seguir os passos seguintes para adicionar a carona: <br><br>1. Selecione se a carona será para UFSC ou saindo da UFSC. Para fazer isso, deslize o dedo para direita ou para esquerda sobre a tela.<br>2. Clique sobre o primeiro campo e adicione um nome para sua carona; <br>3. Selecione o segundo campo e selecione o local de saída no mapa. Você também pode pesquisar o local desejado;<br>4. Repita o passo anterior para o local de saída;<br>5. Clique sobre o campo 'Quando será a carona' e selecione a data no calendário que irá aparecer;<br> 6. Repita o passo anterior para o horário da carona; <br> 7. Clique sobre o número e selecione a quantidade de vagas disponíveis; <br>8. Caso tenha alguma restrição, coloque-a no campo de texto 'restrições'; <br><br>Pronto! Você criou sua carona! Basta clicar sobre o botão no canto inferior direito da tela para adicionar a carona à lista de caronas disponíveis!",
            "Para remover uma carona, acesse a guia minhas caronas através do menu. Em caronas pegadas, selecione a carona desejada. Você também pode acessar a carona diretamente através da lista de caronas disponíveis.<br><br>Selecione a carona desejada. No fim da página de dados da carona, irá aparecer um botão 'deletar carona'. Clique sobre o botão e uma mensagem irá aparecer na tela. Selecione 'sim' e delete a carona.",
            "Para pegar carona com alguém, acesse a lista de caronas disponíveis e clique sobre a carona desejada. Uma página com mais detalhes sobre a carona irá abrir. Caso tenham vagas disponíveis, os ícones dos usuários na parte inferior da tela estarão azuis. Basta clicar sobre eles que você irá entrar na carona.<br><br> Para acessar os detalhes das suas caronas, acesse a guia 'minhas caronas' através do menu e selecione a carona desejada. ",
            "Para sair de uma carona, acesse a guia 'minhas caronas' através do menu. Procure e selecione a carona desejada. Você também pode acessar a carona diretamente através da lista de caronas disponíveis.<br><br>Caso você faça parte da carona, na vaga em que você está irá aparecer um ícone de um passageiro vermelho.<br><br>Clique sobre o ícone vermelho observado. Uma mensagem irá aparecer na tela pedindo para você confirmar se deseja sair da carona. Basta selecionar a opção 'sim' e você sairá da carona. ",
            "Para editar seu perfil acesse a guia 'informações pessoais' no menu do aplicativo. Dentro de informações pessoais há um botão 'editar' na parte inferior da página. Clique nele e insira as novas informações desejadas. Após isso, salve-as.<br><br>Ressaltamos que o curso e o nome do aluno são dados fornecidos pela UFSC e portanto não poderão ser modificados.",
            "O acesso ao aplicativo é feito através do login e senha do CAGR. Não é possível alterar sua senha através do aplicativo. Para alterar a sua senha você deve acessar diretamente o CAGR.",
            "Você não precisa dividir o valor da carona. Isso fica a critério das pessoas participando da carona. Caso opte por dividir o valor da carona, há uma calculadora para auxiliá-lo a estabelecer um valor no menu do aplicativo.",
            "Caso você tenha encontrado um erro no aplicativo, pedimos que nos envie um e-mail em um dos seguintes endereços: <br><br> equipe@lab.example<br> rafael.tavares@lab.example<br>carlos.mendes@lab.example<br><br>Solicitamos ainda, se possível, que informe qual foi o problema encontrado e em qual página do aplicativo.<br><br>Obrigado!",
            "Não encontrou uma resposta para sua pergunta aqui? Tem alguma crítica ou sugestão? Entre em contato conosco!<br><br>Você pode nos enviar um e-mail em: <br><br>equipe@lab.example <br>rafael.tavares@lab.example <br>carlos.mendes@lab.example <br>"
    };

    /**
     * Icons for the public topics, paired by index with textPublico; four entries each.
     */
    Integer[] imagemPublica = {
            R.drawable.networking,
            R.drawable.information,
            R.drawable.login,
            R.drawable.mail
    };

    static String[] textPublico = {
            "O Me Leva é um aplicativo desenvolvido pelos membros do PET-MA para os alunos da UFSC. Aplicando os conceitos de economia compartilhada, os membros buscaram trazer uma solução alternativa para os alunos da UFSC realizarem o trajeto de casa para universidade.  Através do aplicativo os usuários conseguem pegar e oferecer caronas dentro da comunidade universitária. Atualmente o aplicativo é destinado apenas para alunos ativos da universidade. <br><br>",
            "Este aplicativo é destinado para alunos da UFSC. Para fazer login, insira seu número de matrícula e a sua senha do CAGR e clique em Login.",
            "Verifique se os dados inseridos coincidem com os seus dados do CAGR. Caso os dados estejam corretos, verifique se há alguma mensagem na tela ao tentar realizar login.Se você não é mais aluno ativo da universidade, não é possível realizar log in. <br><br> Se o problema persistir, por favor entre em contato através dos e-mails:<br><br>equipe@lab.example <br>rafael.tavares@lab.example <br>carlos.mendes@lab.example <br>",
            "Não encontrou uma resposta para sua pergunta aqui? Tem alguma crítica ou sugestão? Entre em contato conosco! <br><br> Você pode nos enviar um e-mail em: <br><br> equipe@lab.example <br> rafael.tavares@lab.example <br> carlos.mendes@lab.example <br> "
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Detallhes");

        session = new SessionManager(getApplicationContext());

        titulo = (TextView) findViewById(R.id.titulo);
        txt = (WebView) findViewById(R.id.txt);

        img = (ImageView) findViewById(R.id.img);

        Intent i = getIntent();
        // Defaults to 0, the first topic, when the extra is absent. It indexes the arrays
        // directly, so it must be below 9 when log is true and below 4 otherwise.
        int pos = i.getIntExtra("pos", 0);

        log = i.getBooleanExtra("log", false);

        // Same justified template as on the credits screen; the chosen topic text replaces %s.
        String justifyTag = "<html><body style='text-align:justify;'>%s</body></html>";

        if (log) {
            // The title arrives as a Serializable extra and is shown through toString, so the
            // caller must always supply "titulo".
            titulo.setText(i.getSerializableExtra("titulo").toString());
            img.setImageResource(imageId[pos]);

            // Example: log true with pos 2 shows R.drawable.network and the third entry of text
            // wrapped in the justified body.
            String dataString = String.format(Locale.US, justifyTag, text[pos]);
            txt.loadDataWithBaseURL("", dataString, "text/html", "UTF-8", "");
        } else {
            titulo.setText(i.getSerializableExtra("titulo").toString());
            img.setImageResource(imagemPublica[pos]);

            String dataString = String.format(Locale.US, justifyTag, textPublico[pos]);
            txt.loadDataWithBaseURL("", dataString, "text/html", "UTF-8", "");

        }




    }


    @Override
    public void onBackPressed() {

        // Both conditions are needed: a signed-in session that opened the public topics (log
        // false) also takes the else path.
        if (session.isLoggedIn() && log) {

            // This path finishes the current screen before starting a new MainHelp that carries
            // log true, so MainHelp receives the signed-in flag. startActivity still launches
            // after finish, because finish only marks the activity to close.
            Intent i = new Intent(getApplicationContext(), MainHelp.class);
            i.putExtra("log", log);
            finish();
            startActivity(i);

        } else {
            // Here MainHelp is started without the "log" extra. FLAG_ACTIVITY_CLEAR_TOP removes
            // activities above an existing MainHelp in the task, and this screen is not finished
            // explicitly.
            Intent logIntent = new Intent(getApplicationContext(), MainHelp.class);
            logIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            logIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(logIntent);
        }


    }

    /**
     * The up arrow repeats the navigation of onBackPressed; the two blocks hold the same logic and
     * are kept side by side.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {

            if (session.isLoggedIn() && log) {

                Intent i = new Intent(getApplicationContext(), MainHelp.class);
                i.putExtra("log", log);
                finish();
                startActivity(i);

            } else {
                Intent logIntent = new Intent(getApplicationContext(), MainHelp.class);
                logIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                logIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(logIntent);
            }

        }

        // Reached for every item, including home after MainHelp has already been started.
        return super.onOptionsItemSelected(item);
    }



}
