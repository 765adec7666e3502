/*
 * Shows up to four people from a ride so the user can rate them, and submits each rating as a new
 * average. The ride id comes from the intent. One request fetches the ride's member list, and each
 * member's photo and name are then loaded in separate requests. Member ids go into default
 * SharedPreferences under matricula0..3, and the int arrays hide and done track which slots are
 * shown and which ratings the server confirmed. Sending a rating re-fetches that person's counts
 * and current score, computes the new average and posts it. When every shown slot is confirmed, a
 * leave-ride request is sent and the ride list opens.
 */
package mitevik.testesappcarona;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.kosalgeek.genasync12.AsyncResponse;
import com.kosalgeek.genasync12.PostResponseAsyncTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Arrays;
import java.util.HashMap;

public class avaliarCarona extends AppCompatActivity {

    String pessoa;
    Intent avCar;
    /**
     * Slots 0..3 of these three arrays describe the same person, and the same index is used for
     * hide, done and the matricula preference keys.
     */
    TextView[] nome = new TextView[4];
    ImageView[] foto = new ImageView[4];
    RatingBar[] rate = new RatingBar[4];
    /**
     * 1 marks a slot filled from the member list, 0 an empty slot that is hidden.
     */
    int[] hide = new int[4];
    /**
     * Set to 1 per slot when the server confirms its rating; compared with hide to detect
     * completion.
     */
    int[] done = new int[4];
    Button avaliarPessoas;

    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avaliar_carona);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Avaliar pessoas na carona");

        session = new SessionManager(getApplicationContext());
        // Checks the stored login state through the session before any ride data is requested.
        session.checkLogin();

        nome[0] = (TextView) findViewById(R.id.nome1);
        nome[1] = (TextView) findViewById(R.id.nome2);
        nome[2] = (TextView) findViewById(R.id.nome3);
        nome[3] = (TextView) findViewById(R.id.nome4);

        foto[0] = (ImageView) findViewById(R.id.carona1);
        foto[1] = (ImageView) findViewById(R.id.carona2);
        foto[2] = (ImageView) findViewById(R.id.carona3);
        foto[3] = (ImageView) findViewById(R.id.carona4);

        rate[0] = (RatingBar) findViewById(R.id.rtCarona1);
        rate[1] = (RatingBar) findViewById(R.id.rtCarona2);
        rate[2] = (RatingBar) findViewById(R.id.rtCarona3);
        rate[3] = (RatingBar) findViewById(R.id.rtCarona4);

        avaliarPessoas = (Button) findViewById(R.id.avaliarPessoas);

        avCar = getIntent();
        final String cid = avCar.getStringExtra("cid");

        HashMap<String, String> post=new HashMap<>();
        post.put("txtCid", cid);
        post.put("txtAndroid", "true");

        PostResponseAsyncTask task= new PostResponseAsyncTask(avaliarCarona.this, post, new AsyncResponse() {
            @Override
            public void processFinish(String s) {
                try {
                    if (s.length() > 0) {
                        // The member list is the text after the fourth occurrence of `:"` (index
                        // 3), cut at the closing `"}`. The response must have that shape,
                        // otherwise the split throws and the catch leaves every slot shown and
                        // empty.
                        pessoa = s.split("\\:\"")[3].split("\"\\}")[0];

                        if (pessoa != null && !pessoa.equals("") && !pessoa.equals(" ")){
                            // Splitting on a literal backslash-slash pair: for "x\/A\/B" the parts
                            // are x, A and B. The loop starts at 1, so A fills slot 0 and B fills
                            // slot 1, and the first part never becomes a slot.
                            for (int i = 1; i < pessoa.split("\\\\/").length; i++) {
                                final String matriculaCarona = pessoa.split("\\\\/")[i];
                                // Stored so the send button can find the id later. Keys from an
                                // earlier ride can remain, which is why the send loop also checks
                                // hide.
                                PreferenceManager.getDefaultSharedPreferences(avaliarCarona.this).edit()
                                        .putString("matricula".concat(String.valueOf(i-1)), matriculaCarona).apply();

                                // Photo and name requests start at once for each member and
                                // complete independently, each writing only into its own slot's
                                // view.
                                colocarFoto(matriculaCarona, foto[i-1]);
                                pegarNomeDB(matriculaCarona, nome[i-1]);
                                hide[i-1] = 1;

                            }
                        }

                        // Runs only after the loop, so every slot never marked in hide is removed
                        // from the layout.
                        for (int i = 0; i < hide.length; i++) { // tirar as que nao existem
                            if (hide[i] == 0){
                                foto[i].setVisibility(View.GONE);
                                nome[i].setVisibility(View.GONE);
                                rate[i].setVisibility(View.GONE);
                            }
                        }

                    }
                } catch (Exception e) {
                }
            }
        });
        task.execute("https://servidor.example/caronaAndamento.php");

        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("conf", "0").apply();

        avaliarPessoas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mostrar um diálogo confirmar
                AlertDialog ad = new AlertDialog.Builder(avaliarCarona.this).create();
                ad.setTitle("Aviso");
                ad.setMessage("Deseja enviar sua avaliação?");
                ad.setButton(DialogInterface.BUTTON_NEUTRAL, "Não", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ad.setButton(DialogInterface.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < hide.length; i++) { // enviar a nota de cada pessoa mostrada
                            String matricula = PreferenceManager.getDefaultSharedPreferences(avaliarCarona.this)
                                    .getString("matricula".concat(String.valueOf(i)), "false");

                            if (hide[i] != 0 && !matricula.equals("false")) {
                                darNota(matricula, i);
                            }
                        }
                    }
                });
                ad.show();
            }
        });
    }

    /**
     * Loads a user's profile photo into the given view from the user-info reply.
     */
    public void colocarFoto(String matricula, final ImageView imgView) {
        HashMap<String, String> post=new HashMap<>();
        post.put("txtMatricula", matricula);
        post.put("txtComunica", "android");

        PostResponseAsyncTask task=new PostResponseAsyncTask(avaliarCarona.this, post, new AsyncResponse() {
            @Override
            public void processFinish(String s) {
                try {
                    ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(avaliarCarona.this).build());
                    // The URL comes from field 8 of the reply; JSON-escaped slashes are unescaped
                    // before it is handed to the image loader.
                    ImageLoader.getInstance().displayImage(separarFoto(s, 8).replace("\\/", "/"), imgView);
                }
                catch (Exception e) {
                }
            }
        });
        task.execute("https://servidor.example/infoUser.php");
    }

    /**
     * First step of sending one rating. It fetches fresh counts and the current score, then fills
     * the rating into postNota and runs taskNota, so the average uses the latest stored values.
     */
    public void pegarNotaDB(String matricula, final int i, final HashMap<String, String> postNota, final PostResponseAsyncTask taskNota){
        HashMap<String, String> post=new HashMap<>();
        post.put("txtMatricula", matricula);
        post.put("txtComunica", "android");

        PostResponseAsyncTask task=new PostResponseAsyncTask(avaliarCarona.this, post, new AsyncResponse() {
            @Override
            public void processFinish(String s) {
                try {
                    if (s.length() > 0) {
                        // Fields 9, 10 and 11 are stored under dadas, pegadas and nota. apply
                        // updates the in-memory preferences at once, so contarNota in the same
                        // callback reads the values for this person.
                        PreferenceManager.getDefaultSharedPreferences(avaliarCarona.this).edit()
                                .putString("dadas", separarDados(s, 9)).apply();
                        PreferenceManager.getDefaultSharedPreferences(avaliarCarona.this).edit()
                                .putString("pegadas", separarDados(s, 10)).apply();
                        PreferenceManager.getDefaultSharedPreferences(avaliarCarona.this).edit()
                                .putString("nota", separarDados(s, 11)).apply();
                        // A non-numeric stored value makes parseFloat in contarNota throw; the
                        // catch then skips the send, and that slot never reaches done.
                        postNota.put("txtNota", contarNota(i));
                        taskNota.execute("https://servidor.example/giveNota.php");
                    }
                }
                catch (Exception e) {
                }
            }
        });
        task.execute("https://servidor.example/infoUser.php");
    }

    /**
     * Fills a slot's name label from field 5 of the same user-info reply used for photos and
     * ratings.
     */
    public void pegarNomeDB(final String matricula, final TextView nomeCar) {
        HashMap<String, String> post=new HashMap<>();
        post.put("txtMatricula", matricula);
        post.put("txtComunica", "android");

        PostResponseAsyncTask task=new PostResponseAsyncTask(avaliarCarona.this, post, new AsyncResponse() {
            @Override
            public void processFinish(String s) {
                try {
                    nomeCar.setText(separarDados(s, 5)); // 5 é o nome
                }
                catch (Exception e) {
                }
            }
        });
        task.execute("https://servidor.example/infoUser.php");
    }

    /**
     * Takes the i-th comma-separated field and returns the text between its third and fourth
     * double quotes.
     */
    public String separarFoto(String foto, int i){
        return foto.split(",")[i].split("\"")[3];
    }

    /**
     * The field must not contain another comma or colon. Example: the field "k":"v" splits on ":"
     * to "v", then on the quote to v, and any backslashes are removed.
     */
    public String separarDados(String info, int i){
        return info.split(",")[i].split(":")[1].split("\"")[1].replace("\\", "");
    }

    /**
     * Adds this slot's star rating to a running average, using the sum of dadas and pegadas as the
     * number of earlier ratings.
     */
    public String contarNota(int i){
        float notaDada = rate[i].getRating();
        float notaAntiga = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(this).getString("nota", "5"));
        float qntNotas = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(this).
                getString("dadas", "0")) + Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(this).
                getString("pegadas", "0"));
        // Example: nota 4, dadas 3 and pegadas 1 give 4 earlier ratings; a new 5 yields (4*4+5)/5
        // = 4.2. With a score of 0 or less, the new rating is returned alone.
        if (notaAntiga > 0) // caso a nota dele for (ainda) maior que 0
            return String.valueOf((notaAntiga*qntNotas + (notaDada))/(qntNotas+1));
        else
            return String.valueOf(notaDada);
    }

    /**
     * Sends the rating for slot i and, when it is the last pending one, leaves the ride.
     */
    public void darNota(String matricula, final int i){

        HashMap postSairCarona = new HashMap<>();
        // The leave-ride request carries the logged-in user's matricula, not the person being
        // rated.
        postSairCarona.put("txtMatricula", session.getUserDetails().get("matricula"));
        postSairCarona.put("param", "true");

        // Built in advance so the rating callback can fire it only after every shown slot is
        // confirmed.
        final PostResponseAsyncTask postSair=new PostResponseAsyncTask(avaliarCarona.this, postSairCarona, new AsyncResponse() {
            @Override
            public void processFinish(String s) {
            }
        });

        HashMap<String, String> postNota=new HashMap<>();
        postNota.put("txtMatricula", matricula);

        PostResponseAsyncTask taskNota=new PostResponseAsyncTask(avaliarCarona.this, postNota, new AsyncResponse() {
            @Override
            public void processFinish(String s) {
                try {
                    // Quando todas as notas forem enviadas, sai da carona
                    if (s.contains("success")){
                        done[i] = 1;
                        // The arrays match only when every slot with hide 1 has done 1, since
                        // hidden slots stay 0 in both. Example: hide [1,1,0,0] and done [1,1,0,0]
                        // after the second success.
                        if (Arrays.toString(done).equals(Arrays.toString(hide))){
                            // Each darNota call has its own postSair, and only the callback that
                            // completes the set reaches this line, after which the ride is marked
                            // as left in preferences.
                            postSair.execute("https://servidor.example/sairCarona.php");

                            Intent listaCaronas = new Intent(avaliarCarona.this, ListaCaronasFragment.class);
                            PreferenceManager.getDefaultSharedPreferences(avaliarCarona.this).edit()
                                    .putString("emCarona", "false").apply();
                            startActivity(listaCaronas);
                        }
                    }
                }
                catch (Exception e) {
                }
            }
        });
        pegarNotaDB(matricula, i, postNota, taskNota); // pegar pegadas e dadas novamente (ver se outra pessoa não a mudou), depois enviar a nota
    }
}
