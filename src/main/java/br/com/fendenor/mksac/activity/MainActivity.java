/*
 * Hosts a single WebView that shows bundled HTML pages and links them to native features. onCreate
 * creates a JavascriptBridge, picks the first page from the launching intent's extras, asks for
 * runtime permissions on Android 6 and later, and adds a launcher shortcut on first run. Native
 * results come back through onActivityResult. Camera photos are re-saved as JPEG and moved into a
 * private folder, and selfies are rotated by their EXIF tag and uploaded in the background. Card
 * and QR scans are posted to the page. Every outcome reaches the page through
 * javascriptBridge.callJavaScript, and the bridge runs only between onStart and onStop.
 */
package br.com.fendenor.mksac.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import br.com.fendenor.mksac.R;
import br.com.fendenor.mksac.gcm.MKGcmListenerService;
import br.com.fendenor.mksac.helper.WebrunConnector;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity{

	/**
	 * Intent extra keys. loadUrl tests NOTIFICACAO_KEY, MAPA_ZONA, PROMOCAO and AVALIAR in that
	 * order, so the first key present decides the page; the other keys name the values read in
	 * each case.
	 */
	public static final String MAPA_ZONA = "abrirMapa";
	public static final String PROMOCAO = "abrirPromocao";
	public static final String AVALIAR = "tipo_msg";
	private static final String ID = "ID";
	private static final String PROMOCAO_LINK = "linkPromocao";
	private static final String SITE_INICIAL = "site_inicial";
	private static final String AUTO_LOGIN = "auto_login";
	private static final String PROMOCAO_COD = "cod";
	public static final String NOTIFICACAO_KEY = "notificacao_id";
	private WebView webview;
	private JavascriptBridge javascriptBridge;
	protected final static String TAG = "MainActivity";

	/**
	 * Copied from the launching intent in loadUrl and used only to build the URL or action for the
	 * matching case.
	 */
	private String id;
	private String linkPromocao; 
	private String site_inicial;
	private String auto_login;
    private String tipo_msg;
    private String categoria_msg;
    private String cd_integracao; 
    
    // Application preferences
 	public SharedPreferences appPreferences;
 	/**
 	 * Read from default preferences under isAppInstalled; false means a fresh install or cleared
 	 * data, which triggers addShortcut once.
 	 */
 	boolean isAppInstalled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView (R.layout.activity_main);
		// Created first because configWeb, the geofence setup and every later JavaScript callback
		// go through this instance.
		this.javascriptBridge = new JavascriptBridge(this);
		
		javascriptBridge.getGeofenceList();
		javascriptBridge.buildGoogleApiClient();
		
		// Requires a theme that provides an action bar; otherwise getActionBar returns null and
		// this line throws.
		getActionBar().hide();
		// onCreate already runs on the UI thread, so runOnUiThread inside initWeb runs its body at
		// once, before the permission check below.
		initWeb();
		
		// checkSelfPermission and requestPermissions exist only from API 23, hence the version
		// guard.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			checkPermissions();
		}
		
		MKGcmListenerService.init(this);
	
		this.appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		isAppInstalled = appPreferences.getBoolean("isAppInstalled", false);
		if(!isAppInstalled){
	    	SharedPreferences.Editor edit = appPreferences.edit();
	    	edit.putBoolean("isAppInstalled", true);
	    	// commit writes synchronously, so the flag is stored before the shortcut broadcast and
	    	// later launches skip this block.
	    	edit.commit();
	    	addShortcut();
		}
	}
	
	/** Create a File for saving an image */
	private static File getOutputMediaFile(){
		// To be safe, you should check that the SDCard is mounted
	    // using Environment.getExternalStorageState() before doing this.

	    File mediaStorageDir = new File("/sdcard/", "JCG Camera");

	    // Create the storage directory if it does not exist
	    if (!mediaStorageDir.exists()){
	        // Returns null when the folder cannot be created, so a caller must handle a null file.
	        if (!mediaStorageDir.mkdirs()){
	            return null;
	        }
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    // The name has one-second resolution, so two calls within the same second produce the same
	    // path.
	    File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
	    
	    return mediaFile;
		
	}
	
	// android 6 
	public void checkPermissions(){
	
		//check if permissions are given
	    if(checkSelfPermission( Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED || 
		   checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ||
		   checkSelfPermission( Manifest.permission.CAMERA	 			  ) != PackageManager.PERMISSION_GRANTED ||
		   checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE    ) != PackageManager.PERMISSION_GRANTED ||
		   checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION    ) != PackageManager.PERMISSION_GRANTED )
	     {
		   //permissions are not given -> request them to the user
		   String[] myPermissionsList = new String[]{ 
					   Manifest.permission.READ_PHONE_STATE,
					   Manifest.permission.CAMERA,
					   Manifest.permission.READ_PHONE_STATE,
					   Manifest.permission.WRITE_EXTERNAL_STORAGE,
					   Manifest.permission.ACCESS_FINE_LOCATION,
					   Manifest.permission.ACCESS_COARSE_LOCATION
		   };
	       // The whole list is requested as soon as any one of the five checks fails; request code
	       // 0 is not handled in onActivityResult.
	       requestPermissions(myPermissionsList, 0);
	     }
	    
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Bridge work follows the visible lifecycle: started here and stopped in onStop.
		javascriptBridge.start();
	};
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	   
		// Only logs the flag. getIntent is not replaced here, so a new intent does not change the
		// page that loadUrl chose from the original intent.
		boolean abrirMapa = intent.getBooleanExtra(MAPA_ZONA, false);
		Log.d(TAG, "Abrir mapa? "+abrirMapa);
	}
    
	@Override
	protected void onStop() {
		super.onStop();
		javascriptBridge.stop();
	};
	
	private void initWeb() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {           

				// The view is looked up and configured before the first loadUrl call so the page
				// loads into a configured WebView.
				webview = (WebView) findViewById(R.id.conteudo_wbv);
				javascriptBridge.configWeb();
				
				loadUrl(webview);
			}
		});
	}
		
	private void loadUrl(WebView webview){
		
		// 0 means no routing extra was found; the if-chain sets 1 to 4 for the first key that
		// matches.
		int action  = 0;
		
		if(getIntent().hasExtra(NOTIFICACAO_KEY)){
			
			action = 1;
			
		}else if(getIntent().hasExtra(MAPA_ZONA)){
			
			id = getIntent().getExtras().getString(ID);
			// cod is stored on the bridge rather than in this class; case 3 reads it back from
			// there.
			this.javascriptBridge.cod = getIntent().getExtras().getString(PROMOCAO_COD);
			site_inicial = getIntent().getExtras().getString(SITE_INICIAL);
			auto_login = getIntent().getExtras().getString(AUTO_LOGIN);
			
			action = 2;
			
			
		}else if(getIntent().hasExtra(PROMOCAO)){
			
			this.javascriptBridge.cod = getIntent().getExtras().getString(PROMOCAO_COD);
			linkPromocao = getIntent().getExtras().getString(PROMOCAO_LINK);
			
			action = 3;
		}else if(getIntent().hasExtra(AVALIAR)){
			
			// The extras land in differently named fields: mensagem goes to categoria_msg,
			// cd_integracao to tipo_msg and cd_os to cd_integracao. Case 4 sends them as msg, tipo
			// and cd.
			categoria_msg = getIntent().getExtras().getString("mensagem");
			tipo_msg      = getIntent().getExtras().getString("cd_integracao");
			cd_integracao = getIntent().getExtras().getString("cd_os");
			
			action = 4;
		}
		
		switch (action) {
		case 0:
			// Values are appended as they are, so a missing extra shows up as the text null in the
			// query string, and a value containing & or = adds parameters.
			if (getIntent().hasExtra("fbCallbackFunction")) {
				Bundle bundle = getIntent().getExtras();
				
				webview.loadUrl(
					"file:///android_asset/htmls/login.html?" +
					"fbCallbackFunction=" + bundle.getString("fbCallbackFunction") + "&" +
					"id="        		  + bundle.getString("id") 	+ "&" +    
					"email="      		  + bundle.getString("email") + "&" +    
					"fbToken="    		  + bundle.getString("fbToken") 	+ "&" +    
					"fbName="     		  + bundle.getString("fbName") 		+ "&" +    
					"fbImgUrl="   		  + bundle.getString("fbImgUrl")    
				);
			} else {
		    	webview.loadUrl("file:///android_asset/htmls/index.html");
			}
			
			break;
			
		case 1:
			webview.loadUrl("file:///android_asset/htmls/notificacao.html");
			break;
			
		case 2:
			
			if("S".equalsIgnoreCase(auto_login)){
				this.javascriptBridge.autoLogin(id);

				String urlSite = site_inicial;
				
				if(!site_inicial.startsWith("https://") && !site_inicial.startsWith("http://")){
					urlSite = "http://" + site_inicial;
				}
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(urlSite));
				startActivity(intent);
				
			}else{
				webview.loadUrl("file:///android_asset/htmls/conectar.html?id=" + id);
			}
			
			break;
			
		case 3:
			// The link and cod go into the query unencoded; a null value becomes the text null.
			webview.loadUrl("file:///android_asset/htmls/promocao.html?link=" + linkPromocao + "&cod=" + this.javascriptBridge.cod);
			break;
		case 4:
			webview.loadUrl("file:///android_asset/htmls/avaliar.html?cd=" + cd_integracao + "&tipo=" + tipo_msg + "&msg=" + categoria_msg);
			break;
		default:
			break;
		}
		
	}
	
	/*Método auxiliar para reduzir a área de leitura do bitmap de acordo com a largura e altura informada*/
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {

	    // Primeiro decodificamos com inJustDecodeBounds=true para verificar em um primeiro
	    //momento as dimensões da imagem
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // The first pass fills only outWidth and outHeight and allocates no pixels.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options);

	    // Calculate inSampleSize
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // seta a codificação
	    options.inPreferredConfig = Bitmap.Config.RGB_565;

	    // Example: for 4000x3000 with reqWidth 800 and reqHeight 600, round(3000/600)=5 and
	    // 4000/5=800, which is not above 800, so 5 is kept. With reqWidth 600, 800>600, so the
	    // factor becomes round(4000/600)=7.
	    if (height > reqHeight) {
	        inSampleSize = Math.round((float) height / (float) reqHeight);
	    }

	    int expectedWidth = width / inSampleSize;

	    // The width-based factor replaces the height-based one; it is not multiplied with it.
	    if (expectedWidth > reqWidth) {
	        //se ainda assim a largura esperada for maior que a largura alvo,
	        //diminuimos mais a imagem apenas setando o inSampleSize
	        inSampleSize = Math.round((float) width / (float) reqWidth);
	    }

	    options.inSampleSize = inSampleSize;

	    // De novo, decodificamos desta vez com inJustDecodeBounds=false
	    options.inJustDecodeBounds = false;
	    // The second pass decodes pixels with the chosen factor and RGB_565, which uses two bytes
	    // per pixel.
	    return BitmapFactory.decodeFile(path, options);
	}

	
	
	/**
	 * Set through setmCurrentPhotoPath; onActivityResult uses it only when the camera returns no
	 * result intent.
	 */
	public String mCurrentPhotoPath;

	public String getmCurrentPhotoPath() {
		return mCurrentPhotoPath;
	}

	public void setmCurrentPhotoPath(String mCurrentPhotoPath) {
		this.mCurrentPhotoPath = mCurrentPhotoPath;
	}
	public Camera c = null;

	
	/**************************************************************
	 * CAPTURA DE FOTOS
	 **************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);
	}

	/**
	 * Request codes dispatched in onActivityResult. JavascriptBridge.QR_CODE_REQUEST is also
	 * handled there, and any other code goes to fbGetCallBack.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int CAPTURE_IMAGE_SELFIE_ACTIVITY_REQUEST_CODE = 555;
	private static final int MY_SCAN_REQUEST_CODE = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		// Both photo branches choose the file the same way. With no result intent they use
		// mCurrentPhotoPath, and with neither they return. When an intent is present, the path
		// comes from the launching intent's mCurrentPhotoPath extra, not from data.
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {

				Bitmap photo = null;
				String strCurrentPhotoPath = "";
				File photoFile = null;

				// checa se a intent eh nula e se o path nao eh nulo
				if (data == null && getmCurrentPhotoPath() != null) {
					photoFile = new File(getmCurrentPhotoPath());
					Log.i("FOTO-OS-DADOS-NULL", getmCurrentPhotoPath());
				} 
				else if (data == null) {
					return;
				} 
				else {
					// Obtém o caminho da foto
				    strCurrentPhotoPath = getIntent().getStringExtra("mCurrentPhotoPath");
					Log.i("FOTO - OS", strCurrentPhotoPath);
					photoFile = new File(strCurrentPhotoPath);
				}

				// obtendo o arquivo da foto
				// redimensionando o arquivo da foto para salvar memoria - Obtendo o bitmap
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;

				// Decoded at full size in ARGB_8888; on IOException photo stays null and only the
				// log branch runs.
				try (FileInputStream fotoStream = new FileInputStream(photoFile)) {
					photo = BitmapFactory.decodeStream(fotoStream, null, options);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// instanceof is false for null, so this also acts as the null check.
				if (photo instanceof Bitmap) {
					// salvando a imagem redimensionada na memória
					this.salvarBitmap(photo, photoFile);
					
					// método que salva a carimbo
					String caminho = galleryAddPic(photoFile, "1");
					//Devolvendo a url da imagem para a OS
					//ACAO "atualizar" chama a função atualizarFotoOs e eh carregado o código base64 da imagem
					if (caminho != null) {
						// galleryAddPic moves the file into the private fotos folder with prefix 1
						// and returns the new path. On failure it returns null and the page is not
						// notified.
						javascriptBridge.callJavaScript("atualizar", caminho, 1);
					}

				} else {
					Log.i("IMAGEM", "Imagem não encontrada");
				}
				
			}

		} else if (requestCode == CAPTURE_IMAGE_SELFIE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {

				Bitmap photo = null;
				String strCurrentPhotoPath = "";
				File photoFile = null;

				// checa se a intent eh nula e se o path nao eh nulo
				if (data == null && getmCurrentPhotoPath() != null) {
					photoFile = new File(getmCurrentPhotoPath());
					Log.i("FOTO-OS-DADOS-NULL", getmCurrentPhotoPath());
				} 
				else if (data == null) {
					return;
				} 
				else {
					// Obtém o caminho da foto
				    strCurrentPhotoPath = getIntent().getStringExtra("mCurrentPhotoPath");
					Log.i("FOTO - OS", strCurrentPhotoPath);
					photoFile = new File(strCurrentPhotoPath);
				}

				// obtendo o arquivo da foto
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;

				try (FileInputStream fotoStream = new FileInputStream(photoFile)) {
					photo = BitmapFactory.decodeStream(fotoStream, null, options);
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (photo instanceof Bitmap) {
					
					try {
						String filePath = photoFile.getAbsolutePath();
						ExifInterface exif = new ExifInterface(filePath);
						// Orientation is read before salvarBitmap because Bitmap.compress writes a
						// JPEG without the camera's EXIF tags.
						int photoOriginalRotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); 						 
						//salvando a imagem redimensionada na memória
						this.salvarBitmap(photo, photoFile);						
						int rotationAngle = exifToDegrees(photoOriginalRotate);  
						
						Matrix matrix = new Matrix();
						// exifToDegrees turns ROTATE_90/180/270 into degrees and everything else
						// into 0. For ORIENTATION_NORMAL the matrix gets a 0-degree turn and
						// createBitmap keeps the pixel layout.
						if (photoOriginalRotate != 0f) {matrix.preRotate(rotationAngle);}
						
						photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
						
						// The file is written a second time, now with the rotated pixels, so the
						// upload below sends the upright image.
						this.salvarBitmap(photo, photoFile);
					} catch (IOException e) {
						e.printStackTrace();
					}

					// token and contrato come from the launching intent's extras, so getExtras
					// must not be null here; local_aceite is fixed.
					WebrunConnector c = new WebrunConnector(getApplicationContext());

				    String token = getIntent().getExtras().getString("token");
			        String contrato = getIntent().getExtras().getString("contrato");

			        Map<String, String> args = new HashMap<String, String>();
			        args.put("token", token);
			        args.put("contrato", contrato);
			        args.put("local_aceite", "APPSAC");

			        // The upload runs off the UI thread, and its response is passed to the page's
			        // verificarSelfie.
			        sendSelfieAsync(c.getBaseUrl(), photoFile.getAbsolutePath(), args);
				}
				else {
					Log.i("IMAGEM", "Imagem não encontrada");
				}
				
			}

		}
		else if (requestCode == MY_SCAN_REQUEST_CODE) {
	        // Only acts when the scan activity returned a result. Card type name, formatted
	        // number, month/year expiry and cvv are captured as finals so the runnable can read
	        // them.
	        if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
	            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
	            String resultDisplayStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";
	            
	            final String cartaoNumero  = scanResult.getFormattedCardNumber();
	            final String cartaoTipo    = scanResult.getCardType().name();
	            final String cartaoExpira  = scanResult.expiryMonth+"/"+scanResult.expiryYear; 
	            final String cartaoCodigo  = scanResult.cvv;
	            
	            Log.i("Number", scanResult.getRedactedCardNumber());
	            Log.i("Bandeira", cartaoTipo);

	            // The expiry is added to the summary only when the library reports it valid, but
	            // cartaoExpira is built and sent either way.
	            if (scanResult.isExpiryValid()){
	                Log.i("Vencimento", cartaoExpira);
	                resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/"+scanResult.expiryYear + "\n";
	            }
	            if (scanResult.cvv != null) {
	                // Never log or display a CVV
	                resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
	            }
	            if (scanResult.postalCode != null) {
	                resultDisplayStr += "Postal Code: " + scanResult.postalCode + "\n";
	            }
	            
	            Log.i("RESPOSTA", resultDisplayStr);	
	            
	            // Posting to the main looper queues the JavaScript call on the UI thread, to run
	            // after onActivityResult returns.
	            Handler mainHandler = new Handler(Looper.getMainLooper()); 
	            Runnable myRunnable = new Runnable() {
	               @Override
	               public void run() {
	            	   javascriptBridge.callJavaScript("onScannerCartaoResult",cartaoTipo, cartaoNumero, cartaoExpira, cartaoCodigo);
	               }
	            }; 
	            mainHandler.post(myRunnable);
	        }
	    }	
		
		else if (requestCode == JavascriptBridge.QR_CODE_REQUEST) {
			if(resultCode == RESULT_OK){
			     String result=data.getStringExtra("scan_result");  
			    
			    if(!(result.startsWith("http"))){
			    	result = "http://"+result;
			    }
			    
			    // Kept in the static urlSite so the posted runnable reads the latest scan.
			    urlSite = result.replace("!","/");
			    
	            Handler mainHandler = new Handler(Looper.getMainLooper()); 
	            Runnable myRunnable = new Runnable() {
	               @Override
	               public void run() {
	            	   javascriptBridge.callJavaScript("onScanResult",urlSite);
	               }
	            }; 
	            mainHandler.post(myRunnable);
			}
		}
		
		else {
			// Any other request code is passed to the callback object that the bridge returns from
			// fbGetCallBack.
			javascriptBridge.fbGetCallBack().onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * postRotate turns around the origin, and createBitmap sizes the result to the rotated bounds.
	 * For example, 90 degrees turns 400x300 into 300x400. The original bitmap is left as it is.
	 */
	public static Bitmap rotateImage(Bitmap original, float degree){
	  Matrix matrix = new Matrix();
	  
	  matrix.postRotate(degree);
	  
	  Bitmap rotatedBitmap = Bitmap.createBitmap(
			  original, 
			  0, 0, 
			  original.getWidth(), 
			  original.getHeight(), 
			  matrix, 
			  true
	  );
	  
	  return rotatedBitmap;
	}

	/**
	 * Static, so its value is shared by every instance and survives recreation of the activity
	 * within the process.
	 */
	public static String urlSite = "";
	
	public static String contrato = "";

	/**
	 * doInBackground calls callFlowSelfie on a worker thread with HTTP_OK as the only listed
	 * status. onPostExecute hands the returned string to verificarSelfie on the UI thread. The
	 * empty string given to execute is not read.
	 */
	public void sendSelfieAsync(final String baseUrl, final String imagePath, final Map<String, String> argsMap) {
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				return javascriptBridge.callFlowSelfie(
					baseUrl,
					argsMap,
					imagePath,
					new int[] { HttpURLConnection.HTTP_OK }
				);
			}
	
			@Override
			protected void onPostExecute(String result) {
				javascriptBridge.callJavaScript("verificarSelfie", result, 1);
			}
		}.execute("");
	}
	
	/**
	 * ERRO: text gives false. Text starting with [ gives true whenever it parses as a JSON array,
	 * even []. Otherwise it must be an object whose status equals sucesso ignoring case, e.g.
	 * {"status":"SUCESSO"} gives true. Null, invalid JSON or a missing status key give false.
	 */
	public static boolean checkResult(String textoToCheck) {
		boolean isValid = false;
		
		try {
			if (textoToCheck != null) {
				if (textoToCheck.startsWith("ERRO:"))
					return false;
				
				if (textoToCheck.startsWith("[")) {
					try {
						JSONArray jArray = new JSONArray(textoToCheck);
						if (jArray.length() >= 0) {
							isValid = true;
						}
					} catch (Exception e) {
						// array invalido: resultado permanece falso
					}
				} else {
					JSONObject jObjectResponse = new JSONObject(textoToCheck);
					String statusResposta = jObjectResponse.getString("status");

					if (statusResposta == null) {
						isValid = false;
					} else {
						isValid = statusResposta.equalsIgnoreCase("sucesso");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return isValid;
	}
	
	/**
	 * Salva uma cópia da foto carregada, em uma pasta específica da aplicativo
	 *
	 * @param current
	 * @param tipo
	 * @return caminhoFoto
	 */
	private String galleryAddPic(File current, String tipo) {

		String pathTo = current.getAbsolutePath();

		if (pathTo == null) {
			Toast.makeText(this, "Nenhuma imagem selecionada.", Toast.LENGTH_LONG).show();
		} else {
			File from = new File(pathTo);
			
			ContextWrapper cw = new ContextWrapper(getApplicationContext());
			// getDir creates the private folder if needed, under the app's data directory, which
			// other apps cannot read.
			File directory = cw.getDir("fotos", Context.MODE_PRIVATE);
			File to = null;
			
			try {
				SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
				// Named tipo_timestamp.jpg; two copies with the same tipo within one second
				// overwrite each other.
				to = new File(directory.getCanonicalPath() 
						+ File.separator + tipo + "_" + timeStampFormat.format( new Date() ) + ".jpg");

				// Copy followed by delete acts as a move. If delete fails, the source is marked
				// for deletion when the VM exits, and the failure is logged.
				copyFileUsingChannel(from, to);
												
				//clonando a imagem, para redimencionar e poder excluir
				if (from.delete()) {
				} else {
					from.deleteOnExit();
					Log.i("IMAGEM", "Não foi possivel deletar o arquivo: " + from.getCanonicalPath());
				}
				// Devolvendo o caminho da imagem para a proxima função				
				return to.getAbsolutePath();
			} catch (IOException e) {

				e.printStackTrace();

				// On a failed copy the original file stays where it was and is offered to the
				// media scanner; the method then returns null.
				this.galleryAddPic(from);
			}

		}
		return null;
	}

	private void galleryAddPic(File f) {
		// Asks the media scanner to index the file so gallery apps can list it.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(f);

		mediaScanIntent.setData(contentUri);

		this.sendBroadcast(mediaScanIntent);
	}
	
	private static void copyFileUsingChannel(File source, File dest) throws IOException {
	    FileChannel sourceChannel = null;
	    FileChannel destChannel = null;
	    try {
	        sourceChannel = new FileInputStream(source).getChannel();
	        destChannel = new FileOutputStream(dest).getChannel();
	        // Copies size() bytes into dest starting at position 0; FileOutputStream has already
	        // truncated dest, so the copy replaces any old content.
	        destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
	       }finally{
	           // Both channels are closed even when the copy throws, and the exception then
	           // propagates to the caller.
	           if (sourceChannel != null) {
	               sourceChannel.close();
	           }
	           if (destChannel != null) {
	               destChannel.close();
	           }
	   }
	}
	
	/**
	 * Salva uma cópia do bitmap redimenciona no mesmo local onde a foto já foi
	 * salva
	 *
	 * @param bitmap
	 * @param photoFile
	 * @return boolean
	 */
	private boolean salvarBitmap(Bitmap bitmap, File photoFile) {

		boolean sucesso = false;
		// Opening the stream truncates the file, so the JPEG replaces the camera's bytes; sucesso
		// turns true only after the whole array is written.
		try (FileOutputStream fos = new FileOutputStream(photoFile)) {
			byte[] bytearray = getBitmapAsByteArray(bitmap);
			fos.write(bytearray);
			sucesso = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sucesso;
	}

	/**
	 * Converte o bitmap em um array de bytes no formato JPEG
	 *
	 * @param bitmap
	 * @return byte[]
	 */
	private byte[] getBitmapAsByteArray(Bitmap bitmap) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Quality 100 keeps the most detail; the whole image is buffered in memory before the
		// write.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		return outputStream.toByteArray();
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		
		WebView webView = (WebView) findViewById(R.id.conteudo_wbv);
		// se o elemento web view contem historico sera voltado ao ultimo
		if(webView.canGoBack()){
			// Pages whose URL contains main or login close the activity instead of going back. A
			// URL containing length=1 loads main.html instead of the previous history entry. With
			// no history at all, the activity also finishes.
			if(webView.getUrl().indexOf("main") == -1 && 
			   webView.getUrl().indexOf("login") == -1
			){
				Log.e("onBackPressed", webView.getUrl());
				if(webView.getUrl().contains("length=1")){
					webView.loadUrl("file:///android_asset/htmls/main.html");
				} else {
					webView.goBack();
				}
			}else{
				finish();
			}
		}else{
			finish();
		}

	}	
	
		/**
		 * Broadcasts the launcher install-shortcut action with an intent that reopens this
		 * activity, the app name and brand_icon. duplicate=false asks the launcher not to add a
		 * second copy. onCreate calls it only on the first run.
		 */
		private void addShortcut(){
			Intent shortcutIntent = new Intent(this, MainActivity.class);

			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent); 
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.brand_icon); 
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			addIntent.putExtra("duplicate", false);  //may it's already there so don't duplicate
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			sendBroadcast(addIntent);
		}
		
	/**
	 * Any value other than the three rotate tags, including flips and undefined, gives 0 degrees.
	 */
	private static int exifToDegrees(int exifOrientation) {        
	    if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
	    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
	    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }            
	    return 0;    
	}
}
