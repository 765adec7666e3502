// Stand-in for the Android support library's AlertDialog: hands on to the framework's android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

/**
 * Unlike the support library's AlertDialog, which is itself a Dialog, this wrapper holds a
 * framework dialog and offers only title, message, buttons and show, so dismiss and the other
 * Dialog methods are absent.
 */
public class AlertDialog {
    public static final int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;
    public static final int BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
    public static final int BUTTON_NEUTRAL = DialogInterface.BUTTON_NEUTRAL;

    private final android.app.AlertDialog dialogo;

    AlertDialog(android.app.AlertDialog dialogo) {
        this.dialogo = dialogo;
    }

    public void setTitle(CharSequence titulo) {
        dialogo.setTitle(titulo);
    }

    public void setMessage(CharSequence mensagem) {
        dialogo.setMessage(mensagem);
    }

    public void setButton(int qual, CharSequence texto, DialogInterface.OnClickListener ouvinte) {
        dialogo.setButton(qual, texto, ouvinte);
    }

    public void show() {
        dialogo.show();
    }

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(CharSequence titulo) {
            builder.setTitle(titulo);
            return this;
        }

        public Builder setMessage(CharSequence mensagem) {
            builder.setMessage(mensagem);
            return this;
        }

        public Builder setView(View view) {
            builder.setView(view);
            return this;
        }

        public Builder setSingleChoiceItems(ListAdapter adapter, int marcado, DialogInterface.OnClickListener ouvinte) {
            builder.setSingleChoiceItems(adapter, marcado, ouvinte);
            return this;
        }

        public Builder setPositiveButton(CharSequence texto, DialogInterface.OnClickListener ouvinte) {
            builder.setPositiveButton(texto, ouvinte);
            return this;
        }

        public Builder setNegativeButton(CharSequence texto, DialogInterface.OnClickListener ouvinte) {
            builder.setNegativeButton(texto, ouvinte);
            return this;
        }

        public Builder setNeutralButton(CharSequence texto, DialogInterface.OnClickListener ouvinte) {
            builder.setNeutralButton(texto, ouvinte);
            return this;
        }

        public AlertDialog create() {
            return new AlertDialog(builder.create());
        }

        public AlertDialog show() {
            AlertDialog ad = create();
            ad.show();
            return ad;
        }
    }
}
