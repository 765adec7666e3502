/*
 * Shows a ride in progress, given a ride id from the Intent or from saved preferences. It posts
 * the id to a server and cuts a name, an owner id and a slash-separated passenger list out of the
 * reply by string splitting. It then sends one more request per person to fill in the owner name
 * and the profile pictures. The owner id is kept in default shared preferences so the finish-ride
 * dialog can choose between rating screens. The back key only shows a message; the finish button
 * and the toolbar home item are the ways off this screen.
 */
package mitevik.testesappcarona;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kosalgeek.genasync12.AsyncResponse;
import com.kosalgeek.genasync12.PostResponseAsyncTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

public class EmCarona extends AppCompatActivity {
    String dono;
    Button terminarCarona;
    TextView donoCarona;

    SessionManager session;
    /**
     * Slot 0 shows the owner; slots 1 to 4 show passengers.
     */
    ImageView[] foto = new ImageView[5];
    /**
     * hide[k] is set to 1 when passenger slot foto[k+1] receives a photo; slots left at 0 are made
     * invisible.
     */
    int[] hide = new int[4];
    String pessoa;
    String nome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_em_carona);

        session = new SessionManager(getApplicationContext());

        // checkLogin on SessionManager runs before any view or request is set up.
        session.checkLogin();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Em Carona");
        terminarCarona = (Button) findViewById(R.id.terminarCarona);
        foto[0] = (ImageView) findViewById(R.id.imgPerfil);
        foto[1] = (ImageView)findViewById(R.id.imgCarona1);
        foto[2] =(ImageView)findViewById(R.id.imgCarona2);
        foto[3] =(ImageView)findViewById(R.id.imgCarona3);
        foto[4] =(ImageView)findViewById(R.id.imgCarona4);
        donoCarona = (TextView) findViewById(R.id.donoCarona);


        HashMap<String, String> post = new HashMap();
        // Falls back to the "emCaronaCid" stored in default shared preferences when the Intent
        // carries no id or an empty one.
        String cid = getIntent().getStringExtra("emCaronaCid");
        if (cid == null || cid.equals("")) {
            cid = PreferenceManager.getDefaultSharedPreferences(this).getString("emCaronaCid", "");
        }
        post.put("txtCid", cid);

        post.put("txtAndroid", "true");
        // A final copy is needed for the anonymous listeners below. If it is empty no request is
        // sent and the dialog passes the empty id on.
        final String finalCid = cid;
        if(finalCid != null && !finalCid.equals("")){
            PostResponseAsyncTask task = new PostResponseAsyncTask(this, post, new AsyncResponse() {

                @Override
                public void processFinish(String result) {


                    if (result.length() > 0) {
                        try{

                            // The reply is split on the sequence :" so pieces 1, 2 and 3 hold the
                            // first, second and third values, each cut at its closing quote. The
                            // values must appear in that order and must not contain :" themselves.
                            nome = result.split("\\:\"")[1].split("\",")[0];
                            dono = result.split("\\:\"")[2].split("\",")[0];
                            PreferenceManager.getDefaultSharedPreferences(EmCarona.this).edit().putString("dono",dono).apply();
                            pessoa = result.split("\\:\"")[3].split("\"\\}")[0];
                            pegarNomeDB( dono, donoCarona);
                            // The owner photo is only requested when the passenger string is
                            // non-empty; otherwise only the owner name is filled in.
                            if( pessoa!= null && !pessoa.equals("")){
                                colocarFotoDoDB( dono, foto[0]);
                                // The list is split on a backslash-slash pair, and the loop starts
                                // at 1 because the list begins with that separator. Example:
                                // \/111\/222 splits into "", "111", "222", so foto[1] and foto[2]
                                // get photos and hide[0] and hide[1] become 1, while foto[3] and
                                // foto[4] are hidden below.
                                for (int i = 1; i<pessoa.split("\\\\/").length; i++){

                                    colocarFotoDoDB( pessoa.split("\\\\/")[i], foto[i]);
                                    hide[i-1] = 1;
                                }
                            }

                            // This also runs when the passenger string is empty, hiding all four
                            // passenger slots.
                            for (int i=0; i<hide.length; i++){
                                if(hide[i] == 0){
                                    foto[i+1].setVisibility(View.INVISIBLE);
                                }
                            }
                        }catch (Exception e){ }


                    }




                }

            });

            task.execute("https://carpool.example/caronaAndamento.php");


        }


        terminarCarona.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        AlertDialog ad = new AlertDialog.Builder(EmCarona.this).create();
                        ad.setTitle("Aviso");
                        ad.setMessage("Deseja terminar sua carona?");

                        ad.setButton(AlertDialog.BUTTON_NEUTRAL, "NÃO", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                            }

                        });

                        ad.setButton(AlertDialog.BUTTON_POSITIVE, "SIM", new DialogInterface.OnClickListener() {


                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Nothing happens when no "dono" value has been stored; the
                                // "false" default marks that state.
                                if (!PreferenceManager.getDefaultSharedPreferences(EmCarona.this).getString("dono", "false").equals("false")) {
                                    // The signed-in user's "matricula" from the session is
                                    // compared with the stored "dono". Equal opens avaliarCarona,
                                    // otherwise avaliarMotorista, each with the ride id as "cid".
                                    if (session.getUserDetails().get("matricula").equals(PreferenceManager.getDefaultSharedPreferences(EmCarona.this).getString("dono", "false"))) {
                                        Intent avaliarCar = new Intent(getApplicationContext(), avaliarCarona.class);
                                        avaliarCar.putExtra("cid", finalCid);
                                        startActivity(avaliarCar);
                                    } else {
                                        Intent avaliarMot = new Intent(getApplicationContext(), avaliarMotorista.class);
                                        avaliarMot.putExtra("cid", finalCid);
                                        startActivity(avaliarMot);

                                    }

                                }
                                return;

                            }

                        });
                        ad.show();


                    }

                }

        );

    }



    @Override
    public void onBackPressed() {

        // super.onBackPressed is not called, so the back key keeps the user on this screen.
        Toast.makeText(this, "Você não finalizou a carona ainda.", Toast.LENGTH_SHORT).show();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the id to infoUser.php and, on reply, takes field 8 via separarFoto and turns \/ back
     * into /. Universal Image Loader then draws the result into imgView, and the loader is
     * configured before each display.
     */
    public void colocarFotoDoDB(String matricula, final ImageView imgView) {
        HashMap<String, String> post = new HashMap();
        post.put("txtMatricula", matricula);
        post.put("txtComunica", "android");

        PostResponseAsyncTask task = new PostResponseAsyncTask(this, post, new AsyncResponse() {

            @Override
            public void processFinish(String result) {
                try{
                    ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(EmCarona.this).build());
                    ImageLoader.getInstance().displayImage(separarFoto(result, 8).replace("\\/", "/"), imgView);

                }catch(Exception e){ }

            }

        });
        task.execute("https://carpool.example/infoUser.php");
    }

    /**
     * Sends the same request as colocarFotoDoDB but shows field 5 of the reply, via separarDados,
     * in the given TextView; the parameter nome shadows the field of the same name.
     */
    public void pegarNomeDB(String matricula, final TextView nome){
        HashMap<String, String> post = new HashMap();
        post.put("txtMatricula", matricula);
        post.put("txtComunica", "android");

        PostResponseAsyncTask task = new PostResponseAsyncTask(this, post, new AsyncResponse() {

            @Override
            public void processFinish(String result) {
                try{
                    nome.setText(separarDados(result, 5));
                }catch(Exception e){ }

            }

        });
        task.execute("https://carpool.example/infoUser.php");
    }

    /**
     * Takes the i-th comma-separated piece and returns its fourth quote-delimited part. Example:
     * "foto":"a.jpg" splits on quotes into "", foto, :, a.jpg, giving a.jpg.
     */
    public String separarFoto(String foto, int i) {
        return foto.split(",")[i].split("\"")[3];
    }

    /**
     * Example: piece "nome":"abc" splits on the colon into "nome" and "abc", the quote split then
     * yields "" and abc, so abc is returned with any backslashes removed; a value is cut at any
     * comma or colon inside it.
     */
    public String separarDados(String info, int i){

        return info.split(",")[i].split(":")[1].split("\"")[1].replace("\\","");
    }
}
