/*
 * Runs the first-time sign-up screen, where the user must accept the terms, pick a profile photo
 * from the gallery and type a phone number before the app goes on. The phone field formats itself
 * as digits are typed. The photo is picked through a gallery intent, on API 23+ only after the
 * storage permission callback. salvar checks the inputs, asks for confirmation, then posts the
 * session's matricula, the phone and the photo as Base64 JPEG to the server. On a reply containing
 * "success" it stores the phone, creates the login session and replaces itself with the ride list.
 */
package mitevik.testesappcarona;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kosalgeek.genasync12.AsyncResponse;
import com.kosalgeek.genasync12.PostResponseAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class SignUp extends AppCompatActivity{

    /**
     * Phone text captured when salvar runs; the upload callback sends and stores this value, not
     * whatever the field holds when the reply arrives.
     */
    String fone;
    Button salvarDados;
    EditText telefone;
    Button visualizar;
    /**
     * Overwritten from the checkbox on every salvar call, so its initial false only matters before
     * the first save attempt.
     */
    Boolean termos = false;
    CheckBox cbTermos;
    ImageView foto;
    String fotoStr;
    Boolean fotoBool;
    SessionManager session;
    /**
     * The decoded gallery image; salvar treats null as "no photo chosen" and refuses to continue.
     */
    Bitmap fotoDaPessoa = null;

    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult to
     * recognise the gallery result.
     */
    private static int RESULT_LOAD_IMAGE = 2;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Inscrever");

        // Session store used later for the user's matricula, to save the phone and to create the
        // login session after a successful upload.
        session = new SessionManager(getApplicationContext());

        salvarDados = (Button) findViewById(R.id.salvarDados);
        telefone = (EditText) findViewById(R.id.telefone);
        visualizar = (Button) findViewById(R.id.visualizar);

        // Shown once on every creation of the screen; the floating info button shows the same text
        // again on demand.
        AlertDialog.Builder builder = new AlertDialog.Builder(SignUp.this);
        builder.setMessage("Antes de começar a usar o aplicativo, precisamos de alguns dados seus. Por favor insira uma foto de perfil e um telefone para contato para continuar com o cadastro. Você poderá alterar esses dados posteriormente!")
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();

        // ACESSAR TERMOS E CONDIÇÕES
        visualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                // Opens the terms document with whatever app handles ACTION_VIEW for that URI.
                Uri uri = Uri.parse("http://www.documentos.example/termos-de-uso.pdf");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        TextView textTermos = (TextView) findViewById(R.id.textTermos);
        // Tapping the terms label only shows a toast; the document itself is opened by the
        // visualizar button.
        textTermos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "Você será redirecionado para os" +
                        "termos e condições", Toast.LENGTH_LONG).show();

            }
        });

        // FORMATAR TELEFONE
        final int count[] = {0};
        // count[0] holds the field length after the previous edit, kept in a one-element array so
        // the anonymous watcher can update a final local. Comparing it with the new length tells
        // typing from deleting. The callback parameters are named count1 so they do not hide this
        // array.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count1, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count1) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int pos;
                // Growing or unchanged length counts as typing. Each setText below re-enters
                // afterTextChanged; the nested call sees a length other than 2, 5 or 10, so it
                // only updates count[0] and the recursion stops.
                if(count[0] <= telefone.getText().toString().length()){
                    // Trace: typing "11" gives length 2 and becomes "(11)". The next digit makes
                    // "(11)9" (length 5), which gets a trailing space. Four more digits make
                    // "(11)9 8765" (length 10), which gets a trailing "-".
                    if(telefone.getText().toString().length() == 2) { // coloca o DDD entre parênteses
                        telefone.setText("(" + telefone.getText().toString() + ")");
                        pos = telefone.getText().length();
                        telefone.setSelection(pos);
                    }
                    else if(telefone.getText().toString().length() == 5) { // espaço depois do DDD
                        telefone.setText(telefone.getText().toString() + " ");
                        pos = telefone.getText().length();
                        telefone.setSelection(pos);
                    }
                    else if(telefone.getText().toString().length() == 10) { // hífen no meio do número
                        telefone.setText(telefone.getText().toString() + "-");
                        pos = telefone.getText().length();
                        telefone.setSelection(pos);
                    }
                }
                else {
                    // A shorter text means a deletion. If the remaining length is one of the
                    // formatting lengths, the last remaining character is also removed. For
                    // example, deleting the "-" from "(11)9 8765-" leaves length 10, so "(11)9
                    // 876" results.
                    if (count[0] >= telefone.getText().toString().length()) { //backspace
                        if (telefone.getText().toString().length() == 2 ||
                                telefone.getText().toString().length() == 5 ||
                                telefone.getText().toString().length() == 10) { // apaga também o caractere de formatação
                            String str = telefone.getText().toString().substring(0, telefone.getText().toString().length() - 1);
                            telefone.setText(str);
                            pos = telefone.getText().length();
                            telefone.setSelection(pos);
                        }
                    }
                }
                // Must run after any setText above so the next edit compares against the final,
                // formatted length.
                count[0] = telefone.getText().toString().length();
            }
        };
        telefone.addTextChangedListener(textWatcher);

        foto = (ImageView) findViewById (R.id.foto);
        Button buttonLoadImage = (Button) findViewById(R.id.selFoto);
        cbTermos = (CheckBox) findViewById(R.id.cbTermos);

        buttonLoadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // On API 23+ each branch requests the permission, even when it is already granted.
                // The picker is then opened only from onRequestPermissionsResult. Older versions
                // open the picker directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(SignUp.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        // Should we show an explanation?
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(SignUp.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE)) {

                            ActivityCompat.requestPermissions(SignUp.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        } else { // negada uma vez: pede de novo
                            ActivityCompat.requestPermissions(SignUp.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        }
                    } else {
                        ActivityCompat.requestPermissions(SignUp.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    }
                }else {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, RESULT_LOAD_IMAGE);
                }
            }
        });

        salvarDados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvar(cbTermos);
            }
        });

        // BOTAO INFO
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Re-displays the same instructions dialog shown when the screen opens.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SignUp.this);
                builder.setMessage("Antes de começar a usar o aplicativo, precisamos de alguns dados seus. Por favor insira uma foto de perfil e um telefone para contato para continuar com o cadastro. Você poderá alterar esses dados posteriormente!")
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        });
    }

    // Resultado da permissao para acessar galeria (API 23+)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // An empty grantResults array, which happens when the request is interrupted, is
                // handled like a denial and only shows the warning toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, RESULT_LOAD_IMAGE);
                } else {
                    Toast.makeText(getApplicationContext(), "É necessário adicionar uma foto de perfil para utilizar o aplicativo. ", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_CANCELED)
        {
            // Accepts only the gallery request code, RESULT_OK and non-null data. Any other result
            // leaves the current photo unchanged.
            if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
                try {
                    // recuperando imagem como bitmap
                    final Uri imageUri = data.getData();
                    // The full-size image is decoded from the content URI. BitmapFactory returns
                    // null for undecodable data, which leaves fotoDaPessoa null and makes salvar
                    // refuse.
                    final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                    final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    foto.setImageBitmap(selectedImage);
                    // Kept for upload in salvar; the ImageView only displays it.
                    fotoDaPessoa = selectedImage;

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }


    // SALVAR DADOS -------------------------------------------------------------------------------
    public void salvar(CheckBox checkBox){
        // Order of checks: the terms first, then photo and phone, and only then the confirmation
        // dialog, so the upload never starts without all three.
        termos=checkBox.isChecked();
        fone = telefone.getText().toString();
        // Caso a pessoa não concorde com os termos e condições
        if(!termos) {
            criarAdOk("Não é possível utilizar o aplicativo sem concordar com os termos e condições");
        }
        else {
            // The length counts the formatting characters too, so "(11)9 87" (8 characters)
            // already passes the minimum.
            if(fotoDaPessoa == null || fone.length()<8){
                criarAdOk("Insira uma foto e um telefone para prosseguir com o cadastro");
            } else {
                // Concordou com os termos e enviou foto:
                AlertDialog ad = new AlertDialog.Builder(SignUp.this).create();
                // NÃO only closes the dialog; SIM builds and sends the request.
                ad.setTitle("Aviso");
                ad.setMessage("As informações poderão ser alteradas posteriormente.\nDeseja salvar as informações?");
                ad.setButton(DialogInterface.BUTTON_NEGATIVE, "NÃO", new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                ad.setButton(DialogInterface.BUTTON_POSITIVE, "SIM", new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Reads the matricula from the session, which must already hold
                                // the logged-in user's details.
                                String matricula = session.getUserDetails().get("matricula");

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // JPEG at quality 100 produces the byte array for Base64.
                                // Base64.DEFAULT inserts line breaks into the encoded text.
                                fotoDaPessoa.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                byte[] fotoBase64 = baos.toByteArray();
                                String encodedImage = Base64.encodeToString(fotoBase64, Base64.DEFAULT);

                                // Form fields of the POST. txtNome is filled with the matricula as
                                // well.
                                HashMap<String, String> postDados = new HashMap<>();
                                postDados.put("txtMatricula", matricula);
                                postDados.put("txtTelefone", fone);
                                postDados.put("txtFoto", encodedImage);
                                postDados.put("txtNome", matricula);
                                postDados.put("txtDelete", "");

                                // The reply is scanned for "success"; any other reply leaves the
                                // user on this screen with no message.
                                PostResponseAsyncTask atualizarDados=new PostResponseAsyncTask(SignUp.this, postDados, new AsyncResponse() {
                                    @Override
                                    public void processFinish(String s) {
                                        try {
                                            if (s.contains("success")){

                                                telefone.setText(fone);
                                                session.putUserPhone(fone);
                                                Toast.makeText(getApplicationContext(), "Os dados foram salvos", Toast.LENGTH_SHORT).show();
                                                // The login session is created only after the server
                                                // accepted the data, so an unfinished sign-up does
                                                // not count as logged in.
                                                session.createLoginSession();
                                                Intent i = new Intent(getApplicationContext(), ListaCaronasFragment.class); // começar a pagina
                                                startActivity(i);
                                                // finish removes the sign-up screen from the back
                                                // stack. The welcome toast after it uses the
                                                // activity context, which is still valid for showing
                                                // toasts.
                                                finish();
                                                Toast.makeText(SignUp.this, "Bem-vindo "+ session.getUserDetails().get("nome"), Toast.LENGTH_SHORT).show();
                                            }
                                        }catch(Exception e){}
                                    }
                                });
                                atualizarDados.execute("https://servidor.example/atualizarDados.php");
                            }
                        });
                ad.show();
            }
        }
    }

    /**
     * Shared one-button warning dialog used by salvar for each validation failure.
     */
    private void criarAdOk(String msg) {
        AlertDialog ad = new AlertDialog.Builder(SignUp.this).create();
        ad.setTitle("Aviso");
        ad.setMessage(msg);
        ad.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        ad.show();
    }

    // ESCONDER TECLADO AO TOCAR NA TELA
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child view consumes reach here. Returning true consumes them after
        // hiding the keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen instead of navigating to a parent.
        if (id == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
