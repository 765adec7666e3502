/*
 * Lets a rider rate the driver of the ride in progress and then leave that ride. On creation it
 * posts the ride id from the intent, parses the driver's name and id from the reply, and stores
 * the id in default shared preferences. It then starts two more lookups, which fill in the
 * driver's name and photo and store the ride counts and current average that the rating formula
 * reads back. Confirming the dialog computes a new average and posts it, and only a reply
 * containing "success" triggers the leave-ride post and the return to the list. The preference
 * keys "matricula", "dadas", "pegadas" and "nota" carry state between these asynchronous
 * callbacks.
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
import android.widget.Toast;

import com.kosalgeek.genasync12.AsyncResponse;
import com.kosalgeek.genasync12.PostResponseAsyncTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

public class avaliarMotorista extends AppCompatActivity{

    TextView txtNome, donoCarona;
    ImageView foto;
    Button btnAvaliar;
    String dono, nome, pessoa;
    RatingBar rateMotorista;
    /**
     * Set in the confirm handler and read right after when building the rating post.
     */
    float notaNova;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avaliar_motorista);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Avaliar Motorista");

        session = new SessionManager(getApplicationContext());
        // The session is used later to supply the rider's own id for the leave-ride post.
        session.checkLogin();

        donoCarona = (TextView) findViewById(R.id.donoCarona);
        txtNome = (TextView) findViewById(R.id.txtNome);
        foto = (ImageView) findViewById(R.id.imgPerfil);
        btnAvaliar = (Button) findViewById(R.id.btnMotorista);
        rateMotorista = (RatingBar) findViewById(R.id.rateMotorista);

        Intent intent = getIntent();
        final String cid = intent.getStringExtra("cid");

        HashMap<String, String> post = new HashMap<>();
        post.put("txtCid", cid);
        post.put("txtAndroid", "true");
        PostResponseAsyncTask task = new PostResponseAsyncTask(this, post, new AsyncResponse() {
            @Override
            public void processFinish(String result) {
                try {
                    // Splits on :" and cuts each piece at the closing quote; for
                    // {"a":"Ana","b":"123","c":"x"} the pieces after the first are Ana","b",
                    // 123","c" and x"}, giving Ana, 123 and x. A shorter or null reply throws
                    // inside the try.
                    nome = result.split("\\:\"")[1].split("\",")[0];
                    dono = result.split("\\:\"")[2].split("\",")[0];
                    pessoa = result.split("\\:\"")[3].split("\"\\}")[0];

                    // driver's matricula, used later when sending the rating
                    PreferenceManager.getDefaultSharedPreferences(avaliarMotorista.this).edit().putString("matricula", dono).apply();

                    // Both lookups take the driver id just parsed and run independently of each
                    // other.
                    pegarNomeDB(dono, donoCarona);
                    txtNome.setText(nome);
                    colocarFotoDoDB(dono, foto);
                } catch (Exception e) {
                    // sem a resposta, nenhum motorista de outra carona recebe a nota
                    PreferenceManager.getDefaultSharedPreferences(avaliarMotorista.this).edit().putString("matricula", "false").apply();
                }
            }
        });
        // Runs in the background, so onCreate goes on to wire the button without waiting for this
        // reply.
        task.execute("https://carona.example/caronaAndamento.php");

        btnAvaliar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog ad = new AlertDialog.Builder(avaliarMotorista.this).create();
                ad.setTitle("Avaliar motorista");
                ad.setMessage("Deseja enviar sua avaliação do motorista?");
                // The neutral button serves as "Não" and only closes the dialog.
                ad.setButton(AlertDialog.BUTTON_NEUTRAL, "Não", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ad.setButton(AlertDialog.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final float notaDada = rateMotorista.getRating();
                        // Falls back to an average of 5 and zero counts when the lookup has stored
                        // nothing.
                        final float notaAntiga = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(avaliarMotorista.this).getString("nota", "5"));
                        // The number of past ratings is taken as rides given plus rides taken.
                        final float qntNotas = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(avaliarMotorista.this).getString("dadas", "0")) +
                                Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(avaliarMotorista.this).getString("pegadas", "0"));

                        // running average of the driver's rating
                        if(notaAntiga > 0) {
                            // Weighted running average: with an old average of 4 over 3 ratings
                            // and a new rating of 5, (5 + 4 * 3) / (1 + 3) = 4.25; an old average
                            // of 0 or less discards the history and keeps only the new rating.
                            notaNova = (notaDada + (notaAntiga * qntNotas)) / (1 + qntNotas);
                        }else{
                            notaNova = notaDada;
                        }

                        HashMap<String, String> postSairCarona = new HashMap<>();
                        // Built now but executed only after the rating is accepted, so the rider
                        // leaves the ride only on success.
                        postSairCarona.put("txtMatricula", session.getUserDetails().get("matricula"));
                        postSairCarona.put("param", "true");

                        final PostResponseAsyncTask postSair = new PostResponseAsyncTask(avaliarMotorista.this, postSairCarona, new AsyncResponse() {
                            @Override
                            public void processFinish(String result) {}
                        });

                        HashMap<String, String> postNota = new HashMap<>();
                        // The "false" sentinel, written by the failure paths, skips the rating
                        // post entirely and the dialog just closes.
                        if(!PreferenceManager.getDefaultSharedPreferences(avaliarMotorista.this).getString("matricula", "false").equals("false")) {
                            postNota.put("txtMatricula", PreferenceManager.getDefaultSharedPreferences(avaliarMotorista.this).getString("matricula", "false"));
                            postNota.put("txtNota", String.valueOf(notaNova));
                            PostResponseAsyncTask taskNota = new PostResponseAsyncTask(avaliarMotorista.this, postNota, new AsyncResponse() {
                                @Override
                                public void processFinish(String result) {
                                    try {
                                        // Any reply that contains the substring "success" counts
                                        // as accepted.
                                        if (result.contains("success")) {
                                            postSair.execute("https://carona.example/sairCarona.php");
                                            Toast.makeText(avaliarMotorista.this, "Sua nota foi enviada com sucesso!", Toast.LENGTH_LONG).show();
                                            // Marks the rider as no longer in a ride.
                                            PreferenceManager.getDefaultSharedPreferences(avaliarMotorista.this).edit().putString("emCarona", "false").apply();
                                            Intent lista = new Intent(avaliarMotorista.this, ListaCaronasFragment.class);
                                            startActivity(lista);
                                            // Finishing removes this screen, so Back does not
                                            // return to an already submitted rating.
                                            finish();
                                        } else {
                                            Toast.makeText(avaliarMotorista.this, "Erro ao enviar sua nota, tente novamente mais tarde.", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            });
                            taskNota.execute("https://carona.example/giveNota.php");
                        }
                    }
                });
                ad.show();
            }
        });
    }

    /**
     * Posts the driver id, takes the quoted value of field 8 of the reply as the photo address,
     * turns escaped \/ into /, and loads it into the given view; any parse or load error is
     * swallowed.
     */
    public void colocarFotoDoDB(String matricula, final ImageView imgView) {
        HashMap<String, String> post = new HashMap<>();
        post.put("txtMatricula", matricula);
        post.put("txtComunica", "android");
        PostResponseAsyncTask task = new PostResponseAsyncTask(this, post, new AsyncResponse() {
            @Override
            public void processFinish(String result) {
                try {
                    // The image loader is initialised right before the display call because it
                    // needs a configuration before it can display anything.
                    ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(avaliarMotorista.this).build());
                    ImageLoader.getInstance().displayImage(separarFoto(result, 8).replace("\\/", "/"), imgView);
                } catch (Exception e) {

                }
            }
        });
        task.execute("https://carona.example/infoUser.php");
    }

    /**
     * Posts the same request as the photo lookup and reads fields 5, 9, 10 and 11 as the name,
     * rides given, rides taken and current average, storing the last three as strings for the
     * confirm handler.
     */
    public void pegarNomeDB(String matricula, final TextView nome){
        HashMap<String, String> post = new HashMap<>();
        post.put("txtMatricula", matricula);
        post.put("txtComunica", "android");
        PostResponseAsyncTask task = new PostResponseAsyncTask(this, post, new AsyncResponse() {
            @Override
            public void processFinish(String result) {
                try {
                    nome.setText(separarDados(result, 5));

                    PreferenceManager.getDefaultSharedPreferences(avaliarMotorista.this).edit().putString("dadas", separarDados(result,9)).apply();
                    PreferenceManager.getDefaultSharedPreferences(avaliarMotorista.this).edit().putString("pegadas", separarDados(result,10)).apply();
                    PreferenceManager.getDefaultSharedPreferences(avaliarMotorista.this).edit().putString("nota", separarDados(result,11)).apply();
                } catch (Exception e) {
                    // sem os dados deste motorista, a média não sai dos de outro
                    PreferenceManager.getDefaultSharedPreferences(avaliarMotorista.this).edit().putString("matricula", "false").apply();
                }
            }
        });
        task.execute("https://carona.example/infoUser.php");
    }

    // takes the quoted value of the index-th comma-separated field of the response
    public String separarFoto(String foto, int index){
        // The field is split on quotes; for "x":"a\/b.jpg" the pieces are empty, x, :, a\/b.jpg,
        // so index 3 is the value.
        return foto.split(",")[index].split("\"")[3];
    }

    /**
     * For "nota":"4.5" the piece after the first colon is "4.5", the text between its quotes is
     * 4.5, and backslashes are then stripped; a value containing a colon keeps only the part
     * before it.
     */
    public String separarDados(String info, int index) {
        return info.split(",")[index].split(":")[1].split("\"")[1].replace("\\", "");
    }
}
