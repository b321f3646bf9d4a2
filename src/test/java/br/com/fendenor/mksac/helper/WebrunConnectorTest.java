/*
 * Drives WebrunConnector from an open MainActivity and checks two things: what the user sees (the
 * latest toast) and what is left in the data folder, whose lines match those ServidorMK appends.
 * The first test covers a call-me request, contract acceptance through the default connector and
 * through one built from an explicit address and token, and logging out. The second covers a wrong
 * token, an unreachable call-me server and a server address still holding its placeholder text.
 */
package br.com.fendenor.mksac.helper;

import br.com.fendenor.mksac.Iniciar;
import br.com.fendenor.mksac.TesteApp;
import br.com.fendenor.mksac.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WebrunConnectorTest extends TesteApp {

    @Test
    public void ligueMeAceiteESaida() throws Exception {
        MainActivity tela = abrir();
        WebrunConnector mk = new WebrunConnector(app);

        mk.callMeExecute(tela, "86999990000");
        // callMeExecute reports only through a toast, so the test polls with esperar until the
        // expected message is the latest one.
        esperar(() -> "Solicitação enviada com sucesso.".equals(ShadowToast.getTextOfLatestToast()));
        // ServidorMK appends dst and ordem_solicitacao separated by a space, so MKMOBILE here is
        // the ordem value the connector sent.
        assertTrue(new String(Files.readAllBytes(new File(Iniciar.dados, "ligacoes.txt").toPath()))
                .contains("86999990000 MKMOBILE"));

        // aceite gives null on success; the other test shows a refused token gives a non-null
        // value.
        assertNull("aceite enviado", mk.aceite(Iniciar.TOKEN, "902", assinatura()));
        assertTrue(eventos().contains("arquivo WSSacContratosAceite3_902_"));
        // Built from the base address plus mk/ and the same token, this connector must reach the
        // same flow as the default one.
        assertNull("aceite pelo endereco e token", new WebrunConnector(app, base + "mk/", Iniciar.TOKEN).aceite(Iniciar.TOKEN, "903", assinatura()));

        assertTrue(mk.isLogged());
        mk.logOut();
        assertFalse(mk.isLogged());
        assertFalse(new WebrunConnector(app).isLogged());
    }

    @Test
    public void tokenErradoEServidorForaDoArFalham() throws Exception {
        MainActivity tela = abrir();
        WebrunConnector mk = new WebrunConnector(app);
        assertNotNull("aceite recusado", mk.aceite("errado", "902", assinatura()));
        // A refused token must leave no event line behind.
        assertEquals("", eventos());

        // The call-me address points at port 1 on the loopback, where the test expects no
        // listener, so the failure toast must appear.
        Preferences.getInstance(app).setCallMeServerUrl("http://127.0.0.1:1");
        Preferences.getInstance(app).save();
        mk.callMeExecute(tela, "86999990000");
        esperar(() -> "Falha ao tentar contactar a central.".equals(ShadowToast.getTextOfLatestToast()));

        Preferences.getInstance(app).setServerUrl("http://ip do servidor:porta/mk/");
        Preferences.getInstance(app).save();
        // With the server URL left as its placeholder text, the synchronous Wi-Fi list call must
        // return the not-configured message.
        assertTrue(new WebrunConnector(app).obterListaDeSinalWIFISync().contains("Servidor não configurado."));
    }
}
