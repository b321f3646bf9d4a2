/*
 * Sends parameter maps to server "rule" endpoints and reads their JSON replies with checkResult.
 * Public operations fill a TreeMap, usually with the stored access token under "token". They then
 * call callFlow, which adds "sys" and an optional dataConnection value and sends a plain or
 * file-carrying request through MultipartHttpHelper. associaFace, confirmarRecebimento,
 * entrouZonaInformarMK, callMeExecute and obterZonaWIFI do their work in an AsyncTask, while
 * aceite and obterListaDeSinalWIFISync run on the caller's thread. obterZonaWIFI rebuilds the
 * shared Constants.ZONAS_WIFI map and the zone table, then appends geofences to the caller's list.
 */
package br.com.fendenor.mksac.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import br.com.fendenor.mksac.R;
import br.com.fendenor.mksac.geofences.Constants;
import br.com.fendenor.mksac.utils.StringUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebrunConnector{
	protected static final String TAG = "WebrunConnector";
	private String baseUrl;
	private Context context;
	/**
	 * Null or empty means not logged in; changed only through setTokenAcesso, which also persists
	 * it.
	 */
	private String tokenAcesso = null;
	
	/**
	 * callFlow appends ".rule" to these names, so base "srv/app" with FLUXO_MOBILE_ZONA_WIFI
	 * becomes "srv/app/WSSacAnuncios.rule".
	 */
	private static final String 
		FLUXO_AUTENTICAR = "WSMobileAutenticarOS",
		FLUXO_MOBILE_ZONA_WIFI = "WSSacAnuncios",
		FLUXO_CONFIRMAR_RECEBIMENTO = "WSMobileGcmConfirma",
		FLUXO_ACEITE_ASSINATURA = "WSSacContratosAceite3",
		FLUXO_ANUNCIO_DIVULGADO = "WSSacAnunciosDivulgado";
	
	public interface SyncProgressListener{
		void onSyncStart();
		void onSyncStop(Boolean success, String message);

		void onUpdateTasks();
	}
	
	public interface UpdateViews{
		void onUpdateViews();
	}

	/**
	 * URL and token are copied once from Preferences, so later preference edits are not seen by
	 * this instance.
	 */
	public WebrunConnector(Context context){
		this.context = context;
		Preferences pref = Preferences.getInstance(context);
		this.baseUrl = pref.getServerUrl();
		this.tokenAcesso = pref.getTokenAcesso();
	}
	
	/**
	 * hasValidUrl still consults Preferences, not the baseUrl given here.
	 */
	public WebrunConnector(Context context, String baseUrl, String tokenAcesso){
		this.context = context;
		this.baseUrl = baseUrl;
		this.tokenAcesso = tokenAcesso;
	}
	
	public boolean isLogged(){
		return !StringUtils.isEmpty(this.tokenAcesso);
	}
	
	private String callFlow(String flowName, Map<String, String> map){
		return callFlow(flowName, map, null, null);
	}
	
	/**
	 * Adds "sys" and possibly "dataConnection" to the caller's map, so aceite's returned map
	 * includes them. Without a configured server it returns an error JSON without any network
	 * call. A failed file upload yields null, while a failed plain request yields the exception
	 * message; checkResult rejects both unless the message happens to parse as success.
	 */
	private String callFlow(String flowName, Map<String, String> map, String fileName, String absolutePath){
		
		if (!hasValidUrl()) {
			return "{\"status\": \"error\", \"mensagem\": \"Servidor não configurado.\" }";
		}
		
		String url = getBaseUrl() + flowName + ".rule";
		map.put("sys", getSystemCode());
		
		// Sent only when the string resource is non-empty.
		String dataConnection = context.getString(R.string.webrun_dataconnection); 
		if(!StringUtils.isEmpty(dataConnection))
			map.put("dataConnection", dataConnection);
		
		if (fileName != null){
			File documento = new File(absolutePath);
			try {
				return MultipartHttpHelper.execute(url, map, documento, fileName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}else{
			return callUrl(url, map);
		}		
		
	}
	
	/**
	 * The signature must be data-URI style text, where the part after the first comma is Base64.
	 * The decoded image is rotated, written to a temporary file and uploaded with the same text
	 * also sent as a parameter. Returns null on success and the parameter map on failure,
	 * including when the file cannot be written.
	 */
	public Map<String, String> aceite(String token, String contrato, String assinatura){
		Map<String, String> map=  new TreeMap<String, String>();
		map.put("token", token);
		map.put("contrato", contrato);
		map.put("assinatura", assinatura);
		// Without a comma, index 1 throws ArrayIndexOutOfBoundsException; a failed rotation keeps
		// the unrotated bytes.
		byte[] assinaturaBASE64 = Base64.decode(assinatura.split(",")[1], Base64.DEFAULT);
		try {
			assinaturaBASE64 = imageRotate(assinaturaBASE64, 90);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Names have one-second resolution, so two calls in the same second reuse one file name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		File assinaturaFile = new File(context.getDir("ass", Context.MODE_PRIVATE) + File.separator + "ass_"+sdf.format(new Date())+".jpg");
		
		try (FileOutputStream fos = new FileOutputStream(assinaturaFile)) {
			fos.write(assinaturaBASE64);
		} catch (IOException e) {
			e.printStackTrace();
			return map;
		 }
		
		String callFlow = callFlow(FLUXO_ACEITE_ASSINATURA, map, "assinatura", assinaturaFile.getAbsolutePath());
		
		// The temporary file is removed whatever the server answered.
		if(assinaturaFile.exists()){
			if(assinaturaFile.delete())
				System.out.println("file Deleted :" + assinaturaFile.getAbsolutePath());
			else
				System.out.println("file not Deleted :" + assinaturaFile.getAbsolutePath());
		}
		
		if(checkResult(callFlow))
			return null;
		
		return map;
		
	} 
	
	/**
	 * Decodes the bytes, redraws the bitmap at its own size, rotates it through the matrix and
	 * re-encodes it as PNG. A 300x100 image rotated by 90 comes out 100x300. Undecodable input
	 * makes decodeByteArray return null, and getWidth then throws.
	 */
	public final byte[] imageRotate(byte[] byteArray, float angle) throws Exception {
		
		//Converte o byte[] em uma imagem a partir de Bitmap
		Bitmap mBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);		 
		int imageWidth = mBitmap.getWidth();
		int imageHeight = mBitmap.getHeight();		
		Matrix mMat = new Matrix();
		//Seta o ângulo da matriz
		mMat.postRotate(angle);		 
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(mBitmap,
				imageWidth, imageHeight, true);
		Bitmap rotatedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0,
				resizedBitmap.getWidth(), resizedBitmap.getHeight(), mMat,
				true); 
		//Salva um novo byte[] da imagem após todos os processos acima serem concluídos
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

		return out.toByteArray();
	}
	
	/**
	 * Blocks the caller for up to 5000 ms waiting for the background task. A timeout, interruption
	 * or task exception returns false, but get does not cancel the task, which may still reach the
	 * server.
	 */
	public boolean associaFace(final String nome_facebook, final String token_facebook, final String path_url_img, final String id_face, final String email) {
		AsyncTask<String, Void, Boolean> rotina = new AsyncTask<String, Void, Boolean>() {

			protected Boolean doInBackground(String... params) {
				Map<String, String> map=  new TreeMap<String, String>();								
				map.put("token", tokenAcesso);
				map.put("nome_facebook", nome_facebook);
				map.put("token_facebook", token_facebook);
				map.put("path_url_img", path_url_img);
				map.put("id_face", id_face);
				map.put("email", email);
					
				String callFlow = callFlow("WSSacAssociaFace", map);
				return checkResult(callFlow);
			}
			
		};
		
		try {
			return rotina.execute("").get(5000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Fire-and-forget: the checkResult outcome is discarded.
	 */
	public void confirmarRecebimento(final String cd_evento) {
		AsyncTask<String, Void, Boolean> rotina = new AsyncTask<String, Void, Boolean>() {

			protected Boolean doInBackground(String... params) {
				Map<String, String> map=  new TreeMap<String, String>();								
				map.put("token", tokenAcesso);
				map.put("cd_evento", cd_evento);
				String callFlow = callFlow(FLUXO_CONFIRMAR_RECEBIMENTO, map);
				return checkResult(callFlow);
			}
			
		};
		
		rotina.execute("");
		
	}
	
	public void entrouZonaInformarMK(final String cod, final String operacao) {
		AsyncTask<String, Void, Boolean> rotina = new AsyncTask<String, Void, Boolean>() {

			protected Boolean doInBackground(String... params) {
				Map<String, String> map=  new TreeMap<String, String>();								
				map.put("token", tokenAcesso);
				map.put("cod", cod);
				map.put("operacao", operacao);
				
				String callFlow = callFlow(FLUXO_ANUNCIO_DIVULGADO, map);
				return checkResult(callFlow);
			}
			
		};
		
		rotina.execute("");
		
	}
	

	/**
	 * Skips callFlow: it uses its own server URL and sets "sys" itself. It sends no token and does
	 * no hasValidUrl check. The toast is shown in onPostExecute on the UI thread; the token passed
	 * to execute is never read.
	 */
	public void callMeExecute(final Activity activity, final String phoneNumber) {
		AsyncTask<String, Void, Boolean> rotina = new AsyncTask<String, Void, Boolean>() {

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					Toast.makeText(activity, "Solicitação enviada com sucesso.", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(activity, "Falha ao tentar contactar a central.", Toast.LENGTH_LONG).show();
				}
			}
			
			protected Boolean doInBackground(String... params) {
				Map<String, String> map=  new TreeMap<String, String>();								
				map.put("dst", phoneNumber);
				map.put("sys", "UR0");
				map.put("ordem_solicitacao", "MKMOBILE");
				
				Preferences preferences = Preferences.getInstance(context);
				String linkServidor = preferences.getCallMeServerUrl() + "/ura_inicia_ligacao_ligue_me_agora.rule";
				String callFlow = callUrl(linkServidor, map);
				return checkResult(callFlow);
			}
		};
		rotina.execute(tokenAcesso);
	}
	
	
	/**
	 * Guarantees one trailing slash: "srv/app" gives "srv/app/", while "srv/app/" is unchanged.
	 */
	public String getBaseUrl(){
		return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
	}
	
	private boolean hasValidUrl(){
		return !Preferences.isEmpty(context);
	}
	
	/**
	 * Synchronized on the instance, so plain requests from one connector are serialized; file
	 * uploads in callFlow bypass this lock.
	 */
	private synchronized String callUrl(String url, Map<String, String> map){
        try {
			return MultipartHttpHelper.execute(url, map, null,null);
		} catch (Exception e) {
			return e.getMessage();
		}
    }

	public void obterZonaWIFI(final List<Geofence> mGeofenceList){
		AsyncTask<String, Void, String> rotina = new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				return obterListaDeSinalWIFISync();
			}
			
			@Override
			protected void onPostExecute(String result) {
				JSONArray array;
				try {
					
					// Null comes from an exception in obterListaDeSinalWIFISync.
					if(result == null)
						return;
					
					// checkResult also accepts an object with status "sucesso". Parsing that as an
					// array throws JSONException, caught below, which leaves the existing zones
					// untouched.
					if(checkResult(result)){
						array = new JSONArray(result);			
					}else{
						return;
					}
					// Clearing happens before parsing, so a missing key in any element stops the
					// loop with partial data and no geofences added.
					Constants.ZONAS_WIFI.clear();
					
					DatabaseHelper helper = new DatabaseHelper(context);
					helper.removeAllZone();
					
					for(int i = 0; i < array.length(); i++){
						JSONObject jsonObject = new JSONObject(array.get(i).toString());
						Constants.ZONAS_WIFI.put(jsonObject.getString("ID"), 
								new LatLng(jsonObject.getDouble("latitude"),jsonObject.getDouble("longitude")));
						
						// Entries with link_anuncio store link, message and cod; the others store
						// auto_login, ssid, cod, token_hotspot, dns_hotspot and site_inicial.
						// Unused columns are filled with "".
						if(jsonObject.has("link_anuncio"))
							helper.insertZone(jsonObject.getString("ID"), 
								jsonObject.getString("link_anuncio"),
								jsonObject.getString("msg_anuncio"),
								"", "", 
								jsonObject.getString("cod"),
								"","","");
						else
							helper.insertZone(jsonObject.getString("ID"), 
									"",
									"",
									jsonObject.getString("auto_login"), 
									jsonObject.getString("ssid"), 
									jsonObject.getString("cod"),
									jsonObject.getString("token_hotspot"),
									jsonObject.getString("dns_hotspot"),
									jsonObject.getString("site_inicial"));
						
					}
					
					// Create the geofence.
			        for (Map.Entry<String, LatLng> entry : Constants.ZONAS_WIFI.entrySet()) {
			            // One geofence per map key, so repeated IDs in the reply collapse into
			            // one; the caller's list is appended to, never cleared.
			            mGeofenceList.add(new Geofence.Builder()
			                // Set the request ID of the geofence. This is a string to identify this
			                // geofence.
			                .setRequestId(entry.getKey())

			                // Set the circular region of this geofence.
			                .setCircularRegion(
			                        entry.getValue().latitude,
			                        entry.getValue().longitude,
			                        Constants.GEOFENCE_RADIUS_IN_METERS
			                )

			                // The geofence never expires.
			                .setExpirationDuration(Geofence.NEVER_EXPIRE)

			                // Set the transition types of interest. Alerts are only generated for these
			                // transition. We track entry and exit transitions.
			                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)

			                // Create the geofence.
			                .build());
			        }
					
					// Counts array elements, which exceeds the number of geofences when IDs
					// repeat.
					Log.d(TAG, "ZONAS DE WIFI Carregadas: "+array.length());					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				super.onPostExecute(result);
			}
		};
		rotina.execute("");
		
	}
	
	public String obterListaDeSinalWIFISync(){
		Map<String, String> map=  new TreeMap<String, String>();								
		map.put("token", tokenAcesso);
		
		try {			
			return callFlow(FLUXO_MOBILE_ZONA_WIFI, map);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Null or an "ERRO:" prefix fails. Text starting with "[" passes if it parses, so "[]" is
	 * true. Otherwise the object's status must equal "sucesso" ignoring case: {"status":"SUCESSO"}
	 * is true and {"status":"error"} is false. A missing status or leading whitespace before "["
	 * ends in JSONException and false.
	 */
	private boolean checkResult(String callFlow){
			
			if(callFlow == null || callFlow.startsWith("ERRO:"))
				return false;
			
			if(callFlow.startsWith("[")){
				try {
					JSONArray array = new JSONArray(callFlow);
					if(array.length() >= 0)
						return true;
				} catch (Exception e) {
					return false;
				}
			}else{
				JSONObject json = null;
				try {
					json = new JSONObject(callFlow);
					String status = json.getString("status");
					if(status == null)
						return false;
					
					if(status.equalsIgnoreCase("sucesso"))
						return true;
					
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				} 
			}
			
			return false;
	}
	
	public void logOut() {
	    setTokenAcesso(null);
	}
	
	/**
	 * Field and stored preference change together and are saved immediately.
	 */
	private void setTokenAcesso(String token){
		this.tokenAcesso = token;
		Preferences preference = Preferences.getInstance(context);
		preference.setTokenAcesso(tokenAcesso);
		preference.save();
	}
	
	/**
	 * Sent as "sys" with every callFlow request.
	 */
	public String getSystemCode(){
		return "MK0";
	}
}
