// Stand-in for the genasync library's PostResponseAsyncTask: POSTs its map, form-encoded, to the URL given
// to execute() with HttpURLConnection, and hands the answer's body (empty on failure) to processFinish on
// the main thread.
package com.kosalgeek.genasync12;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PostResponseAsyncTask extends AsyncTask<String, Void, String> {
    private final HashMap<String, ?> postData;
    private final AsyncResponse delegate;

    /**
     * The context is never used, so no loading dialog appears, whereas the library shows one on it
     * by default while the request runs.
     */
    public PostResponseAsyncTask(Context context, HashMap<String, ?> postData, AsyncResponse delegate) {
        this.postData = postData;
        this.delegate = delegate;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            StringBuilder corpo = new StringBuilder();
            for (Map.Entry<String, ?> campo : postData.entrySet()) {
                if (corpo.length() > 0) {
                    corpo.append('&');
                }
                corpo.append(URLEncoder.encode(campo.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(campo.getValue()), "UTF-8"));
            }
            HttpURLConnection conexao = (HttpURLConnection) new URL(urls[0]).openConnection();
            conexao.setRequestMethod("POST");
            conexao.setDoOutput(true);
            conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream saida = conexao.getOutputStream()) {
                saida.write(corpo.toString().getBytes("UTF-8"));
            }
            try (InputStream entrada = conexao.getInputStream()) {
                ByteArrayOutputStream resposta = new ByteArrayOutputStream();
                byte[] bloco = new byte[8192];
                for (int n; (n = entrada.read(bloco)) > 0; ) {
                    resposta.write(bloco, 0, n);
                }
                return resposta.toString("UTF-8");
            }
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        delegate.processFinish(result);
    }
}
