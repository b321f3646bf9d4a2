package br.com.fendenor.mksac.utils;

public class StringUtils {

    /**
     * Verifica se o texto e nulo ou vazio
     *
     * @param texto Texto a ser verificado
     * @return true quando o texto e nulo ou vazio
     */
    public static boolean isEmpty(String texto) {
        return texto == null || texto.length() == 0;
    }
}
