/*
 * Joins an open Wi-Fi network by SSID and then logs the device into that network's hotspot, all
 * off the UI thread. autoLogin starts an AsyncTask whose background step calls connectToSSID,
 * posts the stored access token and SAC credentials to the hotspot server URL from Preferences,
 * picks username and password out of the JSON reply and posts them to the given login host.
 * Progress messages go through publishProgress to the log and to toasts on the UI thread. After
 * the login call it waits, then reports the zone entry through WebrunConnector.
 */
package br.com.fendenor.mksac.helper;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HotSpotHelper {
    private static final String TAG = "HotSpotHelper";
    /**
     * Access token and SAC credentials are fixed in the constructor and read later from the
     * background thread.
     */
    private String hotSpotTokenAcesso;
    private String sacUsuario;
    private String sacSenha;
    private Context context;

    public HotSpotHelper(Context context, String tokenAcesso, String sacUsuario, String sacSenha) {
        this.context = context;
        this.hotSpotTokenAcesso = tokenAcesso;
        this.sacUsuario = sacUsuario;
        this.sacSenha = sacSenha;
    }

    public void autoLogin(final String ssid, final String loginHost, final String idWifi) {
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected void onProgressUpdate(String... values) {
                // onProgressUpdate runs on the UI thread, which Toast needs, so background steps
                // report through publishProgress.
                Log.i(TAG, values[0]);
                Toast.makeText(context, values[0], Toast.LENGTH_SHORT).show();
            }

            @Override
            protected String doInBackground(String... params) {
                String loginURL = "";
                publishProgress("Iniciando a autorização de acesso na rede...");
                // connectToSSID blocks for up to about 33 seconds, which is acceptable only
                // because doInBackground is off the UI thread.
                if (connectToSSID(context, ssid)) {
                    publishProgress("Enviado os dados para autorização de acesso à rede...");
                    // passos para fazer o login e liberar o acesso a rede
                    Map<String, String> loginForm = new TreeMap<String, String>();
                    loginForm.put("sys", "MHS");
                    loginForm.put("TokenAcesso", hotSpotTokenAcesso);
                    loginForm.put("Usuario", sacUsuario);
                    loginForm.put("Senha", sacSenha);
                    loginForm.put("TipoAcesso", "");

                    //Http para webrun
                    String webSACLogin = HttpUtils.callUrl(Preferences.getInstance(context).getHotSpotServerUrl() + "Web-SAC-Login.rule", loginForm);
                    Log.d(TAG, "Web-SAC-Login: " + webSACLogin);

                    if (webSACLogin != null) {
                        Map<String, String> user = new TreeMap<String, String>();
                        // faz o parse da resposta, fatiando os campos para montar a resposta para liberar o acesso a rede
                        try {
                            JsonReader reader = new JsonReader(new StringReader(webSACLogin));
                            reader.beginObject();

                            // Only username and password are kept; skipValue steps over every
                            // other value so the reader stays on the next name.
                            while (reader.hasNext()) {
                                String name = reader.nextName();

                                if (name.equals("password")) {
                                    user.put(name, reader.nextString());
                                } else if (name.equals("username")) {
                                    user.put(name, reader.nextString());
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return "Falha ao autenticar.";
                        }
                        publishProgress("Liberando o acesso à rede...");
                        // loginHost is joined directly with "login", so it must end with "/" for
                        // the request to reach the login path; the success message below is
                        // published without checking this response.
                        String authenticate = HttpUtils.callUrl(loginHost + "login", user);
                        Log.d(TAG, "LOGIN: " + authenticate);

                        publishProgress("Acesso à rede liberado com sucesso!");

                        try {
                            // Waits five seconds before reporting the zone entry; an interruption
                            // is only logged and the flow goes on.
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        loginURL = authenticate;
                        //informa ao MK a entrada na zona
                        WebrunConnector webConnector = new WebrunConnector(context);
                        // Always sends "1" as the second argument when informing the zone entry.
                        webConnector.entrouZonaInformarMK(idWifi, "1");
                    } else {
                        loginURL = "Falha ao autenticar.";
                    }
                } else {
                    loginURL = "Rede WiFi não encontrada.";
                }
                return loginURL;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

            }


        };

        task.execute("");
    }

    /**
     * Returns true when the device is already on the network, or when a configured entry with the
     * quoted SSID is found and enabled, even if no IP address arrives; it returns false only when
     * no configured entry matches.
     */
    private static boolean connectToSSID(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // nada a fazer se ja estiver conectado a rede
        WifiInfo currentWifi = wifiManager.getConnectionInfo();
        String currentssid = currentWifi.getSSID();
        // getSSID wraps the name in double quotes, so they are stripped and the names compared
        // ignoring case, meaning "\"Loja\"" matches loja.
        if (currentssid != null && currentssid.replace("\"", "").equalsIgnoreCase(ssid)) {
            return true;
        } else {
            // passo para conectar a rede SSID
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects a plain-text SSID inside double quotes.
            wifiConfig.SSID = "\"" + ssid + "\"";
            // KeyMgmt.NONE configures an open network with no passphrase.
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiManager.addNetwork(wifiConfig);

            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            if (list != null) {
                for (WifiConfiguration config : list) {
                    // This match is exact and case-sensitive, unlike the already-connected check
                    // above.
                    if (config.SSID != null && config.SSID.equals("\"" + ssid + "\"")) {
                        wifiManager.disconnect();
                        // Passing true disables the other configured networks, so the device
                        // switches to this one on reconnect.
                        wifiManager.enableNetwork(config.networkId, true);
                        wifiManager.reconnect();
                        // faz uma espera ate a rede SSID comecar a atribuir o IP ao conectar ao AP
                        try {
                            // Worst case is 3 s, then 20 one-second DHCP polls, then 10 one-second
                            // IP polls, about 33 s in all.
                            Thread.sleep(3000);
                            int tentativa = 0;
                            while (tentativa++ < 20) {
                                DhcpInfo dhcp = wifiManager.getDhcpInfo();
                                // An ipAddress of 0 means no DHCP lease has been assigned yet.
                                if (dhcp != null && dhcp.ipAddress != 0) {
                                    return true;
                                } else {
                                    Thread.sleep(1000);
                                }
                            }
                            tentativa = 0;
                            while ((tentativa++ < 10) && (wifiManager.getConnectionInfo().getIpAddress() <= 0)) {
                                Thread.sleep(1000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Reached also when both polls run out or the sleep is interrupted, so
                        // true does not prove an IP was assigned.
                        return true;
                    }
                }
            }
            return false;
        }
    }


}
