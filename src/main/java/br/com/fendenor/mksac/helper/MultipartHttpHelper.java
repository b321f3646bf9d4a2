/*
 * Builds a multipart/form-data POST body by hand and streams it straight into an
 * HttpURLConnection, then reads the whole reply as UTF-8 text. execute writes one part per map
 * entry, then an optional file part, then the closing boundary, using escrever for text and copiar
 * for raw bytes. Any IOException, a non-200 status included, leaves as a RuntimeException whose
 * message starts with "ERRO: ", and a connection that was opened is disconnected whether the call
 * succeeds or fails.
 */
package br.com.fendenor.mksac.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Envia um POST multipart/form-data com os parametros e, quando informado, um arquivo
 */
public class MultipartHttpHelper {

    private static final String LINHA = "\r\n";

    /**
     * @param url       URL a ser chamada
     * @param params    Parametros enviados como campos do formulario
     * @param file      Arquivo enviado, ou null
     * @param fileField Nome do campo do arquivo
     * @return Corpo da resposta
     * @throws RuntimeException com a mensagem "ERRO: ..." em caso de falha
     */
    public static String execute(String url, Map<String, String> params, File file, String fileField) {
        // The boundary is the prefix plus the current time in milliseconds. It must not occur
        // inside any part, and the same string is used in the header, in every part delimiter and
        // in the closing marker.
        String boundary = "MKSAC" + System.currentTimeMillis();
        HttpURLConnection conexao = null;
        try {
            conexao = (HttpURLConnection) new URL(url).openConnection();
            conexao.setRequestMethod("POST");
            conexao.setDoOutput(true);
            conexao.setConnectTimeout(15000);
            conexao.setReadTimeout(60000);
            conexao.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Every header is set before getOutputStream, because that call opens the request
            // body.
            OutputStream out = conexao.getOutputStream();
            // Each field is written as --boundary, a Content-Disposition line, a blank line, the
            // value and then CRLF. A null value is sent as an empty field, not as the text null.
            for (Map.Entry<String, String> param : params.entrySet()) {
                escrever(out, "--" + boundary + LINHA
                        + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINHA + LINHA
                        + (param.getValue() == null ? "" : param.getValue()) + LINHA);
            }
            if (file != null) {
                escrever(out, "--" + boundary + LINHA
                        + "Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getName() + "\"" + LINHA
                        + "Content-Type: application/octet-stream" + LINHA + LINHA);
                // The file bytes are copied unchanged between the part header and the CRLF written
                // after them.
                try (InputStream arquivo = new FileInputStream(file)) {
                    copiar(arquivo, out);
                }
                escrever(out, LINHA);
            }
            // The closing delimiter adds -- after the boundary and marks the end of the body for
            // the server.
            escrever(out, "--" + boundary + "--" + LINHA);
            out.close();

            int codigo = conexao.getResponseCode();
            // Only 200 counts as success. Any other code, 201 included, becomes an IOException and
            // then the ERRO: RuntimeException below.
            if (codigo != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + codigo);
            }
            ByteArrayOutputStream resposta = new ByteArrayOutputStream();
            InputStream in = conexao.getInputStream();
            copiar(in, resposta);
            in.close();
            return resposta.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("ERRO: " + e.getMessage(), e);
        } finally {
            if (conexao != null) {
                conexao.disconnect();
            }
        }
    }

    private static void escrever(OutputStream out, String texto) throws IOException {
        out.write(texto.getBytes("UTF-8"));
    }

    private static void copiar(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int lidos;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((lidos = in.read(buffer)) > 0) {
            out.write(buffer, 0, lidos);
        }
    }
}
