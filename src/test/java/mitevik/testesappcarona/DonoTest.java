package mitevik.testesappcarona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.time.LocalDate;

public class DonoTest extends CaronaTeste {

    @Before
    public void ana() {
        logar("1001", "Ana Souza", "(48) 99999-0001");
    }

    @Test
    public void deletaACaronaEAvisaOsPassageiros() {
        ListaTest.abrirCarona(0).findViewById(R.id.deletarCarona).performClick();
        sim();

        proximaTela(ListaCaronasFragment.class);
        assertFalse(servidor.caronas.containsKey("1"));
        notificado("token-bruno", "Uma de suas caronas foi deletada!");
    }

    @Test
    public void tiraUmPassageiroDaCarona() {
        ListaTest.abrirCarona(0).findViewById(R.id.passag4).performClick();
        escolher(1);

        proximaTela(ListaCaronasFragment.class);
        assertEquals("", servidor.caronas.get("1").pessoa);
        assertEquals(4, servidor.caronas.get("1").vagas);
    }

    @Test
    public void comecaACaronaEVaiParaEmCarona() {
        servidor.caronas.get("1").data = LocalDate.now().toString();
        ListaTest.abrirCarona(0).findViewById(R.id.acaoCarona).performClick();
        escolher(0);

        abrir(ListaCaronasFragment.class);
        final EmCarona emCarona = abrir(EmCarona.class);
        esperar(() -> ((TextView) emCarona.findViewById(R.id.donoCarona)).getText().toString().equals("Ana Souza"));
        assertFalse(servidor.caronas.containsKey("1"));
        assertEquals("1", servidor.emCarona.get("1001"));
        assertEquals("1", servidor.emCarona.get("1002"));
        notificado("token-bruno", "Uma de suas caronas está começando!");
    }
}
