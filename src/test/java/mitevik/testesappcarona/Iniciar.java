/*
 * Runs the app's entry screen outside the normal test flow. It starts ServidorCarona, builds Login
 * under Robolectric with native graphics, prints every visible text of the window, and saves a PNG
 * of it. The server is stopped even if drawing fails.
 */
package mitevik.testesappcarona;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import servidor.ServidorCarona;

// O início do app, fora dos testes (mvn -q test -Dtest=Iniciar): com o servidor de stubs/ no ar, abre a tela
// de entrada sob o Robolectric, imprime os textos dela e salva uma foto da janela em target/inicio.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Iniciar {

    @Test
    public void abrir() throws Exception {
        ServidorCarona servidor = new ServidorCarona(new File("stubs/seed.json"), new File("target/fotos"));
        // iniciar returns the port, which is printed.
        System.out.println("servidor na porta " + servidor.iniciar());
        try {
            // A fresh Robolectric run has no session, so Login shows its form instead of moving on
            // to the list.
            Activity tela = Robolectric.buildActivity(Login.class).setup().get();
            View janela = tela.getWindow().getDecorView();
            imprimir(janela);
            // If the window has not been laid out yet, it is measured and placed at the same 720
            // by 1280 pixels that the qualifiers give, so the bitmap below has a non-zero size.
            if (janela.getWidth() == 0) {
                janela.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
                janela.layout(0, 0, 720, 1280);
            }
            Bitmap foto = Bitmap.createBitmap(janela.getWidth(), janela.getHeight(), Bitmap.Config.ARGB_8888);
            janela.draw(new Canvas(foto));
            try (FileOutputStream saida = new FileOutputStream("target/inicio.png")) {
                // PNG is lossless, so the quality of 100 has no effect on the result.
                foto.compress(Bitmap.CompressFormat.PNG, 100, saida);
            }
            System.out.println("foto da tela: target/inicio.png");
        } finally {
            servidor.parar();
        }
    }

    /**
     * Walks the view tree depth-first, in child order. Any visible TextView, including buttons and
     * edit fields, is printed; an empty one shows its hint in brackets instead. Only the view's
     * own visibility is checked, so a visible view inside a hidden parent still prints.
     */
    static void imprimir(View v) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            TextView t = (TextView) v;
            System.out.println(t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                imprimir(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
