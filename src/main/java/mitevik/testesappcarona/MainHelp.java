/*
 * Lists the help topics and opens one in Detalhes. The log extra selects the signed-in or public
 * set of texts. Each title is cut from the start of its own text. The tapped position, the log
 * flag and the title are passed on to Detalhes, which shows the full text.
 */
package mitevik.testesappcarona;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MainHelp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Ajuda");

        final boolean log = getIntent().getBooleanExtra("log", false);
        String[] textos = log ? Detalhes.text : Detalhes.textPublico;

        // o título de cada tópico é a primeira frase do seu texto
        final String[] titulos = new String[textos.length];
        for (int i = 0; i < textos.length; i++) {
            // The title ends at the first '.', ',', '?' or '<'. For example, "Como pedir carona?
            // Toque..." gives "Como pedir carona". A text that starts with one of these characters
            // gets an empty title.
            titulos[i] = textos[i].split("[.,?<]")[0].trim();
        }

        ListView lista = (ListView) findViewById(R.id.lista);
        lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titulos));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(MainHelp.this, Detalhes.class);
                i.putExtra("pos", position);
                // log is passed on so that Detalhes reads from the same text array and the
                // position keeps pointing at the same topic.
                i.putExtra("log", log);
                i.putExtra("titulo", titulos[position]);
                startActivity(i);
            }
        });
    }
}
