package br.com.fendenor.mksac.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import br.com.fendenor.mksac.TesteApp;
import br.com.fendenor.mksac.activity.JavascriptBridge;
import br.com.fendenor.mksac.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NotificacoesTest extends TesteApp {

    /** Uma mensagem push chega ao servico; devolve a notificacao exibida */
    private Notification receber(Bundle dados) {
        Intent push = new Intent(app, MKGcmListenerService.class).putExtras(dados);
        // Delivers the push as a start command; get() below throws if no notification with the
        // text is shown.
        Robolectric.buildService(MKGcmListenerService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> dados.getString("mensagem").equals(n.extras.getString(Notification.EXTRA_TEXT)))
                .findFirst().get();
    }

    /** Toca na notificacao */
    private MainActivity tocar(Notification notificacao) {
        // Opens the screen with the intent saved in the PendingIntent, as a tap would.
        return abrir(shadowOf(notificacao.contentIntent).getSavedIntent());
    }

    @Test
    public void mensagemGuardadaConfirmadaENotificada() throws Exception {
        Bundle dados = new Bundle();
        dados.putString("mensagem", "Sua fatura vence amanhã");
        dados.putString("cd_evento", "77");

        MainActivity tela = tocar(receber(dados));
        assertEquals("file:///android_asset/htmls/notificacao.html", url(tela));
        // The app confirms receipt to the MK server, which logs "recebido 77".
        esperar(() -> eventos().contains("recebido 77"));

        JavascriptBridge jbA = jbA(tela);
        // Reading the list marks the messages read: the count goes from 1 to 0.
        assertEquals("1", jbA.countNotifications());
        JSONArray lista = new JSONObject(jbA.getNotifications()).getJSONArray("notificacoes");
        assertEquals("Sua fatura vence amanhã", lista.getJSONObject(0).getString("mensagem"));
        assertEquals("0", jbA.countNotifications());
    }

    @Test
    public void mensagemDeAvaliacaoAbreAvaliar() {
        Bundle dados = new Bundle();
        dados.putString("mensagem", "Avalie o atendimento");
        dados.putString("cd_evento", "78");
        // With the AVALIAR key the tap opens avaliar.html with cd from cd_os, tipo from
        // cd_integracao and msg from mensagem, not URL-encoded.
        dados.putString(MainActivity.AVALIAR, "AV");
        dados.putString("cd_integracao", "5");
        dados.putString("cd_os", "123");

        assertEquals("file:///android_asset/htmls/avaliar.html?cd=123&tipo=5&msg=Avalie o atendimento",
                url(tocar(receber(dados))));
    }
}
