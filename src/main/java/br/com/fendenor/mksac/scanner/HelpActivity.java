/*
 * Shows bundled HTML help in a WebView from a language-specific asset folder. It restores the page
 * and its history after recreation, and Back first moves through the WebView's history.
 */
package br.com.fendenor.mksac.scanner;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import br.com.fendenor.mksac.R;

public final class HelpActivity extends Activity {

	  /**
	   * Computed once when the class loads, so a later language change is not reflected while the
	   * process lives.
	   */
	  private static final String BASE_URL =
	      "file:///android_asset/html-" + LocaleManager.getTranslatedAssetLanguage() + '/';

	  private WebView webView;

	  @Override
	  protected void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    setContentView(R.layout.help);
	    webView = (WebView) findViewById(R.id.help_contents);
	    // A null bundle means a fresh start, so index.html loads; otherwise the saved WebView
	    // state is restored.
	    if (icicle == null){
	      webView.loadUrl(BASE_URL + "index.html");
	    }else{
	      webView.restoreState(icicle);
	    }
	  }

	  @Override
	  protected void onSaveInstanceState(Bundle state) {
	    super.onSaveInstanceState(state);
	    webView.saveState(state);
	  }

	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only when there is no page history does Back reach the activity's default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	      webView.goBack();
	      return true;
	    }else{
	      return super.onKeyDown(keyCode, event);
	    }
	  }
}
