/*
 * Shows one ride's details from the Intent extras and lets the viewer act on it according to role:
 * owner, passenger already in the ride, or someone who may take a seat. onCreate reads the extras,
 * works out whether departure has passed (passouTempo) and whether the logged-in user is listed as
 * a passenger (naCarona), then paints the four seat images through verificaVagas and trocaFoto.
 * Those two methods attach each seat's tap handler, which leads to pegarUmaCarona, sairCarona,
 * verPerfil or a toast. Every action is an HTTP POST through PostResponseAsyncTask. Many follow
 * two steps: fetch a push token from getToken.php for each listed passenger, then post a message
 * to notification.php. The role flags and vagaCarona must be set before trocaFoto runs, so
 * onCreate computes them first.
 */
package mitevik.testesappcarona;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kosalgeek.genasync12.AsyncResponse;
import com.kosalgeek.genasync12.PostResponseAsyncTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Activity holding the ride's state in fields so that the seat handlers, dialogs and async
 * callbacks built in onCreate can read it later.
 */
public class dados extends AppCompatActivity{
    Button acaoCarona;
    Button deletarCarona;

    RatingBar ratingBar;

    int cid;

    String horarioStr;

    SessionManager session;

    /**
     * One flag per seat, filled by verificaVagas from the number of seats left. Entries below that
     * number are false (open, drawn with vagasim); the rest are true (taken, drawn with vaganao).
     * For example, 2 seats left gives false, false, true, true.
     */
    Boolean[] vagaCarona = new Boolean[4];

    /**
     * Set from the "dividirPreco" extra being the text "1"; when true, pegarUmaCarona asks for
     * confirmation before taking a seat.
     */
    Boolean dividir = false;
    /**
     * True once onCreate finds the logged-in user's matricula among the passenger entries of
     * "pessoa" (index 1 onward). It switches verificaVagas and trocaFoto to the layout that shows
     * the user's own seat.
     */
    Boolean naCarona = false;
    /**
     * Passed to InfoGerais as the "visible" extra when the profile image is tapped; onCreate sets
     * it to true only in the owner/hidden branch.
     */
    Boolean visiblePhone = false;
    /**
     * True when the ride day is before today, or when it is today and fewer than 10 minutes remain
     * before departure. It hides the delete button, blocks leaving the ride, and limits verPerfil
     * to viewing the profile.
     */
    Boolean passouTempo = false;

    /**
     * The four seat images, indexed 0 to 3 in layout order (passag1 to passag4).
     */
    ImageView[] passagImg = new ImageView[4];
    /**
     * Copied from the "feita" extra; a value of 1 hides both action buttons at the end of
     * onCreate, whatever the other checks decided.
     */
    int feita = 0;
    /**
     * Both are parsed from yyyy-MM-dd text, so they carry no time of day and equals() compares
     * calendar days only.
     */
    Date rideDate, currentDate;
    String Sdate;
    /**
     * Departure time and current time, each as minutes since midnight, so the cutoff test is plain
     * integer arithmetic.
     */
    int userTime, systemTime;
    ImageView imgPerfil;
    /**
     * The ride owner's matricula, kept as a field because colocarFotoDoDB runs outside onCreate
     * and needs it to ask the server for the owner's photo.
     */
    String globalMatricula;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Work here runs in a fixed order: parse the extras, compute the role flags and the time
        // cutoff, paint the seats, then apply the "feita" override last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dados);

        session = new SessionManager(getApplicationContext());
        session.checkLogin();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enables the toolbar's up arrow; the tap is handled in onOptionsItemSelected, which
        // closes this screen.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Dados da Carona");

        acaoCarona = (Button) findViewById(R.id.acaoCarona);
        deletarCarona = (Button) findViewById(R.id.deletarCarona);

        // Both buttons start hidden; only the role and date checks below make them visible.
        acaoCarona.setVisibility(View.GONE);
        deletarCarona.setVisibility(View.GONE);

        imgPerfil = (ImageView) findViewById(R.id.imgPerfil);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);

        final Intent intent = getIntent();

        // Goes through toString before parsing, so the extra works whether it was stored as a
        // number or as text. A missing extra throws here and stops onCreate.
        feita = Integer.parseInt(intent.getSerializableExtra("feita").toString());
        System.out.println("feita: " + feita);

        // The "data" extra is expected as yyyy-MM-dd, so the split gives [year, month, day]; the
        // code below reorders it for display.
        final String[] data = intent.getSerializableExtra("data").toString().split("-");
        String[] tempo = intent.getSerializableExtra("horario").toString().split(":");

        // Converts "HH:mm" to minutes since midnight, e.g. "14:30" gives 14*60+30 = 870. Any
        // seconds part would land in tempo[2] and is ignored.
        userTime = Integer.parseInt(tempo[0]) * 60 + Integer.parseInt(tempo[1]);
        // Uses the same minutes-since-midnight scale as userTime, so the two can be compared
        // directly.
        systemTime = horaAtual();

        Sdate = intent.getSerializableExtra("data").toString();

        // Today's date is formatted and then parsed back, which drops the time of day. Comparing
        // against the raw current instant would never equal a parsed ride date.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String ScurrentDate = df.format(c.getTime());

        // If parsing fails, only the stack trace is printed and rideDate keeps its previous value
        // (null on first creation).
        try {
            rideDate = df.parse(Sdate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            currentDate = df.parse(ScurrentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The "cid" extra must hold an Integer object, because it is cast and not parsed.
        cid = (Integer) intent.getSerializableExtra("cid");
        // The same matricula is kept as a final local for the listeners below and as a field for
        // colocarFotoDoDB.
        final String matricula = intent.getSerializableExtra("matricula").toString();
        globalMatricula = intent.getSerializableExtra("matricula").toString();
        String nomeStr = intent.getSerializableExtra("nome").toString();
        final String saidaStr = intent.getSerializableExtra("local").toString();
        final String chegadaStr = intent.getSerializableExtra("chegada").toString();
        String recadoStr = intent.getSerializableExtra("recado").toString();
        final String vagasStr = intent.getSerializableExtra("vagas").toString();
        dividir = intent.getSerializableExtra("dividirPreco").toString().equals("1");

        // Rebuilds the date as day/month/year for the on-screen date field.
        String diaStr = data[2] + "/" + data[1] + "/" + data[0];

        horarioStr = tempo[0] + ":" + tempo[1];

        TextView nome = (TextView) findViewById(R.id.txtNome);
        TextView saida = (TextView) findViewById(R.id.txtSaida);
        TextView chegada = (TextView) findViewById(R.id.txtChegada);
        // Tapping the origin opens a dialog with the full origin and destination. The on-screen
        // text may be cut to 80 characters, so the dialog is where the full addresses appear. The
        // positive button opens the route in a maps app.
        saida.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog ad = new AlertDialog.Builder(dados.this).create();
                ad.setTitle("Ver rota");
                ad.setMessage(getString(R.string.saida) + " " + saidaStr + "\n" +
                        getString(R.string.chegada) + " " + chegadaStr);
                ad.setButton(DialogInterface.BUTTON_NEUTRAL, "Sair", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
                ad.setButton(DialogInterface.BUTTON_POSITIVE, "Ver rota da carona", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Uri.encode escapes spaces, commas and other reserved characters so that
                        // each address arrives intact as the saddr or daddr query value.
                        // ACTION_VIEW lets the system pick an app that handles the URL.
                        String map = "https://maps.google.com/maps?saddr="+Uri.encode(saidaStr)+"&daddr="+Uri.encode(chegadaStr);
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(map));
                        startActivity(intent);
                    }
                });
                ad.show();
            }
        });

        // The destination field opens the same dialog, so tapping either address gives the same
        // route.
        chegada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog ad = new AlertDialog.Builder(dados.this).create();
                ad.setTitle("Ver rota");
                ad.setMessage(getString(R.string.saida) + " " + saidaStr + "\n" +
                        getString(R.string.chegada) + " " + chegadaStr);
                ad.setButton(DialogInterface.BUTTON_NEUTRAL, "Sair", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
                ad.setButton(DialogInterface.BUTTON_POSITIVE, "Ver rota da carona", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        String map = "https://maps.google.com/maps?saddr="+Uri.encode(saidaStr)+"&daddr="+Uri.encode(chegadaStr);
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(map));
                        startActivity(intent);
                    }
                });
                ad.show();
            }
        });


        TextView dia = (TextView) findViewById(R.id.txtData);
        TextView horario = (TextView) findViewById(R.id.txtHorario);
        TextView recado = (TextView) findViewById(R.id.txtRecado);
        final TextView donoCarona = (TextView) findViewById(R.id.donoCarona);

        // The order here fixes which ImageView each seat index refers to in verificaVagas and
        // trocaFoto.
        passagImg[0] = (ImageView) findViewById(R.id.passag1);
        passagImg[1] = (ImageView) findViewById(R.id.passag2);
        passagImg[2] = (ImageView) findViewById(R.id.passag3);
        passagImg[3] = (ImageView) findViewById(R.id.passag4);

        // Asks infoCarona.php for the owner's details. The reply is read by position, not parsed
        // as JSON.
        HashMap<String, String> post = new HashMap<>();
        post.put("txtMatricula", matricula);
        post.put("txtComunica", "android");

        PostResponseAsyncTask task = new PostResponseAsyncTask(this, post, new AsyncResponse() {
            @Override
            public void processFinish(String result){
                try{
                    // After backslashes are removed, the reply is split on double quotes. In
                    // {"a":"B","c":"4.5"} the pieces are {, a, :, B, ",", c, :, 4.5, }, so index 3
                    // is the first value (shown as the owner name) and index 7 is the second (the
                    // rating). Any failure, such as a shorter reply, is swallowed and the defaults
                    // stay.
                    donoCarona.setText(result.replace("\\", "").split("\"")[3]);
                    ratingBar.setRating(Float.parseFloat(result.replace("\\", "").split("\"")[7]));
                }catch (Exception e){}
            }
        });

        // The request is sent only for a logged-in session; otherwise the owner name and rating
        // keep their layout defaults.
        if (session.isLoggedIn()) {
            task.execute("https://app-carona.example/infoCarona.php");
        }

        assert nome != null;
        nome.setText(nomeStr);

        assert dia != null;
        dia.setText(diaStr);

        assert saida != null;
        // Addresses longer than 80 characters show their first 80 characters followed by "...";
        // shorter ones show in full.
        if (saidaStr.length() > 80) {
            saida.setText("Origem: " + saidaStr.substring(0, 80) + "...");
        } else {
            saida.setText("Origem: " + saidaStr);
        }

        assert chegada != null;
        if (chegadaStr.length() > 80) {
            chegada.setText("Destino: " + chegadaStr.substring(0, 80) + "...");
        } else {
            chegada.setText("Destino: " + chegadaStr);
        }

        assert horario != null;
        horario.setText(horarioStr);

        assert recado != null;
        recado.setText(recadoStr);

        Bundle params = new Bundle();
        params.putString("fields", "id,name,email");

        // The ride date and today's date are both built as dd/MM/yyyy text, so comparing the
        // strings tests for the same day. The notify button only appears on the ride's day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

        String dataCarona = data[2] + "/" + data[1] + "/" + data[0];
        String dataAgora = dateFormat.format(Calendar.getInstance().getTime());

        // "pessoa" is a slash-separated list of passenger matriculas. Index 0 is treated as not
        // being a passenger, which is why the loop starts at 1. For example "/111/222" splits into
        // "", "111", "222".
        final String[] pessoa = intent.getSerializableExtra("pessoa").toString().split("/");
        for (int i = 1; i < pessoa.length; i++){
            // A match means the viewer is already riding. On the ride day they also get the action
            // button, which opens the passenger menu (donoDaCarona false).
            if(pessoa[i].equals(session.getUserDetails().get("matricula"))) {
                naCarona = true;

                if(dataCarona.equals(dataAgora)){
                    acaoCarona.setVisibility(View.VISIBLE);
                    acaoCarona.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            acaoPessoaCarona(intent.getSerializableExtra("cid").toString(), "avisar", false);
                        }
                    });
                }
            }
        }

        System.out.println("systemTime:" + systemTime);
        System.out.println("userTime:" + userTime);

        // Same day: the ride still counts as upcoming only if now + 10 minutes is at or before
        // departure. With departure 870, now 860 gives 870 <= 870, so it is not passed; now 861
        // gives 871 > 870, so it is passed. On different days, only a ride on a later date counts
        // as upcoming.
        if(currentDate.equals(rideDate)) {
            if (systemTime + 10 <= userTime) {
                passouTempo = false;
            } else {
                passouTempo = true;
            }
        } else{
            if(currentDate.before(rideDate)){
                passouTempo = false;
            } else{
                passouTempo = true;
            }
        }

        // The passenger or visitor view is used when "hide" is not 1 and the viewer is not the
        // owner. Every other case, including hide == 1, falls to the owner view.
        if (Integer.parseInt(String.valueOf(intent.getSerializableExtra("hide"))) != 1
                && !matricula.equals(session.getUserDetails().get("matricula"))) {
            verificaVagas(vagasStr, pessoa, false);
            trocaFoto(vagasStr, pessoa, matricula, naCarona, intent.getSerializableExtra("cid").toString(), false);
        } else {
            // The delete button is offered only before the cutoff computed above.
            if (passouTempo) {
                deletarCarona.setVisibility(View.GONE);
            } else {
                deletarCarona.setVisibility(View.VISIBLE);
            }
            visiblePhone = true;

            String txtPessoa = getIntent().getSerializableExtra("pessoa").toString();
            String[] pessoa1 = txtPessoa.split("/");

            // A length above 1 means at least one passenger after index 0; for example "" splits
            // to a single empty entry, while "/111" gives two entries.
            if (pessoa1.length > 1) {
                if (dataCarona.equals(dataAgora)) {
                    acaoCarona.setVisibility(View.VISIBLE);
                    acaoCarona.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passing true opens the owner menu (start ride, share phone, send
                            // message) instead of the passenger menu.
                            acaoPessoaCarona(intent.getSerializableExtra("cid").toString(), "avisar", true);
                        }
                    });
                }
            }

            // Both branches call verificaVagas first so that vagaCarona is filled before trocaFoto
            // reads it; trocaFoto then calls verificaVagas again to draw the occupied seats over
            // its base images.
            verificaVagas(vagasStr, pessoa, true);
            trocaFoto(vagasStr, pessoa, matricula, naCarona, intent.getSerializableExtra("cid").toString(), true);
        }

        restantes = (Integer) intent.getSerializableExtra("vagas");

        // Opens the owner's profile, passing visiblePhone so that InfoGerais gets the flag set
        // above.
        imgPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent nova = new Intent(dados.this, InfoGerais.class);
                nova.putExtra("visible", visiblePhone);
                nova.putExtra("matricula", matricula);
                startActivity(nova);
            }
        });

        // The listener is always attached, but the button is only visible in the owner branch
        // before the cutoff.
        deletarCarona.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acaoPessoaCarona(intent.getSerializableExtra("cid").toString(), "deletar", true);
            }
        });

        // Runs last so that it overrides every visibility decision made above.
        if(feita == 1){
            acaoCarona.setVisibility(View.GONE);
            deletarCarona.setVisibility(View.GONE);
        }
    }

    /**
     * Takes one seat for the logged-in user. Nothing happens unless the remaining count is above
     * zero, and a non-numeric count throws NumberFormatException. When the owner wants to split
     * costs, a confirmation dialog comes first; both paths then send the same request to
     * pegaCarona.php.
     */
    public void pegarUmaCarona(final String vagas, final String matricula){
        if(Integer.valueOf(vagas) > 0) {
            if(dividir){
                AlertDialog ad = new AlertDialog.Builder(this).create();
                ad.setTitle("Aviso");
                ad.setMessage("O dono desta carona deseja dividir o custo da carona. Você ainda deseja pegar essa carona?");
                ad.setButton(DialogInterface.BUTTON_NEUTRAL, "NÃO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
                ad.setButton(DialogInterface.BUTTON_POSITIVE, "SIM", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The new remaining count is computed on the device from the count the
                        // seat was painted with, e.g. "3" becomes "2".
                        String novaVaga = String.valueOf(Integer.valueOf(vagas) - 1);

                        HashMap<String, String> post = new HashMap<>();
                        post.put("txtVagas", novaVaga);
                        post.put("txtCid", String.valueOf(cid));
                        post.put("txtMatricula", matricula);
                        // "txtMatricula" carries the owner's matricula and "carona" carries the
                        // matricula of the user taking the seat.
                        post.put("carona", session.getUserDetails().get("matricula"));

                        PostResponseAsyncTask task = new PostResponseAsyncTask(dados.this, post, new AsyncResponse() {
                            @Override
                            public void processFinish(String result){
                                try{
                                    // Success is detected by the reply containing the word
                                    // "success" anywhere; any other reply leaves the user on this
                                    // screen with no message.
                                    if(result.contains("success")){
                                        HashMap postAviso = new HashMap<>();
                                        // The notification goes to the push token passed in the
                                        // "token" extra; the message text tells its receiver that
                                        // someone asked to ride with them.
                                        postAviso.put("txtToken", getIntent().getExtras().get("token"));
                                        postAviso.put("txtMensagem", "Uma nova pessoa pediu para pegar carona com você!");
                                        PostResponseAsyncTask notificationPegarcarona = new PostResponseAsyncTask(dados.this, postAviso, new AsyncResponse() {
                                            @Override
                                            public void processFinish(String jsonText) {}
                                        });

                                        notificationPegarcarona.execute("https://app-carona.example/notification.php");

                                        // Starts ListaCaronasFragment, after which a toast
                                        // confirms that the seat was taken.
                                        Intent i = new Intent(dados.this, ListaCaronasFragment.class);
                                        startActivity(i);
                                        Toast.makeText(getApplicationContext(), "Você pegou uma vaga na carona!", Toast.LENGTH_SHORT).show();
                                    }
                                }catch (Exception e){}
                            }
                        });

                        // Without a logged-in session the dialog simply closes and no request is
                        // sent.
                        if (session.isLoggedIn()) {
                            task.execute("https://app-carona.example/pegaCarona.php");
                        }
                    }
                });
                ad.show();
            } else{
                // Same request as the confirmed path above, sent at once because there is no
                // cost-sharing notice to accept.
                String novaVaga = String.valueOf(Integer.valueOf(vagas) - 1);

                HashMap<String, String> post = new HashMap<>();
                post.put("txtVagas", novaVaga);
                post.put("txtCid", String.valueOf(cid));
                post.put("txtMatricula", matricula);
                post.put("carona", session.getUserDetails().get("matricula"));

                PostResponseAsyncTask task = new PostResponseAsyncTask(dados.this, post, new AsyncResponse() {
                    @Override
                    public void processFinish(String result){
                        // This callback has no try block, so an exception from the reply handling
                        // is not swallowed here as it is in the confirmed path.
                        if(result.contains("success")){
                            HashMap postAviso = new HashMap<>();
                            postAviso.put("txtToken", getIntent().getExtras().get("token"));
                            postAviso.put("txtMensagem", "Uma nova pessoa pediu para pegar carona com você!");
                            PostResponseAsyncTask notificationPegarcarona = new PostResponseAsyncTask(dados.this, postAviso, new AsyncResponse() {
                                @Override
                                public void processFinish(String jsonText) {}
                            });

                            notificationPegarcarona.execute("https://app-carona.example/notification.php");

                            Intent i = new Intent(dados.this, ListaCaronasFragment.class);
                            startActivity(i);
                            Toast.makeText(getApplicationContext(), "Você pegou uma vaga na carona!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                if (session.isLoggedIn()) {
                    task.execute("https://app-carona.example/pegaCarona.php");
                }
            }
        }
    }

    /**
     * Entry point for both action buttons. With donoDaCarona true and acao "deletar" it confirms
     * and deletes the ride; with donoDaCarona true and any other acao it shows the owner menu;
     * with donoDaCarona false it shows the passenger menu. The cid parameter shadows the field and
     * is sent as text.
     */
    public void acaoPessoaCarona(final String cid, String acao, boolean donoDaCarona){
        if(donoDaCarona){
            if(acao.equals("deletar")){
                AlertDialog ad = new AlertDialog.Builder(this).create();
                ad.setTitle("Escolha uma ação");
                ad.setMessage("Deseja deletar sua carona?");
                ad.setButton(DialogInterface.BUTTON_NEUTRAL, "NÃO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
                ad.setButton(DialogInterface.BUTTON_POSITIVE, "SIM", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The token array has the same length as "pessoa", so tokens[j] lines up
                        // with pessoa[j] and slot 0 stays unused. Each getToken reply fills its
                        // own slot when it arrives.
                        String[] pessoa = getIntent().getSerializableExtra("pessoa").toString().split("/");
                        final String[] tokens = new String[pessoa.length];
                        for (int j = 1; j < pessoa.length; j++) {
                            HashMap<String, String> postGet = new HashMap<>();
                            postGet.put("param", "true");
                            postGet.put("txtMatricula", pessoa[j]);

                            final int finalJ = j;
                            PostResponseAsyncTask getToken = new PostResponseAsyncTask(dados.this, postGet, new AsyncResponse() {
                                @Override
                                public void processFinish(String jsonText) {
                                    try{
                                        // Takes the fourth quote-separated piece of the reply as
                                        // the token, which is the first value in a reply shaped
                                        // like {"key":"value"}.
                                        tokens[finalJ] = jsonText.split("\"")[3];
                                    }catch (Exception e){}
                                }
                            });

                            getToken.execute("https://app-carona.example/getToken.php");
                        }

                        // The delete request is sent right after the token requests are started,
                        // without waiting for them, so the notification below uses whichever
                        // tokens have arrived by the time the delete reply comes back.
                        HashMap<String, String> pos = new HashMap<>();
                        pos.put("txtCid", cid);
                        pos.put("txtComunica", "android");

                        PostResponseAsyncTask delete = new PostResponseAsyncTask(dados.this, pos, new AsyncResponse() {
                            @Override
                            public void processFinish(String result){
                                if(result.contains("success")){
                                    HashMap<String, String> postAvisar = new HashMap<>();
                                    // copyOfRange from 1 drops the unused slot 0, and the
                                    // remaining tokens are joined with ", "; slots holding "t1"
                                    // and "t2" give "t1, t2".
                                    postAvisar.put("txtToken", TextUtils.join(", ", Arrays.copyOfRange(tokens, 1, tokens.length)));
                                    postAvisar.put("txtMensagem", "Uma de suas caronas foi deletada!");
                                    PostResponseAsyncTask notificationDeletarCarona = new PostResponseAsyncTask(dados.this, postAvisar, new AsyncResponse() {
                                        @Override
                                        public void processFinish(String jsonText) {}
                                    });

                                    notificationDeletarCarona.execute("https://app-carona.example/notification.php");

                                    // Either outcome returns to ListaCaronasFragment; only the
                                    // toast shows whether the delete worked.
                                    Intent i = new Intent(dados.this, ListaCaronasFragment.class);
                                    startActivity(i);
                                    Toast.makeText(dados.this, "Carona deletada com sucesso!", Toast.LENGTH_SHORT).show();
                                } else{
                                    Intent i = new Intent(dados.this, ListaCaronasFragment.class);
                                    startActivity(i);
                                    Toast.makeText(dados.this, "Erro ao deletar carona", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        delete.execute("https://app-carona.example/delete.php");
                    }
                });
                ad.show();
            } else{
                // selected is a one-element array so that the anonymous listener can change the
                // choice despite Java's rule that captured locals must be final. It starts at 0,
                // the first option.
                final String[] opcoes = {"Começar carona", "Informar meu telefone", "Enviar mensagem"};
                final int[] selected = {0};

                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.singe_choice_items, opcoes);

                DialogInterface.OnClickListener controlador = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected[0] = which;
                    }
                };

                AlertDialog ad = new AlertDialog.Builder(this)
                        .setSingleChoiceItems(adapter, selected[0], controlador)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Comparing the option texts amounts to comparing selected[0] with
                                // the option's index.
                                if (opcoes[selected[0]].equals(opcoes[0])) {
                                    // Starting the ride: for each passenger, post the passenger's
                                    // entry to entrarCarona.php and fetch the passenger's token.
                                    String[] pessoa = getIntent().getSerializableExtra("pessoa").toString().split("/");
                                    final String[] tokens = new String[pessoa.length];
                                    for (int j = 1; j < pessoa.length; j++) {
                                        HashMap<String, String> postEntrar = new HashMap<>();
                                        postEntrar.put("txtMatricula", pessoa[j]);
                                        postEntrar.put("txtCid", cid);
                                        postEntrar.put("param", "true");
                                        PostResponseAsyncTask entrarCarona = new PostResponseAsyncTask(dados.this, postEntrar, new AsyncResponse() {
                                            @Override
                                            public void processFinish(String result) {}
                                        });

                                        entrarCarona.execute("https://app-carona.example/entrarCarona.php");

                                        HashMap<String, String> postGet = new HashMap<>();
                                        postGet.put("param", "true");
                                        postGet.put("txtMatricula", pessoa[j]);
                                        final int finalJ = j;
                                        PostResponseAsyncTask getToken = new PostResponseAsyncTask(dados.this, postGet, new AsyncResponse() {
                                            @Override
                                            public void processFinish(String jsonText) {
                                                try{
                                                    tokens[finalJ] = jsonText.split("\"")[3];
                                                    // Only the reply for the last passenger index sends
                                                    // the "starting" notification. Replies can arrive in
                                                    // any order, so it carries the tokens collected up
                                                    // to that moment. With "pessoa" of "", "111", "222",
                                                    // the reply for index 2 triggers it.
                                                    if(finalJ == pessoa.length - 1){
                                                        HashMap<String, String> postAvisar = new HashMap<>();
                                                        postAvisar.put("txtToken", TextUtils.join(", ", Arrays.copyOfRange(tokens, 1, tokens.length)));
                                                        postAvisar.put("txtMensagem", "Uma de suas caronas está começando!");
                                                        PostResponseAsyncTask notificationAvisarCarona = new PostResponseAsyncTask(dados.this, postAvisar, new AsyncResponse() {
                                                            @Override
                                                            public void processFinish(String jsonText) {}
                                                        });

                                                        notificationAvisarCarona.execute("https://app-carona.example/notification.php");
                                                    }
                                                }catch (Exception e){}
                                            }
                                        });

                                        getToken.execute("https://app-carona.example/getToken.php");
                                    }

                                    // Records in the default shared preferences, as text values,
                                    // that a ride is in progress and which cid it is.
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("emCarona", "true").apply();
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("emCaronaCid", cid).apply();

                                    // Posts the cid to delete.php, the same script the delete flow
                                    // uses, and ignores the reply.
                                    HashMap<String, String> posComecar = new HashMap<>();
                                    posComecar.put("txtCid", cid);
                                    posComecar.put("txtComunica", "android");

                                    PostResponseAsyncTask delete = new PostResponseAsyncTask(dados.this, posComecar, new AsyncResponse() {
                                        @Override
                                        public void processFinish(String result) {}
                                    });

                                    delete.execute("https://app-carona.example/delete.php");

                                    // Adds the owner's own matricula to the started ride through
                                    // the same entrarCarona.php call used for each passenger.
                                    HashMap<String, String> postEntrarCarona = new HashMap<>();
                                    postEntrarCarona.put("txtMatricula", session.getUserDetails().get("matricula"));
                                    postEntrarCarona.put("param", "true");
                                    postEntrarCarona.put("txtCid", cid);

                                    PostResponseAsyncTask postEntrarDono = new PostResponseAsyncTask(dados.this, postEntrarCarona, new AsyncResponse() {
                                        @Override
                                        public void processFinish(String result) {}
                                    });

                                    postEntrarDono.execute("https://app-carona.example/entrarCarona.php");

                                    System.out.println("Dados");

                                    final Intent emCarona = new Intent(dados.this, ListaCaronasFragment.class);
                                    startActivity(emCarona);
                                    // finish() closes this screen so that Back from the list does
                                    // not return to a ride that has already started.
                                    finish();
                                } else if (opcoes[selected[0]].equals(opcoes[1])) {
                                    // Phone sharing: the same token fan-out as above. Once the
                                    // last passenger's reply arrives, the message carries the
                                    // owner's name, the departure time and the "tel" value from
                                    // the session details.
                                    String[] pessoaTel = getIntent().getSerializableExtra("pessoa").toString().split("/");
                                    final String[] tokensTel = new String[pessoaTel.length];
                                    for (int j = 1; j < pessoaTel.length; j++) {
                                        HashMap<String, String> postGet = new HashMap<>();
                                        postGet.put("param", "true");
                                        postGet.put("txtMatricula", pessoaTel[j]);

                                        final int finalJ = j;
                                        PostResponseAsyncTask getToken = new PostResponseAsyncTask(dados.this, postGet, new AsyncResponse() {
                                            @Override
                                            public void processFinish(String jsonText) {
                                                try {
                                                    tokensTel[finalJ] = jsonText.split("\"")[3];
                                                    if (finalJ == pessoaTel.length - 1) {
                                                        HashMap<String, String> postAvisar = new HashMap<>();
                                                        postAvisar.put("txtToken", TextUtils.join(", ", Arrays.copyOfRange(tokensTel, 1, tokensTel.length)));
                                                        postAvisar.put("txtMensagem", "O telefone de " + session.getUserDetails().get("nome") + ", da sua carona hoje às " + horarioStr + ", é: " + session.getUserDetails().get("tel"));
                                                        PostResponseAsyncTask notificationAvisarCarona = new PostResponseAsyncTask(dados.this, postAvisar, new AsyncResponse() {
                                                            @Override
                                                            public void processFinish(String jsonText) {
                                                                // The toast appears when notification.php replies,
                                                                // whatever the reply says.
                                                                Toast.makeText(dados.this, "As pessoas da carona foram notificadas!", Toast.LENGTH_LONG).show();
                                                            }
                                                        });

                                                        notificationAvisarCarona.execute("https://app-carona.example/notification.php");
                                                    }
                                                } catch (Exception e) {}
                                            }
                                        });
                                        getToken.execute("https://app-carona.example/getToken.php");
                                    }
                                } else if (opcoes[selected[0]].equals(opcoes[2])) {
                                    // The choice dialog is dismissed before the text dialog opens,
                                    // so only one dialog is on screen.
                                    dialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(dados.this);
                                    builder.setTitle("Mensagem (tamanho máximo de 80 caracteres)");

                                    final EditText input = new EditText(dados.this);
                                    // LengthFilter stops input at 80 characters, matching the
                                    // limit named in the title.
                                    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
                                    input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                                    builder.setView(input);

                                    builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The message text is read from the input only inside
                                            // the last passenger's token reply, so it is whatever
                                            // the field held when Enviar was pressed.
                                            String[] pessoaTel = getIntent().getSerializableExtra("pessoa").toString().split("/");
                                            final String[] tokensTel = new String[pessoaTel.length];
                                            for (int j = 1; j < pessoaTel.length; j++) {
                                                HashMap<String, String> postGet = new HashMap<>();
                                                postGet.put("param", "true");
                                                postGet.put("txtMatricula", pessoaTel[j]);

                                                final int finalJ = j;
                                                PostResponseAsyncTask getToken = new PostResponseAsyncTask(dados.this, postGet, new AsyncResponse() {
                                                    @Override
                                                    public void processFinish(String jsonText) {
                                                        try {
                                                            tokensTel[finalJ] = jsonText.split("\"")[3];
                                                            if (finalJ == pessoaTel.length - 1) {
                                                                HashMap<String, String> postAvisar = new HashMap<>();
                                                                postAvisar.put("txtToken", TextUtils.join(", ", Arrays.copyOfRange(tokensTel, 1, tokensTel.length)));
                                                                postAvisar.put("txtMensagem", session.getUserDetails().get("nome") + " enviou a seguinte mensagem: " + input.getText().toString());
                                                                PostResponseAsyncTask notificationAvisarCarona = new PostResponseAsyncTask(dados.this, postAvisar, new AsyncResponse() {
                                                                    @Override
                                                                    public void processFinish(String jsonText) {
                                                                        Toast.makeText(dados.this, "As pessoas da carona foram notificadas!", Toast.LENGTH_LONG).show();
                                                                    }
                                                                });

                                                                notificationAvisarCarona.execute("https://app-carona.example/notification.php");
                                                            }
                                                        } catch (Exception e) {}
                                                    }
                                                });

                                                getToken.execute("https://app-carona.example/getToken.php");
                                            }
                                        }
                                    });
                                    builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                                    builder.show();
                                }
                            }
                        })
                        .setNegativeButton("Cancelar", null)
                        .create();
                ad.setTitle("Escolha uma ação");
                ad.show();
            }
        } else{
            // Passenger menu. Each of its options notifies the ride owner through the "token"
            // extra.
            final String[] opcoes = {"Estou a caminho", "Irei me atrasar um pouco", "Enviar mensagem"};
            final int[] selected = {0};

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.singe_choice_items, opcoes);

            DialogInterface.OnClickListener controlador = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selected[0] = which;
                }
            };

            AlertDialog ad = new AlertDialog.Builder(this)
                    .setSingleChoiceItems(adapter, selected[0], controlador)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(opcoes[selected[0]].equals(opcoes[0])){
                                // The loop still sends one getToken.php request per passenger, but
                                // it never reads the reply; the message targets the token from the
                                // intent extras, and only when that extra is non-empty.
                                String[] pessoa = getIntent().getSerializableExtra("pessoa").toString().split("/");
                                for (int j = 1; j < pessoa.length; j++) {
                                    HashMap<String, String> postGet = new HashMap<>();
                                    postGet.put("param", "true");
                                    postGet.put("txtMatricula", pessoa[j]);
                                    PostResponseAsyncTask getToken = new PostResponseAsyncTask(dados.this, postGet, new AsyncResponse() {
                                        @Override
                                        public void processFinish(String jsonText){
                                            try{
                                                if(!getIntent().getSerializableExtra("token").equals("") && getIntent().getSerializableExtra("token") != null) {
                                                    HashMap<String, String> postAvisar = new HashMap<>();
                                                    postAvisar.put("txtToken", getIntent().getSerializableExtra("token").toString());
                                                    postAvisar.put("txtMensagem", session.getUserDetails().get("nome") + " está a caminho!");
                                                    PostResponseAsyncTask notificationAvisarCarona = new PostResponseAsyncTask(dados.this, postAvisar, new AsyncResponse() {
                                                        @Override
                                                        public void processFinish(String jsonText) {
                                                            Toast.makeText(dados.this, "O dono da carona foi notificado!", Toast.LENGTH_LONG).show();
                                                        }
                                                    });

                                                    notificationAvisarCarona.execute("https://app-carona.example/notification.php");
                                                }
                                            } catch (Exception e) {}
                                        }
                                    });
                                    getToken.execute("https://app-carona.example/getToken.php");
                                }
                            } else if(opcoes[selected[0]].equals(opcoes[1])){
                                // Same pattern as "on my way", with a running-late message.
                                String[] pessoaTel = getIntent().getSerializableExtra("pessoa").toString().split("/");
                                for (int j = 1; j < pessoaTel.length; j++) {
                                    HashMap<String, String> postGet = new HashMap<>();
                                    postGet.put("param", "true");
                                    postGet.put("txtMatricula", pessoaTel[j]);
                                    PostResponseAsyncTask getToken = new PostResponseAsyncTask(dados.this, postGet, new AsyncResponse() {
                                        @Override
                                        public void processFinish(String jsonText){
                                            try{
                                                if(!getIntent().getSerializableExtra("token").equals("") && getIntent().getSerializableExtra("token") != null) {
                                                    HashMap postAvisar = new HashMap<>();
                                                    postAvisar.put("txtToken", getIntent().getSerializableExtra("token"));
                                                    postAvisar.put("txtMensagem", session.getUserDetails().get("nome") + " irá se atrasar um pouco!");
                                                    PostResponseAsyncTask notificationAvisarCarona = new PostResponseAsyncTask(dados.this, postAvisar, new AsyncResponse() {
                                                        @Override
                                                        public void processFinish(String jsonText) {
                                                            Toast.makeText(dados.this, "O dono da carona foi notificado!", Toast.LENGTH_LONG).show();
                                                        }
                                                    });

                                                    notificationAvisarCarona.execute("https://app-carona.example/notification.php");
                                                }
                                            } catch(Exception e){}
                                        }
                                    });
                                    getToken.execute("https://app-carona.example/getToken.php");
                                }
                            } else if(opcoes[selected[0]].equals(opcoes[2])){
                                // Closes the choice dialog, then asks for a free-text message of
                                // at most 80 characters to send to the owner.
                                dialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(dados.this);
                                builder.setTitle("Mensagem (tamanho máximo de 80 caracteres)");

                                final EditText input = new EditText(dados.this);
                                input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
                                input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                                builder.setView(input);

                                builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String[] pessoaTel = getIntent().getSerializableExtra("pessoa").toString().split("/");
                                        for (int j = 1; j < pessoaTel.length; j++) {
                                            HashMap<String, String> postGet = new HashMap<>();
                                            postGet.put("param", "true");
                                            postGet.put("txtMatricula", pessoaTel[j]);
                                            PostResponseAsyncTask getToken = new PostResponseAsyncTask(dados.this, postGet, new AsyncResponse() {
                                                @Override
                                                public void processFinish(String jsonText){
                                                    try{
                                                        // The message goes to the "token" extra, not to any
                                                        // fetched passenger token; the reply toast says the
                                                        // owner was notified.
                                                        if(!getIntent().getSerializableExtra("token").equals("") && getIntent().getSerializableExtra("token") != null) {
                                                            HashMap postAvisar = new HashMap<>();
                                                            postAvisar.put("txtToken", getIntent().getSerializableExtra("token"));
                                                            postAvisar.put("txtMensagem", session.getUserDetails().get("nome") + " enviou a seguinte mensagem: " + input.getText().toString());
                                                            PostResponseAsyncTask notificationAvisarCarona = new PostResponseAsyncTask(dados.this, postAvisar, new AsyncResponse() {
                                                                @Override
                                                                public void processFinish(String jsonText) {
                                                                    Toast.makeText(dados.this, "O dono da carona foi notificado!", Toast.LENGTH_LONG).show();
                                                                }
                                                            });

                                                            notificationAvisarCarona.execute("https://app-carona.example/notification.php");
                                                        }
                                                    } catch (Exception e) {}
                                                }
                                            });
                                            getToken.execute("https://app-carona.example/getToken.php");
                                        }
                                    }
                                });
                                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                                builder.show();
                            }
                        }
                    })
                    .setNegativeButton("Cancelar", null)
                    .create();
            ad.setTitle("Escolha uma ação");
            ad.show();
        }
    }

    /**
     * Asks for confirmation, then removes the logged-in user from the ride. It rebuilds the
     * passenger list without the user's matricula and posts it with the cid and the user's
     * matricula to sair.php. On success it notifies the "token" extra.
     */
    public void sairCarona(final String cid, final String[] pessoa){
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle("Aviso");
        ad.setMessage("Deseja sair da carona?");
        ad.setButton(DialogInterface.BUTTON_NEUTRAL, "NÃO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        ad.setButton(DialogInterface.BUTTON_POSITIVE, "SIM", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String pessoaFinal = "";
                HashMap<String, String> pos = new HashMap<>();
                pos.put("txtCid", cid);
                // Entries that are empty, a lone slash, or the user's own matricula are dropped,
                // and a slash goes before every kept entry except one at index 0. With "", "111",
                // "222" and user 111, the result is "/222". If the user was the only passenger,
                // the result is empty.
                for(int j = 0; j < pessoa.length; j++) {
                    if(!pessoa[j].equals(session.getUserDetails().get("matricula")) && !pessoa[j].equals("") && !pessoa[j].equals("/")){
                        if(j == 0){
                            pessoaFinal += pessoa[j];
                        } else{
                            pessoaFinal += "/" + pessoa[j];
                        }
                    }
                }

                // Turns a result that is just a slash into an empty list.
                if(pessoaFinal.equals("/")){
                    pessoaFinal = "";
                }

                pos.put("txtPessoa", pessoaFinal);
                pos.put("txtComunica", "android");
                pos.put("txtCarona", session.getUserDetails().get("matricula"));

                PostResponseAsyncTask delete = new PostResponseAsyncTask(dados.this, pos, new AsyncResponse() {
                    @Override
                    public void processFinish(String result){
                        try{
                            if(result.contains("success")){
                                HashMap postSair = new HashMap<>();
                                postSair.put("txtToken", getIntent().getExtras().get("token"));
                                postSair.put("txtMensagem", "Uma pessoa deixou uma carona sua!");
                                PostResponseAsyncTask notificationSairCarona = new PostResponseAsyncTask(dados.this, postSair, new AsyncResponse() {
                                    @Override
                                    public void processFinish(String jsonText) {}
                                });

                                notificationSairCarona.execute("https://app-carona.example/notification.php");

                                // Both outcomes return to ListaCaronasFragment, with a toast
                                // telling success from failure.
                                Intent i = new Intent(dados.this, ListaCaronasFragment.class);
                                startActivity(i);
                                Toast.makeText(dados.this, "Carona deixada com sucesso!", Toast.LENGTH_SHORT).show();
                            } else{
                                Intent i = new Intent(dados.this, ListaCaronasFragment.class);
                                startActivity(i);
                                Toast.makeText(dados.this, "Erro ao deixar carona", Toast.LENGTH_SHORT).show();
                            }
                        }catch(Exception e){}
                    }
                });

                delete.execute("https://app-carona.example/sair.php");
            }
        });
        ad.show();
    }

    /**
     * Menu shown when the owner taps an occupied seat. Seat handlers pass 1 before the cutoff and
     * 0 after it, so once the ride has passed only "Ver perfil" is offered.
     */
    public void verPerfil(final String matricula, final String[] pessoa, int passou){
        if(passou == 1) {
            final String[] opcoes = {"Ver perfil", "Deletar da carona", "Enviar mensagem"};
            final int[] selected = {0};

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.singe_choice_items, opcoes);

            DialogInterface.OnClickListener controlador = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selected[0] = which;
                }
            };

            AlertDialog ad = new AlertDialog.Builder(this)
                    .setSingleChoiceItems(adapter, selected[0], controlador)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (opcoes[selected[0]].equals(opcoes[0])) {
                                Intent nova = new Intent(dados.this, InfoGerais.class);
                                // Always passes visible = true here, unlike the profile image tap
                                // in onCreate, which passes visiblePhone.
                                nova.putExtra("visible", true);
                                nova.putExtra("matricula", matricula);
                                startActivity(nova);
                            } else if (opcoes[selected[0]].equals(opcoes[1])) {
                                // Rebuilds the passenger list without the chosen matricula, using
                                // the same rules as sairCarona, then posts it to sair.php with
                                // that passenger's matricula in "txtCarona".
                                String pessoaFinal = "";
                                HashMap<String, String> hashMap = new HashMap<>();
                                for (int j = 0; j < pessoa.length; j++) {
                                    if (!pessoa[j].equals(matricula) && !pessoa[j].equals("") && !pessoa[j].equals("/")) {
                                        if (j == 0) {
                                            pessoaFinal += pessoa[j];
                                        } else {
                                            pessoaFinal += "/" + pessoa[j];
                                        }
                                    }
                                }

                                if (pessoaFinal.equals("/")) {
                                    pessoaFinal = "";
                                }

                                hashMap.put("txtCid", String.valueOf(cid));
                                hashMap.put("txtPessoa", pessoaFinal);
                                hashMap.put("txtComunica", "android");
                                hashMap.put("txtCarona", matricula);
                                PostResponseAsyncTask delete = new PostResponseAsyncTask(dados.this, hashMap, new AsyncResponse() {
                                    @Override
                                    public void processFinish(String result) {
                                        try {
                                            if (result.contains("success")) {
                                                // Shows the server's raw reply as a toast before the
                                                // notification and the confirmation toast.
                                                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();

                                                HashMap postSair = new HashMap<>();
                                                postSair.put("txtToken", getIntent().getExtras().get("token"));
                                                postSair.put("txtMensagem", "Você deletou uma pessoa de sua carona.");
                                                PostResponseAsyncTask notificationSairCarona = new PostResponseAsyncTask(dados.this, postSair, new AsyncResponse() {
                                                    @Override
                                                    public void processFinish(String jsonText) {
                                                    }
                                                });

                                                notificationSairCarona.execute("https://app-carona.example/notification.php");

                                                Toast.makeText(dados.this, "Pessoa deletada da carona com sucesso!", Toast.LENGTH_SHORT).show();
                                                Intent i = new Intent(dados.this, ListaCaronasFragment.class);
                                                startActivity(i);
                                            } else {
                                                Toast.makeText(dados.this, "Erro ao deletar pessoa da carona.", Toast.LENGTH_SHORT).show();
                                                Intent i = new Intent(dados.this, ListaCaronasFragment.class);
                                                startActivity(i);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                                delete.execute("https://app-carona.example/sair.php");
                                // Closes the choice dialog right after the remove request is sent,
                                // without waiting for its reply.
                                dialog.dismiss();
                            } else if (opcoes[selected[0]].equals(opcoes[2])) {
                                dialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(dados.this);
                                builder.setTitle("Mensagem (tamanho máximo de 80 caracteres)");

                                final EditText input = new EditText(dados.this);
                                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
                                input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                                builder.setView(input);

                                builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Sends a message to the one tapped passenger only: the
                                        // loop fetches a token only for the entry equal to
                                        // matricula.
                                        String[] pessoaTel = getIntent().getSerializableExtra("pessoa").toString().split("/");
                                        final String[] token = new String[1];
                                        final boolean[] envio = {false};

                                        for (int j = 1; j < pessoaTel.length; j++) {
                                            if (pessoaTel[j].equals(matricula)) {
                                                HashMap<String, String> postGet = new HashMap<>();
                                                postGet.put("param", "true");
                                                postGet.put("txtMatricula", pessoaTel[j]);

                                                PostResponseAsyncTask getToken = new PostResponseAsyncTask(dados.this, postGet, new AsyncResponse() {
                                                    @Override
                                                    public void processFinish(String jsonText) {
                                                        try {
                                                            token[0] = jsonText.split("\"")[3];
                                                            HashMap<String, String> postAvisar = new HashMap<>();
                                                            // Arrays.toString wraps the single token as "[t]",
                                                            // and the two splits strip the brackets so "t" is
                                                            // sent; tokens containing brackets would be cut
                                                            // short.
                                                            postAvisar.put("txtToken", Arrays.toString(token).split("\\[")[1].split("]")[0]);
                                                            postAvisar.put("txtMensagem", session.getUserDetails().get("nome") + " enviou a seguinte mensagem: " + input.getText().toString());

                                                            PostResponseAsyncTask notificationAvisarCarona = new PostResponseAsyncTask(dados.this, postAvisar, new AsyncResponse() {
                                                                @Override
                                                                public void processFinish(String jsonText) {
                                                                    try {
                                                                        Toast.makeText(dados.this, "A pessoa foi notificada!", Toast.LENGTH_LONG).show();
                                                                        // envio records that notification.php replied; the
                                                                        // error toast below is shown only when an exception
                                                                        // happens while this is still false.
                                                                        envio[0] = true;
                                                                    } catch (Exception e) {
                                                                    }
                                                                }
                                                            });

                                                            notificationAvisarCarona.execute("https://app-carona.example/notification.php");
                                                        } catch (Exception e) {
                                                            if (!envio[0]) {
                                                                Toast.makeText(dados.this, "Ocorreu um erro ao notificar a pessoa. Tente novamente mais tarde ou ligue para ela.", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    }
                                                });

                                                getToken.execute("https://app-carona.example/getToken.php");
                                            }
                                        }
                                    }
                                });
                                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                                builder.show();
                            }
                        }
                    })
                    .setNegativeButton("Cancelar", null)
                    .create();
            ad.setTitle("Escolha uma ação");
            ad.show();
        } else{
            // After the cutoff the owner can only open the tapped passenger's profile.
            final String[] opcoes = {"Ver perfil"};
            final int[] selected = {0};

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.singe_choice_items, opcoes);

            DialogInterface.OnClickListener controlador = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selected[0] = which;
                }
            };

            AlertDialog ad = new AlertDialog.Builder(this)
                    .setSingleChoiceItems(adapter, selected[0], controlador)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(opcoes[selected[0]].equals(opcoes[0])){
                                Intent nova = new Intent(dados.this, InfoGerais.class);
                                nova.putExtra("visible", true);
                                nova.putExtra("matricula", matricula);
                                startActivity(nova);
                            }
                        }
                    }).setNegativeButton("Cancelar",null).create();

            ad.setTitle("Escolha uma ação");
            ad.show();
        }
    }

    /**
     * Shown when a passenger who already holds a seat taps any other seat.
     */
    public void caronaIndisponivel(){
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle("Aviso");
        ad.setMessage("Não é possível solicitar mais do que uma vaga por carona");
        ad.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        ad.show();
    }

    /**
     * Expects vagasDb as the number of seats left, 0 to 4. It sets vagaCarona so that the first
     * vagasDb seats are open, then paints each taken seat that belongs to a listed passenger as
     * occupied and attaches its tap handler. Values outside 0 to 4 leave vagaCarona and the images
     * unchanged.
     */
    public void verificaVagas(String vagasDb, final String[] pessoa, final boolean minhaCarona){
        // pos is the next slot offset used when the viewer is a passenger, counted from vagasDb.
        int pos = 1;

        if(Integer.parseInt(vagasDb) == 0){
            // With no seats left, seat i belongs to pessoa[i+1]; the length check leaves seats
            // beyond the listed passengers unpainted.
            for(int i = 0; i < 4; i++){
                vagaCarona[i] = true;

                if(i+1 < pessoa.length && !pessoa[i+1].equals(session.getUserDetails().get("matricula"))) {
                    // As a passenger, other riders are packed into the slots after vagasDb, and
                    // slot vagasDb is left for the user's own seat, which trocaFoto paints as
                    // vagaminha. With vagasDb 1, pessoa "", "111", "222" and user 222: 111 goes to
                    // slot 2 and the user's entry is skipped.
                    if(naCarona){
                        passagImg[Integer.parseInt(vagasDb) + pos].setImageResource(R.drawable.vagaocupada);
                        passagImg[Integer.parseInt(vagasDb) + pos].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(getApplicationContext(),"Essa vaga não está disponível", Toast.LENGTH_SHORT).show();
                            }
                        });
                        pos++;
                    } else{
                        // Keeps the passenger index for this seat in a final copy so the click
                        // handler opens that passenger's profile later.
                        final int finalI = i + 1;
                        passagImg[i].setImageResource(R.drawable.vagaocupada);
                        passagImg[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the owner gets a response from tapping an occupied seat;
                                // for visitors the handler does nothing.
                                if(minhaCarona){
                                    if(passouTempo){
                                        verPerfil(pessoa[finalI], pessoa, 0);
                                    } else {
                                        verPerfil(pessoa[finalI], pessoa, 1);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }else if(Integer.parseInt(vagasDb) == 1){
            // With one seat left, seat 0 is open and seat i (1 to 3) belongs to pessoa[i].
            vagaCarona[0] = false;

            for(int i = 1; i < 4; i++){
                vagaCarona[i] = true;

                if(i < pessoa.length && !pessoa[i].equals(session.getUserDetails().get("matricula"))) {
                    if(naCarona){
                        passagImg[Integer.parseInt(vagasDb) + pos].setImageResource(R.drawable.vagaocupada);
                        passagImg[Integer.parseInt(vagasDb) + pos].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(getApplicationContext(),"Essa vaga não está disponível", Toast.LENGTH_SHORT).show();
                            }
                        });
                        pos++;
                    } else{
                        final int finalI = i;
                        passagImg[i].setImageResource(R.drawable.vagaocupada);
                        passagImg[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(minhaCarona){
                                    if(passouTempo){
                                        verPerfil(pessoa[finalI], pessoa, 0);
                                    } else {
                                        verPerfil(pessoa[finalI], pessoa, 1);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }else if(Integer.parseInt(vagasDb) == 2){
            // With two seats left, seats 0 and 1 are open and seat i (2 or 3) belongs to
            // pessoa[i-1]. The pattern in every branch is seat = vagasDb + passenger index - 1.
            for(int i = 0; i < 2; i++){
                vagaCarona[i] = false;
            }

            for(int i = 2; i < 4; i++){
                vagaCarona[i] = true;

                if(i - 1 < pessoa.length && !pessoa[i-1].equals(session.getUserDetails().get("matricula"))) {
                    if(naCarona){
                        passagImg[Integer.parseInt(vagasDb) + pos].setImageResource(R.drawable.vagaocupada);
                        passagImg[Integer.parseInt(vagasDb) + pos].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(getApplicationContext(),"Essa vaga não está disponível", Toast.LENGTH_SHORT).show();
                            }
                        });
                        pos++;
                    } else{
                        final int finalI = i - 1;
                        passagImg[i].setImageResource(R.drawable.vagaocupada);
                        passagImg[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(minhaCarona){
                                    if(passouTempo){
                                        verPerfil(pessoa[finalI], pessoa, 0);
                                    } else {
                                        verPerfil(pessoa[finalI], pessoa, 1);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }else if(Integer.parseInt(vagasDb) == 3) {
            // With three seats left, only seat 3 can be occupied, and it shows pessoa[1].
            vagaCarona[3] = true;

            if(pessoa.length > 1){
                passagImg[3].setImageResource(R.drawable.vagaocupada);
                passagImg[3].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The owner gets the profile menu and anyone else gets the unavailable
                        // toast; this branch does not use the naCarona packing.
                        if(minhaCarona){
                            if(passouTempo){
                                verPerfil(pessoa[1], pessoa, 0);
                            } else {
                                verPerfil(pessoa[1], pessoa, 1);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Essa vaga não está disponível", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            for(int i = 0; i < 3; i++){
                vagaCarona[i] = false;
            }
        } else if(Integer.parseInt(vagasDb) == 4){
            // All four seats open: nothing is drawn as occupied.
            for(int i = 0; i < 4; i++){
                vagaCarona[i] = false;
            }
        }
    }

   /**
    * Paints the four seats and attaches their base tap handlers from vagaCarona, then lets
    * verificaVagas draw occupied seats over them, then applies the passenger's own-seat handling.
    * The order matters, because each step overwrites images and listeners set by the step before.
    * The naCarona parameter shadows the field; onCreate passes the field's value.
    */
   public void trocaFoto(final String qtdVagas, final String[] arrayPessoas, final String matriculaDono, Boolean naCarona, final String cid, final boolean minhaCarona){
        // Starts the async load of the owner's photo; it finishes independently of the seat
        // painting below.
        colocarFotoDoDB();

       for(int i = 0; i < 4; i++){
           assert arrayPessoas[i] != null;

           // For the owner, every seat gets a toast saying you cannot book your own ride;
           // verificaVagas later replaces the toast with the profile menu on occupied seats.
           if(minhaCarona){
               passagImg[i].setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View view) {
                       Toast.makeText(getApplicationContext(), "Você não pode solicitar uma carona que está oferecendo", Toast.LENGTH_SHORT).show();
                   }
               });

               if(vagaCarona[i]) {
                   passagImg[i].setImageResource(R.drawable.vaganao);
               } else{
                   passagImg[i].setImageResource(R.drawable.vagasim);
               }
           } else{
               // For everyone else, taken seats show the unavailable toast and open seats call
               // pegarUmaCarona with the current remaining count and the owner's matricula.
               if (vagaCarona[i]) {
                   passagImg[i].setImageResource(R.drawable.vaganao);

                   passagImg[i].setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           Toast.makeText(getApplicationContext(), "Essa vaga não está disponível", Toast.LENGTH_SHORT).show();
                       }
                   });
               }
               else {
                   passagImg[i].setImageResource(R.drawable.vagasim);
                   passagImg[i].setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           pegarUmaCarona(qtdVagas, matriculaDono);
                       }
                   });
               }
           }
       }

       // Runs after the loop so that the occupied images and handlers replace the base ones set
       // above.
       verificaVagas(qtdVagas, arrayPessoas, minhaCarona);

       // For a passenger, the user's own seat is slot qtdVagas, which verificaVagas left free. All
       // other seats now open caronaIndisponivel, and the own seat shows vagaminha. With qtdVagas
       // "2", passagImg[2] is the user's seat.
       if(naCarona && !minhaCarona){
           for(int j = 0; j < 4; j++){
               if (j == Integer.parseInt(qtdVagas)) {
                   continue;
               }

               passagImg[j].setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       caronaIndisponivel();
                   }
               });
           }

           passagImg[Integer.parseInt(qtdVagas)].setImageResource(R.drawable.vagaminha);

           // After the cutoff the own seat keeps the caronaIndisponivel handler set in the loop
           // above, so the user can no longer leave the ride from here.
           if(!passouTempo) {
               passagImg[Integer.parseInt(qtdVagas)].setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       sairCarona(cid, arrayPessoas);
                   }
               });
           }
        }
   }

    /**
     * Reads the value of the i-th comma-separated field of a flat JSON-like reply by taking the
     * fourth quote-separated piece. In {"a":"1","foto":"u"}, i = 1 gives "u" and i = 0 gives "1".
     * A value that contains a comma or a quote shifts the pieces.
     */
    public String separarFoto(String foto, int i){
        return foto.split(",")[i].split("\"")[3];
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the toolbar up arrow enabled in onCreate by closing this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the owner's matricula to infoUser.php, reads field 8 of the reply as the photo
     * address, and shows it in imgPerfil with Universal Image Loader. Any failure, including a
     * short reply, is swallowed and the image stays as it was.
     */
    public void colocarFotoDoDB() {
        HashMap<String, String> post = new HashMap<>();
        post.put("txtMatricula",  globalMatricula);
        post.put("txtComunica", "android");
        PostResponseAsyncTask task = new PostResponseAsyncTask(dados.this, post, new AsyncResponse() {
            @Override
            public void processFinish(String result) {
                try {
                    // The image loader is configured and initialised inside the reply callback,
                    // right before displayImage, so it is set up whenever the photo is shown.
                    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(dados.this).build();
                    ImageLoader.getInstance().init(config);
                    // Replaces the JSON-escaped "\/" with "/" so that the address is a normal URL.
                    ImageLoader.getInstance().displayImage(separarFoto(result, 8).replace("\\/", "/"), imgPerfil);
                } catch (Exception e) {}
            }
        });
        task.execute("https://app-carona.example/infoUser.php");
    }

    /**
     * Returns the current local time as minutes since midnight, e.g. 09:05 gives 9*60+5 = 545, the
     * same scale as userTime.
     */
    private int horaAtual(){
        DateFormat dfTime = new SimpleDateFormat("HH:mm");
        String[] timeEdit = dfTime.format(Calendar.getInstance().getTime()).split(":");

        int hour = Integer.parseInt(timeEdit[0]);
        int minute = Integer.parseInt(timeEdit[1]);

        return (hour * 60 + minute);
    }

    int restantes;
}
