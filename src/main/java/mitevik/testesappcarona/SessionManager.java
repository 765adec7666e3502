/*
 * Keeps the signed-in student in a private preferences file called "sessao". It stores matricula,
 * name and phone separately from the flag that marks the session as open. guardarAluno and
 * createLoginSession are therefore two separate steps, and checkLogin and isLoggedIn look only at
 * that flag.
 */
package mitevik.testesappcarona;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SessionManager {

    SharedPreferences pref;
    Context context;

    private static final String PREF_NAME = "sessao";
    private static final String IS_LOGIN = "logado";

    public SessionManager(Context context) {
        this.context = context;
        // Every instance reads and writes the same named file, so a manager created in any screen
        // sees the values stored by another.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // guarda o aluno que fez login, antes de abrir a sessão
    public void guardarAluno(String matricula, String nome, String tel) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this sees the new values.
        pref.edit().putString("matricula", matricula).putString("nome", nome).putString("tel", tel).apply();
    }

    public void putUserPhone(String tel) {
        pref.edit().putString("tel", tel).apply();
    }

    public void createLoginSession() {
        pref.edit().putBoolean(IS_LOGIN, true).apply();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    // sem sessão aberta, volta para o login
    public void checkLogin() {
        if (!isLoggedIn()) {
            Intent i = new Intent(context, Login.class);
            // NEW_TASK is required when the context is not an activity, as with the application
            // context used by callers. CLEAR_TASK drops the screens already in the task, so Back
            // cannot return to a screen that needs a session.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        // Values that were never stored come back as null, so callers reading matricula before any
        // login get null.
        user.put("matricula", pref.getString("matricula", null));
        user.put("nome", pref.getString("nome", null));
        user.put("tel", pref.getString("tel", null));
        return user;
    }
}
