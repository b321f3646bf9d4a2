// Replacement for the MK server ("webrun", *.rule flows), the hotspot server (Web-SAC-Login and the
// hotspot's own login page, a device's plain stand-in) and the call-me server, which can't be had here.
// Only the flows the app calls; each works from the data folder and the request (README: its format).
// Start: java -cp target/classes mkserver.ServidorMK <porta> <pasta de dados>
package mkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ServidorMK {

    private static final String SUCESSO = "{\"status\":\"sucesso\"}";
    private final File pasta;

    private ServidorMK(File pasta) {
        this.pasta = pasta;
    }

    public static void main(String[] args) throws IOException {
        // args[0] is the port and args[1] the data folder; a missing or non-numeric port throws
        // before anything starts.
        HttpServer servidor = iniciar(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Servidor MK em http://127.0.0.1:" + servidor.getAddress().getPort() + "/ com os dados de " + args[1]);
    }

    /** Inicia o servidor em 127.0.0.1 (porta 0: uma porta livre) */
    public static HttpServer iniciar(int porta, File pasta) throws IOException {
        final ServidorMK mk = new ServidorMK(pasta);
        // A backlog of 0 leaves the queue length to the system default.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        servidor.createContext("/", ex -> {
            try {
                mk.atender(ex);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from a flow is answered with status 500 and the exception text as
                // the body.
                responder(ex, 500, "ERRO: " + e);
            }
        });
        servidor.start();
        return servidor;
    }

    private void atender(HttpExchange ex) throws IOException {
        String caminho = ex.getRequestURI().getPath();
        // Only the last segment counts, so /mk/WSSacAnuncios.rule and /WSSacAnuncios.rule reach
        // the same case.
        String fluxo = caminho.substring(caminho.lastIndexOf('/') + 1);
        Map<String, String> campos = new HashMap<>();
        Map<String, byte[]> arquivos = new HashMap<>();
        // This must run before the token is read: without a multipart body both maps stay empty,
        // so token and cliente are null.
        lerFormulario(ex, campos, arquivos);
        String token = campos.get("token");
        // It is resolved for every request but used only after the first switch, whose hotspot and
        // call-me flows need no token.
        File cliente = pastaDoCliente(token);

        switch (fluxo) {
            case "Web-SAC-Login.rule":
                responder(ex, 200, webSacLogin(campos));
                return;
            case "login":
                responder(ex, loginHotspot(campos) ? 200 : 403, "");
                return;
            case "ura_inicia_ligacao_ligue_me_agora.rule":
                // The call-me flow needs sys UR0 and a non-empty dst; otherwise it still answers
                // 200, with an error body.
                if (!"UR0".equals(campos.get("sys")) || vazio(campos.get("dst"))) {
                    responder(ex, 200, erro("Telefone não informado."));
                    return;
                }
                // Appends a line such as "86999990000 MKMOBILE" to ligacoes.txt at the data folder
                // root, not under a customer.
                registrar(new File(pasta, "ligacoes.txt"), campos.get("dst") + " " + campos.get("ordem_solicitacao"));
                responder(ex, 200, SUCESSO);
                return;
            default:
                break;
        }
        // Every flow below needs sys MK0 and a token whose folder exists; a bad value gets 200
        // with the token error.
        if (!"MK0".equals(campos.get("sys")) || cliente == null) {
            responder(ex, 200, erro("Token inválido."));
            return;
        }
        File eventos = new File(cliente, "eventos.txt");
        switch (fluxo) {
            case "WSSacAnuncios.rule":
                String zonas = new String(Files.readAllBytes(new File(cliente, "zonas.json").toPath()), StandardCharsets.UTF_8);
                responder(ex, 200, zonas.replace("{servidor}", "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/"));
                return;
            case "WSMobileGcmConfirma.rule":
                // The three event flows append a line to eventos.txt, then break to the shared
                // success reply after the switch.
                registrar(eventos, "recebido " + campos.get("cd_evento"));
                break;
            case "WSSacAnunciosDivulgado.rule":
                registrar(eventos, "zona " + campos.get("cod") + " " + campos.get("operacao"));
                break;
            case "WSSacAssociaFace.rule":
                registrar(eventos, "facebook " + campos.get("id_face") + " " + campos.get("email"));
                break;
            // Both acceptance flows take the file part named assinatura; salvar sends its own
            // reply, hence the return.
            case "WSSacContratosAceite3.rule":
            case "WSSacContratosAceite3Assinatura.rule":
                salvar(ex, cliente, fluxo, "assinatura", campos.get("contrato"), arquivos);
                return;
            case "WSSacContratosAceite3Selfie.rule":
                salvar(ex, cliente, fluxo, "selfie", campos.get("contrato"), arquivos);
                return;
            case "WSMobileCrmAdicionarFoto.rule":
                salvar(ex, cliente, fluxo, "arquivo", campos.get("cd_lead"), arquivos);
                return;
            default:
                // Reached only with a valid token; without one, the request was already answered
                // with the token error.
                responder(ex, 404, "Fluxo desconhecido: " + fluxo);
                return;
        }
        responder(ex, 200, SUCESSO);
    }

    /** O token e a pasta clientes/token dos dados */
    private File pastaDoCliente(String token) {
        // The pattern admits only letters, digits, _ and -, so the token stays a single name
        // inside clientes/.
        if (!tokenValido(token)) {
            return null;
        }
        File cliente = new File(pasta, "clientes/" + token);
        // A well-formed token without its folder counts as invalid too.
        return cliente.isDirectory() ? cliente : null;
    }

    private void salvar(HttpExchange ex, File cliente, String fluxo, String campo, String chave,
                        Map<String, byte[]> arquivos) throws IOException {
        byte[] arquivo = arquivos.get(campo);
        // A missing file part or an empty key gives 200 with an error body and writes nothing.
        if (arquivo == null || vazio(chave)) {
            responder(ex, 200, erro("Arquivo ou dados não enviados."));
            return;
        }
        // The name joins the flow without .rule, the key and nanoTime, e.g.
        // WSSacContratosAceite3_902_<nanos>.jpg, so repeated uploads get distinct names; it always
        // ends in .jpg.
        File destino = new File(cliente, "arquivos/" + fluxo.replace(".rule", "") + "_" + chave + "_" + System.nanoTime() + ".jpg");
        destino.getParentFile().mkdirs();
        Files.write(destino.toPath(), arquivo);
        // Tests look for this "arquivo <name>" line by its prefix.
        registrar(new File(cliente, "eventos.txt"), "arquivo " + destino.getName());
        responder(ex, 200, "{\"status\":\"sucesso\",\"mensagem\":\"Arquivo recebido: " + destino.getName() + "\"}");
    }

    /** hotspot/TokenAcesso.properties: usuario.senha, usuario.username, usuario.password */
    private String webSacLogin(Map<String, String> campos) throws IOException {
        String usuario = campos.get("Usuario");
        Properties hotspot = hotspot(campos.get("TokenAcesso"));
        // Success needs sys MHS, an existing hotspot/<TokenAcesso>.properties, a non-empty
        // Usuario, and a Senha equal to that user's .senha entry.
        if (!"MHS".equals(campos.get("sys")) || hotspot == null || vazio(usuario)
                || !hotspot.getProperty(usuario + ".senha", "").equals(campos.get("Senha"))) {
            return erro("Usuário ou token do hotspot inválido.");
        }
        return "{\"username\":\"" + hotspot.getProperty(usuario + ".username")
                + "\",\"password\":\"" + hotspot.getProperty(usuario + ".password") + "\"}";
    }

    /** A pagina login do hotspot aceita exatamente as credenciais dadas por Web-SAC-Login */
    private boolean loginHotspot(Map<String, String> campos) throws IOException {
        // Every hotspot file is scanned, since this login carries no token; listFiles gives null
        // when hotspot/ is missing, which is read as no files.
        File[] arquivos = new File(pasta, "hotspot").listFiles((d, nome) -> nome.endsWith(".properties"));
        for (File arquivo : arquivos == null ? new File[0] : arquivos) {
            Properties hotspot = hotspot(arquivo.getName().replace(".properties", ""));
            for (String chave : hotspot.stringPropertyNames()) {
                String usuario = chave.substring(0, chave.lastIndexOf('.'));
                // A key ending in .username must match the posted username, and the same user's
                // .password the posted password; the first match wins.
                if (chave.endsWith(".username") && hotspot.getProperty(chave).equals(campos.get("username"))
                        && hotspot.getProperty(usuario + ".password").equals(campos.get("password"))) {
                    // Each successful login appends the username to hotspot/logins.txt.
                    registrar(new File(pasta, "hotspot/logins.txt"), campos.get("username"));
                    return true;
                }
            }
        }
        return false;
    }

    private Properties hotspot(String token) throws IOException {
        File arquivo = new File(pasta, "hotspot/" + token + ".properties");
        if (!tokenValido(token) || !arquivo.isFile()) {
            return null;
        }
        Properties propriedades = new Properties();
        try (InputStream in = new FileInputStream(arquivo)) {
            propriedades.load(in);
        }
        return propriedades;
    }

    /** Campos de um POST multipart/form-data: texto em campos, arquivos (com filename) em arquivos */
    private static void lerFormulario(HttpExchange ex, Map<String, String> campos, Map<String, byte[]> arquivos) throws IOException {
        String tipo = ex.getRequestHeaders().getFirst("Content-Type");
        // Only multipart bodies are parsed; any other request leaves both maps empty.
        if (tipo == null || !tipo.contains("boundary=")) {
            return;
        }
        // ISO-8859-1 maps each byte to one char and back, so file bytes survive splitting on the
        // boundary; text fields are decoded as UTF-8 afterwards.
        String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        // Splitting on --boundary yields an empty preamble, the parts and a closing "--\r\n"
        // piece. Only pieces with a blank-line header end and a trailing CRLF are kept, so
        // "\r\n<headers>\r\n\r\nabc\r\n" yields the value abc.
        for (String parte : corpo.split("--" + tipo.substring(tipo.indexOf("boundary=") + 9))) {
            int fim = parte.indexOf("\r\n\r\n");
            if (fim < 0 || !parte.endsWith("\r\n")) {
                continue;
            }
            String cabecalho = parte.substring(0, fim);
            byte[] valor = parte.substring(fim + 4, parte.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            // The name is taken from ; name="..."; a header without it matches nothing and keeps
            // the whole header as the name.
            String nome = cabecalho.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            // A part with filename goes to arquivos as raw bytes, even when empty; a repeated name
            // keeps the last part.
            if (cabecalho.contains("filename=")) {
                arquivos.put(nome, valor);
            } else {
                campos.put(nome, new String(valor, StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Static and synchronized, so appends from any handler are serialised; the file is opened for
     * appending in UTF-8.
     */
    private static synchronized void registrar(File arquivo, String linha) throws IOException {
        try (FileWriter out = new FileWriter(arquivo, StandardCharsets.UTF_8, true)) {
            out.write(linha + "\n");
        }
    }

    private static String erro(String mensagem) {
        return "{\"status\":\"erro\",\"mensagem\":\"" + mensagem + "\"}";
    }

    /** Um token e um nome de arquivo simples dentro da pasta de dados */
    private static boolean tokenValido(String token) {
        return !vazio(token) && token.matches("[A-Za-z0-9_-]+");
    }

    private static boolean vazio(String texto) {
        return texto == null || texto.isEmpty();
    }

    private static void responder(HttpExchange ex, int codigo, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // For this server, -1 means no body, as the empty 200/403 hotspot reply needs; a length of
        // 0 would mean chunked.
        ex.sendResponseHeaders(codigo, bytes.length == 0 ? -1 : bytes.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
