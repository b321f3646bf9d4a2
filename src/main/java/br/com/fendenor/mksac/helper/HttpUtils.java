package br.com.fendenor.mksac.helper;

import java.util.Map;

/**
 * Classe para facilitar a chamada passando uma url e uma lista de parametros
 */
public class HttpUtils {

    /**
     * Executa uma chamada HTTP não autenticada
     *
     * @param url    URL a ser chamada
     * @param params Parametros da chamada
     * @return Resposta da chamada HTTP, ou a mensagem do erro em caso de falha
     */
    public static String callUrl(String url, Map<String, String> params) {
        // Never throws. On any exception the exception message is returned instead of a response,
        // so callers cannot tell an error text from a reply. The result is null when the exception
        // has no message.
        String retorno = null;
        try {
            retorno = MultipartHttpHelper.execute(url, params, null, null);
        } catch (Exception e) {
            retorno = e.getMessage();
        }
        return retorno;
    }

}
