/*
 * Checks what a logged-in passenger can do on other students' rides. Before each test Bruno (1002)
 * is logged in. Each test opens a ride from the list with ListaTest.abrirCarona and clicks a
 * button on it. The assertions read that ride's passenger string and seat count on the server map,
 * and the push message expected for the owner's token.
 */
package mitevik.testesappcarona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.time.LocalDate;

public class PassageiroTest extends CaronaTeste {

    @Before
    public void bruno() {
        logar("1002", "Bruno Lima", "(48) 99999-0002");
    }

    @Test
    public void pegaUmaVagaSemDividirOCusto() {
        // List position 2 pairs with ride "3" in the server map; below, position 1 pairs with "2"
        // and position 0 with "1".
        ListaTest.abrirCarona(2).findViewById(R.id.passag1).performClick();

        proximaTela(ListaCaronasFragment.class);
        // pegaCarona.php appends "/" and the passenger's id to the old value, so "/1002" means the
        // list was empty before. The seat count is simply what the app sent as txtVagas.
        assertEquals("/1002", servidor.caronas.get("3").pessoa);
        assertEquals(3, servidor.caronas.get("3").vagas);
        notificado("token-ana", "Uma nova pessoa pediu para pegar carona com você!");
    }

    @Test
    public void pegaUmaVagaDepoisDaPerguntaDoCusto() {
        ListaTest.abrirCarona(1).findViewById(R.id.passag1).performClick();
        // A ride that splits its cost asks for confirmation first; sim() answers it before the
        // seat is taken.
        assertTrue(mensagem().startsWith("O dono desta carona deseja dividir o custo"));
        sim();

        proximaTela(ListaCaronasFragment.class);
        assertEquals("/1002", servidor.caronas.get("2").pessoa);
        assertEquals(3, servidor.caronas.get("2").vagas);
    }

    @Test
    public void deixaASuaVaga() {
        ListaTest.abrirCarona(0).findViewById(R.id.passag4).performClick();
        assertEquals("Deseja sair da carona?", mensagem());
        sim();

        proximaTela(ListaCaronasFragment.class);
        // sair.php stores the passenger string the app sends, empty once Bruno leaves, and adds
        // one seat to the count, giving 4 here.
        assertEquals("", servidor.caronas.get("1").pessoa);
        assertEquals(4, servidor.caronas.get("1").vagas);
        notificado("token-ana", "Uma pessoa deixou uma carona sua!");
    }

    @Test
    public void avisaODonoNoDiaDaCarona() {
        // The ride's date is moved to today before it is opened, the condition this test pairs
        // with the on-the-way warning; escolher(0) takes the first option offered.
        servidor.caronas.get("1").data = LocalDate.now().toString();
        ListaTest.abrirCarona(0).findViewById(R.id.acaoCarona).performClick();
        escolher(0);

        notificado("token-ana", "Bruno Lima está a caminho!");
    }
}
