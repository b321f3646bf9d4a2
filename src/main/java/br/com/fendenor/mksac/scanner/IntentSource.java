/*
 * Fixed set of four origin labels, with NONE as one value.
 */
package br.com.fendenor.mksac.scanner;

enum IntentSource {
	  NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
	}
