package br.com.fendenor.mksac.scanner;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Escolhe o idioma das paginas de ajuda do leitor
 */
final class LocaleManager {

    private static final String IDIOMA_PADRAO = "en";

    /** Idiomas com ajuda traduzida em assets/html-idioma/ */
    private static final List<String> IDIOMAS_AJUDA = Arrays.asList("en", "pt");

    private LocaleManager() {
    }

    static String getTranslatedAssetLanguage() {
        String idioma = Locale.getDefault().getLanguage();
        return IDIOMAS_AJUDA.contains(idioma) ? idioma : IDIOMA_PADRAO;
    }
}
