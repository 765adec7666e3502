/*
 * Provides the entry screen. A student who already has an open session is sent straight to the
 * ride list. Anyone else enters matricula and password, which are posted to login.php together
 * with the device token kept in the default preferences. A JSON reply stores the student in
 * SessionManager. An empty phone number sends the student to SignUp without opening a session, and
 * otherwise the session opens and the list appears. Help opens MainHelp in its public mode.
 */
package mitevik.testesappcarona;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kosalgeek.genasync12.AsyncResponse;
import com.kosalgeek.genasync12.PostResponseAsyncTask;

import java.util.HashMap;

public class Login extends AppCompatActivity {

    EditText matricula;
    EditText senha;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        session = new SessionManager(getApplicationContext());
        // With a session already open, this screen finishes before its layout is wired, so Back
        // from the list does not return here.
        if (session.isLoggedIn()) {
            startActivity(new Intent(getApplicationContext(), ListaCaronasFragment.class));
            finish();
            return;
        }

        matricula = (EditText) findViewById(R.id.matricula);
        senha = (EditText) findViewById(R.id.senha);
        Button login = (Button) findViewById(R.id.login);
        Button ajuda = (Button) findViewById(R.id.ajuda);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                entrar();
            }
        });

        ajuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), MainHelp.class);
                // log false selects the help texts meant for students who are not signed in.
                i.putExtra("log", false);
                startActivity(i);
            }
        });
    }

    /**
     * Validates the form and posts the credentials. Both fields must be non-empty; otherwise a
     * toast is shown and nothing is sent.
     */
    public void entrar() {
        final String mat = matricula.getText().toString();
        if (mat.equals("") || senha.getText().toString().equals("")) {
            Toast.makeText(this, "Preencha a matrícula e a senha", Toast.LENGTH_SHORT).show();
            return;
        }

        HashMap<String, String> post = new HashMap<>();
        post.put("txtMatricula", mat);
        post.put("txtSenha", senha.getText().toString());
        // The token is read from the default preferences, where the token service stores it. It is
        // sent as an empty string when none has been stored yet.
        post.put("txtToken", PreferenceManager.getDefaultSharedPreferences(this).getString("token", ""));

        PostResponseAsyncTask task = new PostResponseAsyncTask(this, post, new AsyncResponse() {
            @Override
            public void processFinish(String s) {
                try {
                    // A reply that is not a JSON object, or that lacks "nome" or "telefone",
                    // throws and is reported as wrong matricula or password.
                    JsonObject aluno = JsonParser.parseString(s).getAsJsonObject();
                    String tel = aluno.get("telefone").getAsString();
                    // The student is stored before the phone check, so SignUp can read matricula
                    // and name even though the session flag stays off.
                    session.guardarAluno(mat, aluno.get("nome").getAsString(), tel);
                    if (tel.equals("")) { // primeiro acesso
                        // Login is not finished on this path, so it stays in the back stack behind
                        // SignUp.
                        startActivity(new Intent(getApplicationContext(), SignUp.class));
                    } else {
                        // The session flag is set only on this path, and it is what makes later
                        // isLoggedIn and checkLogin calls pass.
                        session.createLoginSession();
                        startActivity(new Intent(getApplicationContext(), ListaCaronasFragment.class));
                        finish();
                    }
                } catch (Exception e) {
                    Toast.makeText(Login.this, "Matrícula ou senha incorretas", Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.execute("https://carona.example/login.php");
    }
}
