/*
 * Shows the signed-in student the list of available rides and routes them to the ride they are in
 * when there is one. onCreate first requires an open session, then sends the student's matricula
 * to two server scripts. The first finds a ride in progress and opens EmCarona. The second returns
 * the open rides as JSON and fills the list. Tapping an item calls abrirCarona, which fetches the
 * driver's token and then opens dados with every field of the ride. The options menu leads to the
 * profile, help and credits screens.
 */
package mitevik.testesappcarona;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.kosalgeek.genasync12.AsyncResponse;
import com.kosalgeek.genasync12.PostResponseAsyncTask;

import java.util.HashMap;

public class ListaCaronasFragment extends AppCompatActivity {

    SessionManager session;
    ListView lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_caronas);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Caronas disponíveis");

        // checkLogin starts Login when the session flag is not set, and the early return below
        // stops onCreate before any request is sent without a matricula.
        session = new SessionManager(getApplicationContext());
        session.checkLogin();
        if (!session.isLoggedIn()) {
            return;
        }

        lista = (ListView) findViewById(R.id.lista);

        HashMap<String, String> post = new HashMap<>();
        // The same map is posted to both requests below, so both identify the student by the
        // matricula stored at login.
        post.put("txtMatricula", session.getUserDetails().get("matricula"));
        post.put("txtComunica", "android");

        // The flag is read from the default shared preferences, not from the session preferences.
        // When it is "true", EmCarona opens at once without asking the server, and the ride list
        // is still requested below.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("emCarona", "false").equals("true")) {
            startActivity(new Intent(getApplicationContext(), EmCarona.class));
        } else {
            // o dono da carona pode ter colocado este aluno numa carona em andamento
            PostResponseAsyncTask andamento = new PostResponseAsyncTask(this, post, new AsyncResponse() {
                @Override
                public void processFinish(String s) {
                    try {
                        // The reply is split on double quotes and piece 3 is the ride id, so
                        // {"cid":"7"} splits into {, cid, :, 7, } and gives "7". An empty id means
                        // no ride in progress. A shorter reply throws, the catch swallows it, and
                        // nothing opens.
                        String cid = s.split("\"")[3];
                        if (!cid.equals("")) {
                            Intent i = new Intent(getApplicationContext(), EmCarona.class);
                            i.putExtra("emCaronaCid", cid);
                            startActivity(i);
                        }
                    } catch (Exception e) {}
                }
            });
            andamento.execute("https://carona.example/emCarona.php");
        }

        PostResponseAsyncTask task = new PostResponseAsyncTask(this, post, new AsyncResponse() {
            @Override
            public void processFinish(String s) {
                try {
                    // Any reply that is not a JSON array of rides throws and is swallowed, which
                    // leaves the list with no adapter. The tests wait for the adapter to appear
                    // for this reason.
                    final caronaModel[] caronas = new Gson().fromJson(s, caronaModel[].class);
                    String[] titulos = new String[caronas.length];
                    for (int i = 0; i < caronas.length; i++) {
                        // Each row has two lines, the ride name and then date, time and seats, for
                        // example "Centro\n16/03/2030 07:30 - 3 vagas".
                        titulos[i] = caronas[i].nome + "\n" + caronas[i].data + " " + caronas[i].horario
                                + " - " + caronas[i].vagas + " vagas";
                    }
                    lista.setAdapter(new ArrayAdapter<>(ListaCaronasFragment.this, android.R.layout.simple_list_item_1, titulos));
                    // The listener captures the same caronas array that built the adapter, so a
                    // tapped position indexes the matching ride.
                    lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            abrirCarona(caronas[position]);
                        }
                    });
                } catch (Exception e) {}
            }
        });
        task.execute("https://carona.example/caronas.php");
    }

    /**
     * Opens the details screen for one ride. It first posts the driver's matricula to getToken.php
     * and waits for the reply, so dados starts only after that request finishes.
     */
    public void abrirCarona(final caronaModel carona) {
        HashMap<String, String> postGet = new HashMap<>();
        postGet.put("param", "true");
        postGet.put("txtMatricula", carona.matricula);

        PostResponseAsyncTask getToken = new PostResponseAsyncTask(this, postGet, new AsyncResponse() {
            @Override
            public void processFinish(String jsonText) {
                Intent i = new Intent(ListaCaronasFragment.this, dados.class);
                i.putExtra("cid", carona.cid);
                i.putExtra("data", carona.data);
                i.putExtra("horario", carona.horario);
                i.putExtra("local", carona.local);
                i.putExtra("chegada", carona.chegada);
                i.putExtra("vagas", carona.vagas);
                i.putExtra("recado", carona.recado);
                i.putExtra("nome", carona.nome);
                i.putExtra("feita", carona.feita);
                i.putExtra("matricula", carona.matricula);
                i.putExtra("pessoa", carona.pessoa);
                i.putExtra("dividirPreco", carona.dividirPreco);
                // dados receives hide as 0 from this screen.
                i.putExtra("hide", 0);
                try {
                    // The token is the fourth quote-separated piece of the reply, read the same
                    // way as the ride id in onCreate. If the reply is too short, an empty token is
                    // sent and the screen still opens.
                    i.putExtra("token", jsonText.split("\"")[3]);
                } catch (Exception e) {
                    i.putExtra("token", "");
                }
                startActivity(i);
            }
        });
        getToken.execute("https://carona.example/getToken.php");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lista, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.perfil) {
            Intent i = new Intent(this, InfoGerais.class);
            // The profile opens on the signed-in student's own matricula, with visible set to
            // true.
            i.putExtra("matricula", session.getUserDetails().get("matricula"));
            i.putExtra("visible", true);
            startActivity(i);
        } else if (id == R.id.ajuda) {
            Intent i = new Intent(this, MainHelp.class);
            i.putExtra("log", true);
            startActivity(i);
        } else if (id == R.id.creditos) {
            startActivity(new Intent(this, Creditos.class));
        }
        // Every menu choice also falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}
