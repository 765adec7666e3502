/*
 * Shows the profile of the user whose matricula arrives in the launching intent: a POST request
 * returns the profile text, which is cut into fields by splitting on commas, colons and quotes,
 * and each field fills a view. When that matricula equals the one in the session, an edit button
 * unlocks a phone field and a photo picker. Saving asks for confirmation, then posts the new phone
 * and, when a photo was picked, first asks for the current photo path and then uploads the new
 * image with the old file name to delete. onStart and onStop open and close an app-indexing view
 * action through the GoogleApiClient.
 */
package mitevik.testesappcarona;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.kosalgeek.genasync12.AsyncResponse;
import com.kosalgeek.genasync12.PostResponseAsyncTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class InfoGerais extends AppCompatActivity {

    TextView user_name;
    TextView user_curso;
    TextView caronasDadas;
    TextView caronasPegadas;
    TextView contato;
    RatingBar user_rating;
    EditText editPhone;
    /**
     * Holds the phone text: copied from the contact view when editing starts and replaced by the
     * edited text when saving.
     */
    String phone;
    String id;
    Button editar;
    Button salvar;
    SessionManager session;
    ImageView user_photo;
    Button editFoto;
    /**
     * Request code for the gallery pick; onActivityResult accepts a result only when it carries
     * this code.
     */
    private static int RESULT_LOAD_IMAGE = 2;
    /**
     * Stays null until a gallery pick decodes; a non-null value is what makes salvarDados upload a
     * photo.
     */
    Bitmap fotoDaPessoa = null;
    private GoogleApiClient client;
    /**
     * Sent with every storage permission request and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_gerais);
        final View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;



            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.barra);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        session = new SessionManager(getApplicationContext());
        session.checkLogin();

        setTitle("Informações do Usuário");
        user_name = (TextView) findViewById(R.id.nome);
        user_curso = (TextView) findViewById(R.id.curso);
        user_rating = (RatingBar) findViewById(R.id.user_rating) ;
        user_photo = (ImageView) findViewById(R.id.user_photo) ;
        caronasDadas = (TextView) findViewById(R.id.dadas) ;
        caronasPegadas = (TextView) findViewById(R.id.pegas) ;
        editPhone = (EditText) findViewById(R.id.editPhone);
        contato = (TextView) findViewById(R.id.contato);
        editar = (Button) findViewById(R.id.editar);
        // The three edit controls start hidden; only the own-profile branch below shows editar,
        // and the others appear later through the edit flow.
        editar.setVisibility(View.GONE);
        salvar = (Button) findViewById(R.id.salvar);
        salvar.setVisibility(View.GONE);
        editFoto = (Button) findViewById(R.id.editFoto);
        editFoto.setVisibility(View.GONE);

        final Intent intent = getIntent();
        // The launching intent must carry a "matricula" extra; without it toString is called on
        // null and onCreate throws.
        String matricula = intent.getSerializableExtra("matricula").toString();

        // Request body: the matricula to look up plus a marker of the calling client.
        HashMap postData = new HashMap();
        postData.put("txtMatricula", matricula);
        postData.put("txtComunica","android");
        PostResponseAsyncTask task = new PostResponseAsyncTask(InfoGerais.this, postData, new AsyncResponse() {
            @Override
            public void processFinish(String s) {
                // Any parsing error (missing index, bad number, empty course) is swallowed, so the
                // views set before the failing step keep their values and the rest stay blank.
                try {
                    ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(InfoGerais.this).build());
                    // The photo uses separarFoto because its URL holds colons, which separarDados
                    // splits on; escaped "\/" sequences become plain "/".
                    ImageLoader.getInstance().displayImage(separarFoto(s,8).replace("\\/", "/"), user_photo);
                    user_name.setText(separarDados(s, 5));
                    // Keeps the first character and lowercases the rest, e.g. "ENGENHARIA" becomes
                    // "Engenharia".
                    user_curso.setText(separarDados(s, 7).substring(0, 1) + separarDados(s, 7).substring(1).toLowerCase());
                    user_rating.setRating(Float.parseFloat(separarDados(s, 11)));
                    // The rating text is also kept in the default preferences under "nota", so
                    // other screens can read the last rating loaded here.
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(InfoGerais.this);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("nota", separarDados(s, 11));
                    editor.apply();
                    caronasDadas.setText(separarDados(s, 9));
                    caronasPegadas.setText(separarDados(s, 10));
                    // The phone number is only shown when the caller set the "visible" extra; the
                    // default is false.
                    if (intent.getBooleanExtra("visible",false) == true) {
                        contato.setText(separarDados(s, 3));
                    }
                }catch (Exception e){}
            }
        });
            // The lookup is only sent while the session reports a login; otherwise the screen
            // stays empty.
            if (session.isLoggedIn()) {
                task.execute("https://carona.example/infoUser.php");
            }
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();



        // Editing is offered only when the shown profile belongs to the logged-in user, by
        // comparing with the session's stored matricula.
        if (matricula.equals(session.getUserDetails().get("matricula"))){
            editar.setVisibility(View.VISIBLE);
            editar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Swaps editar for salvar first, then opens the phone field and the photo
                    // button.
                    editarDados();
                    editPhone.setVisibility(View.VISIBLE);
                    enablePhoneEdit();
                    enablePhotoEdit();
                }
            });
            salvar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    salvarDados();
                }
            });
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up arrow closes this screen; there is no break, so control still reaches the
        // superclass call.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the view action that onStart starts and onStop ends, so both calls pass equal
     * actions.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("InfoGerais Page") // TODO: Define a title for the content shown.
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before the index action starts; onStop ends the action before
        // disconnecting, in the reverse order.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    /**
     * Takes field i of a flat text such as {"id":"7","nome":"Ana"}: for i = 1 the comma piece is
     * "nome":"Ana"}, its part after the first colon is "Ana"}, and the second quote-split piece,
     * with backslashes removed, is Ana. The value must be quoted and hold no comma or colon, or
     * the pieces shift or index 1 throws.
     */
    public String separarDados(String info, int i){
        String[] jsonSeparada = info.split(",");
        String[] jsonSeparada2 = jsonSeparada[i].split(":");
        String[] jsonSeparada3 = jsonSeparada2[1].split("\"");
        jsonSeparada3[1] = jsonSeparada3[1].replace("\\","");
        return jsonSeparada3[1];
    }

    /**
     * Takes the fourth quote-split piece of comma field i: for "foto":"x.jpg" the pieces are "",
     * foto, :, x.jpg, so index 3 is the value, colons included.
     */
    public String separarFoto(String foto, int i){
        String[] fotoSeparada = foto.split(",");
        String[] fotoSeparada2 = fotoSeparada[i].split("\"");
        return fotoSeparada2[3];
    }

    public void editarDados() {
        editar.setVisibility(View.GONE);
        salvar.setVisibility(View.VISIBLE);
    }

    public void salvarDados(){
        // One-element array so the nested callbacks can change it; it records that the phone save
        // already showed the toast, so the photo callback skips a second one.
        final boolean[] avisado = {false};

        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle("Aviso");
        ad.setMessage("Deseja salvar os novos dados?");
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "NÃO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        ad.setButton(AlertDialog.BUTTON_POSITIVE, "SIM", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                phone = editPhone.getText().toString();
                // Only sends numbers longer than 14 characters, such as "(11) 98765-4321" with 15,
                // and only when the text differs from the phone already shown.
                if (editPhone.getText().toString().length() > 14) {
                    if (!contato.getText().toString().equals(editPhone.getText().toString())) {
                        HashMap postDados = new HashMap();
                        // The matricula comes from the launching intent, which the own-profile
                        // check already matched to the session.
                        postDados.put("txtMatricula", getIntent().getExtras().get("matricula"));
                        postDados.put("txtTelefone", phone);
                        PostResponseAsyncTask atualizarDados = new PostResponseAsyncTask(InfoGerais.this, postDados, new AsyncResponse() {
                            @Override
                            public void processFinish(String s) {
                                try {
                                    // Success is judged by the reply containing "success"; after
                                    // it the screen opens the ride list and closes itself.
                                    if (s.contains("success")) {
                                        Toast.makeText(InfoGerais.this.getApplicationContext(), "Os dados foram salvos", Toast.LENGTH_SHORT).show();
                                        Intent i = new Intent(InfoGerais.this.getApplicationContext(), ListaCaronasFragment.class);
                                        startActivity(i);
                                        finish();
                                        Toast.makeText(InfoGerais.this, "Dados atualizados", Toast.LENGTH_SHORT).show();
                                        avisado[0] = true;
                                    }
                                } catch (Exception e){}
                            }
                        });
                        if (session.isLoggedIn()) {
                            atualizarDados.execute("https://carona.example/atualizarDados.php");
                        }
                        // The shown phone and the session are updated right away, without waiting
                        // for the server reply.
                        contato.setText(phone);
                        session.putUserPhone(phone);
                    }
                }
                // Uploading a photo takes two requests in a chain: the first returns the current
                // photo path, and its reply starts the upload that also names the old file to
                // delete.
                if (fotoDaPessoa != null){
                    HashMap postDeleteFoto = new HashMap();
                    postDeleteFoto.put("txtMatricula",getIntent().getExtras().get("matricula"));
                    PostResponseAsyncTask deleteFoto = new PostResponseAsyncTask(InfoGerais.this, postDeleteFoto, new AsyncResponse() {
                        @Override
                        public void processFinish(String s) {
                            try {
                                // The old photo path is the fourth quote-split piece with escaped
                                // slashes restored; only the part after the last "/" is sent, e.g.
                                // "fotos/123.jpg" gives "123.jpg".
                                String oldPhoto = s.split("\"")[3].replace("\\/", "/");
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // The picked bitmap is JPEG-encoded at quality 100 and sent as
                                // Base64 text with default line breaks.
                                fotoDaPessoa.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                                HashMap postFoto = new HashMap();
                                postFoto.put("txtMatricula", getIntent().getExtras().get("matricula"));
                                postFoto.put("txtFoto", encodedImage);
                                // The new file name joins the matricula and the current time in
                                // milliseconds, e.g. "2015001" and "1500000000000".
                                postFoto.put("txtNome", getIntent().getExtras().get("matricula") + Long.toString(System.currentTimeMillis()));
                                postFoto.put("txtDelete", oldPhoto.substring(oldPhoto.lastIndexOf("/") + 1));
                                PostResponseAsyncTask atualizarFoto = new PostResponseAsyncTask(InfoGerais.this, postFoto, new AsyncResponse() {
                                    @Override
                                    public void processFinish(String s) {
                                        if (s.contains("success")) {
                                            Intent i = new Intent(InfoGerais.this.getApplicationContext(), ListaCaronasFragment.class);
                                            startActivity(i);
                                            finish();
                                            // Shows the toast only when the phone callback did not
                                            // already show it.
                                            if (avisado[0] == false) {
                                                Toast.makeText(InfoGerais.this, "Dados atualizados", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                                if (session.isLoggedIn()) {
                                    atualizarFoto.execute("https://carona.example/atualizarDados.php");
                                }
                            }catch(Exception e){}
                        }
                    });
                    if (session.isLoggedIn()) {
                        deleteFoto.execute("https://carona.example/getFoto.php");
                    }
                }
                // The edit controls close as soon as the requests are dispatched, before any reply
                // arrives.
                disablePhoneEdit();
                disablePhotoEdit();
                salvar.setVisibility(View.GONE);
                editar.setVisibility(View.VISIBLE);
            }
        });
        ad.show();

    }

    public void enablePhoneEdit() {
        contato.setVisibility(View.GONE);
        editPhone.setVisibility(View.VISIBLE);
        editPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b){
                    // On focus the cursor moves to the end, so typing continues after the
                    // formatted text.
                    editPhone.setSelection(editPhone.getText().length());
                }
            }
        });
        // The edit field starts from the phone currently shown.
        phone = contato.getText().toString();

            // Formats the number as "(XX) XXXX-..." while typing and removes the separators when deleting
            final int[] count = {0};
            // count[0] keeps the length from the previous pass, so growth and shrink can be told
            // apart. Growing to length 2 wraps the text in parentheses, to 5 adds a space, to 10
            // adds a hyphen; shrinking to 2, 5 or 10 drops the last character. The setText call
            // re-enters this method before count[0] is updated, and that nested pass sees a length
            // (4, 6, 11 or 1, 4, 9) that matches no branch, so it only stores the new length.
            TextWatcher textWatcher = new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

                public void afterTextChanged(Editable s) {
                    if (count[0] <= editPhone.getText().toString().length()) {
                        if (editPhone.getText().toString().length() == 2) {
                            editPhone.setText("(" + editPhone.getText().toString() + ")");
                            int pos = editPhone.getText().length();
                            editPhone.setSelection(pos);
                        } else if (editPhone.getText().toString().length() == 5) {
                            editPhone.setText(editPhone.getText().toString() + " ");
                            int pos = editPhone.getText().length();
                            editPhone.setSelection(pos);
                        } else if (editPhone.getText().toString().length() == 10) {
                            editPhone.setText(editPhone.getText().toString() + "-");
                            int pos = editPhone.getText().length();
                            editPhone.setSelection(pos);
                        }
                    }
                    else if (count[0] >= editPhone.getText().toString().length()){
                        if (editPhone.getText().toString().length() == 2 || editPhone.getText().toString().length() == 5 || editPhone.getText().toString().length() == 10) {
                            editPhone.setText(editPhone.getText().toString().substring(0, editPhone.getText().toString().length() - 1));
                            int pos = editPhone.getText().length();
                            editPhone.setSelection(pos);
                        }
                    }

                    count[0] = editPhone.getText().toString().length();

                }

            };

        // The watcher is attached before the text is set, so the initial phone also passes through
        // it once.
        editPhone.addTextChangedListener(textWatcher);
        editPhone.setText(phone);
        // Any editor action hides the keyboard; returning false lets the default action still run.
        editPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                hideKeyboard();
                return false;
            }
        });
        }

    public void disablePhoneEdit(){
        editPhone.setVisibility(View.GONE);
        contato.setVisibility(View.VISIBLE);
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this
                .getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

    }

    /**
     * A touch that reaches the activity hides the keyboard using the root view's window token and
     * is consumed by returning true.
     */
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
        Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        return true;
    }

    /**
     * Hides the photo button and replaces its listener, so a later click no longer opens the
     * picker.
     */
    private void disablePhotoEdit() {
        editFoto.setVisibility(View.GONE);
        editFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(),"Um erro ocorreu, por favor entre em contato conosco", Toast.LENGTH_LONG);
            }
        });
    }

    private void enablePhotoEdit() {
        editFoto.setVisibility(View.VISIBLE);
        editFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On API 23 and above every branch sends a permission request, even when the
                // permission is already granted, so the picker opens only from
                // onRequestPermissionsResult; below API 23 the picker opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(InfoGerais.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(InfoGerais.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            // negada uma vez: pede de novo
                            ActivityCompat.requestPermissions(InfoGerais.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        } else {

                            ActivityCompat.requestPermissions(InfoGerais.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

                            // The result arrives in onRequestPermissionsResult.
                        }
                    } else {

                        ActivityCompat.requestPermissions(InfoGerais.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    }
                }
                else{
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, RESULT_LOAD_IMAGE);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The picker opens only when the first result is a grant; a denial or a
                    // cancelled request does nothing.
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, RESULT_LOAD_IMAGE);

                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // A cancelled pick leaves fotoDaPessoa as it was, so an earlier pick is still uploaded.
        if (resultCode == RESULT_CANCELED){}
        else {
            Bitmap selectedImage = null;
            InputStream imageStream;
            if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
                    && null != data) {
                try {
                    Uri imageUri = data.getData();
                    imageStream = this.getContentResolver().openInputStream(imageUri);
                    // decodeStream returns null for data it cannot decode; then fotoDaPessoa
                    // becomes null and saving uploads no photo.
                    selectedImage = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    user_photo.setImageBitmap(selectedImage);
                    fotoDaPessoa = selectedImage;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
