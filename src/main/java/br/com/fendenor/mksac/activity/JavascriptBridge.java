/*
 * Connects the JavaScript of the app's WebView to native Android features. configWeb registers
 * this object under the name jbA and the page calls its @JavascriptInterface methods; results go
 * back through callJavaScript, which turns a function name and arguments into a javascript: URL
 * loaded on the main thread. Camera, card, QR and Facebook flows start other activities, so their
 * results come back to the host activity's onActivityResult, and this code casts that activity to
 * MainActivity to hand over photo paths. Signature and photo uploads run in AsyncTasks that write
 * or read a file and post it as a multipart request. Geofencing needs buildGoogleApiClient and
 * start before initGeofences or removeGeofences, and keeps its added flag in SharedPreferences.
 */
package br.com.fendenor.mksac.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import br.com.fendenor.mksac.R;
import br.com.fendenor.mksac.gcm.MKGcmListenerService;
import br.com.fendenor.mksac.geofences.GeofenceErrorMessages;
import br.com.fendenor.mksac.geofences.GeofenceTransitionsIntentService;
import br.com.fendenor.mksac.helper.DatabaseHelper;
import br.com.fendenor.mksac.helper.HotSpotHelper;
import br.com.fendenor.mksac.helper.MultipartHttpHelper;
import br.com.fendenor.mksac.helper.Preferences;
import br.com.fendenor.mksac.helper.SimpleDialog;
import br.com.fendenor.mksac.helper.WebrunConnector;
import br.com.fendenor.mksac.scanner.ScannerActivity;
import br.com.fendenor.mksac.utils.StringUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import io.card.payment.CardIOActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptBridge
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<com.google.android.gms.common.api.Status> {

    private static final String TAG = "JavascriptBridge";

    /**
     * Request code that tags the card.io scan started by scannerCartao when its result returns to
     * the host activity.
     */
    private static final int MY_SCAN_REQUEST_CODE = 1;
    /**
     * Public so code outside this class can recognise the result of the QR scanner started by
     * scan.
     */
    public static final int  QR_CODE_REQUEST      = 5009;
    private static final int CAMERA_PHOTO_REQUEST_CODE = 55;
    /**
     * Null until buildGoogleApiClient runs. start, stop, addGeofencesButtonHandler and
     * removeGeofencesButtonHandler all dereference it, so the builder must be called first.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Filled lazily by getGeofenceList and stays null until the list is first requested.
     */
    private List<Geofence> mGeofenceList;
    /**
     * Cached by getGeofencePendingIntent so that adding and removing geofences refer to the same
     * PendingIntent.
     */
    private PendingIntent mGeofencePendingIntent = null;
    private Activity activity;
    private SharedPreferences mSharedPreferences;
    /**
     * Dialog currently shown by loading, which dismisses it before creating a new one.
     */
    private ProgressDialog progressDialog;
    // Local variable to store remote callback manager
    private CallbackManager callbackManager;
    /**
     * Name of the page function that receives the Facebook login outcome. fbStartLogin sets it,
     * and the login and Graph callbacks read it. They call it with an empty string on cancel,
     * error or a failed profile read.
     */
    private String fbCallbackFunction;
    /**
     * Page function name that foto stores before launching the camera. The field keeps it after
     * foto returns, while the capture is still running.
     */
    protected String photoCallback;
    /**
     * Request codes that tell a plain photo from foto apart from a contract selfie from fotoSelfie
     * when the camera result returns.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_IMAGE_SELFIE_ACTIVITY_REQUEST_CODE = 555;
    /**
     * Set only in the pre-Marshmallow branches of foto and fotoSelfie. The newer branches pass the
     * path to MainActivity and to the intent extras instead.
     */
    public String mCurrentPhotoPath;
    /**
     * Zone code fetched by the three-argument autoLogin and reused by the one-argument overload.
     * It stays null until the former has run on this bridge.
     */
    public String cod;

    // Saves the taken picture into the "ass" directory
    Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.e("Callback TAG", "Here in jpeg Callback");
            if (data != null) {
                FileOutputStream outStream = null;
                try {
                    // Timestamp with one-second resolution, so two pictures saved within the same
                    // second get the same name and the later write replaces the earlier file.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    // getDir creates the app-private directory when it does not exist yet, so the
                    // file can be opened directly.
                    File picture = new File(activity.getApplicationContext().getDir("ass", Context.MODE_PRIVATE)
                            + File.separator + "ass_" + sdf.format(new Date()) + ".jpg");
                    outStream = new FileOutputStream(picture);
                    outStream.write(data);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closed in finally so a failed write does not leave the descriptor open. The
                    // null check covers a FileOutputStream constructor that threw.
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    /**
     * Only stores the activity and opens the geofence preferences file. The Google API client is
     * built separately by buildGoogleApiClient.
     */
    public JavascriptBridge(Activity activity) {
        this.activity = activity;

        // Get the SharedPreferences object for this app, specifying the name and access mode of the shared preferences
        mSharedPreferences = activity.getSharedPreferences("com.google.android.gms.location.Geofence.SHARED_PREFERENCES_NAME",
                Context.MODE_PRIVATE);
    }

    /**
     * JavaScript interface calls arrive on a WebView background thread, so the check is posted to
     * the main looper. The answer goes back asynchronously as isScannerCartaoResult('true') or
     * isScannerCartaoResult('false') instead of as a return value.
     */
    @JavascriptInterface
    public void isScannerCartao() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (CardIOActivity.canReadCardWithCamera()) {
                    callJavaScript("isScannerCartaoResult", "true");
                } else {
                    callJavaScript("isScannerCartaoResult", "false");
                }
            }
        });
    }

    /**
     * Launches the card.io scanner from the main thread. The scanned card returns to the host
     * activity with MY_SCAN_REQUEST_CODE, not to the page directly.
     */
    @JavascriptInterface
    public void scannerCartao() {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Requires the expiry date and cardholder name but not the CVV or postal code. It
                // hides manual entry, the confirmation screen and the card.io logo, and keeps the
                // app theme.
                Intent scanIntent = new Intent(activity.getApplicationContext(), CardIOActivity.class);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
                scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO,true);
                scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY,true);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME,true);
                scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME,true);
                scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION,true);
                activity.startActivityForResult(scanIntent,MY_SCAN_REQUEST_CODE);
            }
        });
    }

    /**
     * Takes a contract-acceptance selfie. It checks permissions, picks an output file, records
     * token, contract and path for the result step, then starts the camera with
     * CAPTURE_IMAGE_SELFIE_ACTIVITY_REQUEST_CODE.
     */
    @JavascriptInterface
    public void fotoSelfie(String token,String contrato){

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runtime permissions exist from Marshmallow on. Older versions grant them at
                // install, so the else branch goes straight to the camera.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                    // Storage and camera must both be granted; if either is missing the camera is
                    // not started.
                    if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED
                            && activity.checkSelfPermission(Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED  )
                    {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // The file is only named here, not created on disk. The camera app writes
                        // the picture to it through EXTRA_OUTPUT.
                        File photo = createImageFile();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String pack = activity.getApplicationContext().getPackageName();
                            Uri docURI = FileProvider.getUriForFile(activity.getApplicationContext(), pack + ".provider", photo);
                            cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,docURI);

                        }else {
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                        }

                        ((MainActivity)activity).setmCurrentPhotoPath(photo.getAbsolutePath());
                        // The extras go on the activity's own launch intent, so they can be read
                        // back from getIntent() under "token", "contrato" and "mCurrentPhotoPath"
                        // after the camera returns.
                        activity.getIntent().putExtra("token",token);
                        activity.getIntent().putExtra("contrato",contrato);
                        activity.getIntent().putExtra("mCurrentPhotoPath",photo.getAbsolutePath());

                        activity.startActivityForResult(cameraIntent, CAPTURE_IMAGE_SELFIE_ACTIVITY_REQUEST_CODE);

                        // The hint toast appears only in this branch, not in the pre-Marshmallow
                        // path.
                        Toast.makeText(activity,"Tire uma selfie para que possamos validar seu aceite de contrato",Toast.LENGTH_LONG).show();

                    }else {

                        // Requests both permissions with request code 0 and stops. Nothing retries
                        // the capture, so the page must call fotoSelfie again once the permissions
                        // are granted.
                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA};
                        activity.requestPermissions(permissions,0);
                    }


                }else {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    File photo = createImageFile();

                    ((MainActivity)activity).setmCurrentPhotoPath(photo.getAbsolutePath());
                    mCurrentPhotoPath = photo.getAbsolutePath();
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));

                    activity.getIntent().putExtra("token",token);
                    activity.getIntent().putExtra("contrato",contrato);
                    activity.getIntent().putExtra("mCurrentPhotoPath",mCurrentPhotoPath);

                    activity.startActivityForResult(cameraIntent, CAPTURE_IMAGE_SELFIE_ACTIVITY_REQUEST_CODE);
                }
            }
        });
    }

    /**
     * Same capture flow as fotoSelfie but without token or contract. It uses
     * CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE and remembers callback in photoCallback.
     */
    @JavascriptInterface
    public void foto(String callback) {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                    if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED
                            && activity.checkSelfPermission(Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED  )
                    {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Stored only once permissions are granted, so a call that ends in a
                        // permission request leaves any earlier callback in place.
                        photoCallback = callback;

                        File photo = createImageFile();
                        if (photo == null){
                            Toast.makeText(activity, "Falha ao tentar criar a imagem. Verifique as permissões e o espaço de armazenamento.",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String pack = activity.getApplicationContext().getPackageName();
                            Uri docURI = FileProvider.getUriForFile(activity.getApplicationContext(), pack + ".provider", photo);
                            cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,docURI);

                        }else {
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                        }
                              ((MainActivity)activity).setmCurrentPhotoPath(photo.getAbsolutePath());
                        // Only the path extra is written here. Any "token" or "contrato" extras
                        // left by an earlier fotoSelfie call stay on the intent.
                        activity.getIntent().putExtra("mCurrentPhotoPath",photo.getAbsolutePath());

                        activity.startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

                    }else {

                        // Same permission request as in fotoSelfie; the page has to call foto
                        // again after granting.
                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA};
                        activity.requestPermissions(permissions,0);
                    }


                }else {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    photoCallback = callback;

                    File photo = createImageFile();

                    ((MainActivity)activity).setmCurrentPhotoPath(photo.getAbsolutePath());
                    mCurrentPhotoPath = photo.getAbsolutePath();

                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                    activity.getIntent().putExtra("mCurrentPhotoPath",mCurrentPhotoPath);

                    activity.startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                }
            }
        });
    }

    /**
     * Builds a name of the form JPEG plus yyyyMMdd_HHmmss plus .jpg in the app's external cache
     * directory. It returns the File without creating it, so two calls in the same second give the
     * same path. Locale.US keeps the digits ASCII whatever the device locale.
     */
    private File createImageFile(){
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG" + timeStamp + ".jpg";
        File storageDir = activity.getApplicationContext().getExternalCacheDir();

        File image = new File(storageDir, imageFileName);

        return image;
    }

    /**
     * Returns to the page, synchronously, whatever MKGcmListenerService.getCurrentToken gives for
     * this activity.
     */
    @JavascriptInterface
    public String getGcmToken() {
        return MKGcmListenerService.getCurrentToken(activity);
    }

    /**
     * Shows or hides a blocking progress dialog on the UI thread. Any status other than "true",
     * compared ignoring case, only hides it.
     */
    @JavascriptInterface
    public void loading(String status, String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An existing dialog is dismissed first, so calling with "true" twice replaces the
                // dialog with the new message instead of stacking two.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (status.equalsIgnoreCase("true")) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(msg);
                    progressDialog.setTitle("AGUARDE");
                    // The dialog is not cancelable, so only a later loading call with a status
                    // other than "true" closes it.
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                } else if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Logs into a hotspot zone. It reads the zone's dns_hotspot, ssid and token_hotspot from the
     * local database by gid, then hands them, together with the given credentials, to
     * HotSpotHelper. A missing key throws JSONException, which is only printed.
     */
    @JavascriptInterface
    public void autoLogin(String gid, String login, String senha) {
        DatabaseHelper db = new DatabaseHelper(activity.getApplicationContext());
        try {
            JSONObject dadosZona = db.dadosAutoLoginZone(gid);
            // The return value of isPromotionZone is not used. getZoneCodClicked's result is kept
            // in cod so that the one-argument autoLogin can pass it as well.
            db.isPromotionZone(gid);
            this.cod = db.getZoneCodClicked();
            String host = dadosZona.getString("dns_hotspot");
            String ssid = dadosZona.getString("ssid");
            String token = dadosZona.getString("token_hotspot");

            HotSpotHelper hp = new HotSpotHelper(activity.getApplicationContext(), token, login, senha);
            hp.autoLogin(ssid, host,this.cod);

        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads a drawn signature for contract acceptance. It decodes the base64 image, rotates it,
     * saves it in the private "ass" directory and posts it with token, contract and local_aceite.
     * A successful reply is passed to callback.
     */
    @JavascriptInterface
    public void photoAssinaturaAceite(final String callback, final String token, final String contrato, final String assinaturaValores){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // The network call cannot run on the main thread, so the work moves into an
                // AsyncTask. The Handler post makes the task be created on the main thread, where
                // its onPostExecute then runs.
                new AsyncTask<String, Void, String>() {

                    @Override
                    protected String doInBackground(String... params) {

                        WebrunConnector webrunConnector = new WebrunConnector(activity.getApplicationContext());
                        Map<String, String> valueMap = new HashMap<String, String>();

                        // Expects a value shaped like a data URL, with a header before the first
                        // comma and base64 data after it; for "data:image/png;base64,AAAA",
                        // parts[1] is "AAAA". A value without a comma has no parts[1] and throws
                        // ArrayIndexOutOfBoundsException inside the task.
                        String[] parts = assinaturaValores.split(",");
                        String imageString = parts[1];

                        valueMap.put("token", token);
                        valueMap.put("contrato", contrato);
                        valueMap.put("local_aceite", "APPSAC");

                        // decode the image bytes from the base64 string
                        byte[] decodedBytes = Base64.decode(imageString, 0);

                        // The decode flag 0 is Base64.DEFAULT. imageRotate is called with 90; if
                        // it throws, the decoded bytes are saved unrotated.
                        try {
                            decodedBytes = webrunConnector.imageRotate(decodedBytes, 90);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Uses the same naming as mPictureCallback in the same directory, so any
                        // two images saved there within the same second share a file.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        File gravacao = new File(activity.getApplicationContext().getDir("ass", Context.MODE_PRIVATE)
                                + File.separator + "ass_" + sdf.format(new Date()) + ".jpg");

                        // try-with-resources closes the stream. A write failure returns null,
                        // which onPostExecute treats as an error without calling the page.
                        try (FileOutputStream fOutputStream = new FileOutputStream(gravacao)) {
                            fOutputStream.write(decodedBytes);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }

                        // Blocks on the multipart POST and returns the server body, or null if the
                        // request threw.
                        return callFlowAssinatura(webrunConnector.getBaseUrl(), valueMap,
                                gravacao.getAbsolutePath(), new int[]{HttpURLConnection.HTTP_OK});
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        // A null reply, the text "null" and the text "error" count as failures and
                        // are only logged. The page callback is not called, so the page receives
                        // nothing in those cases.
                        if (s == null || "null".equals(s) || "error".equals(s)) {
                            Log.i("Errado", "Deu erro");
                        } else {
                            callJavaScript(callback,s);
                            Log.i("Sucesso", "Deu certo");
                        }
                    }
                }.execute("");
            }
        });
    }

    /**
     * Same upload as photoAssinaturaAceite. The only difference is in onPostExecute, where a reply
     * of "error" is passed on to the callback instead of being dropped.
     */
    @JavascriptInterface
    public void aceite(final String callback, final String token, final String contrato, final String assinaturaValores){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                new AsyncTask<String, Void, String>() {

                    @Override
                    protected String doInBackground(String... params) {

                        WebrunConnector webrunConnector = new WebrunConnector(activity.getApplicationContext());
                        Map<String, String> valueMap = new HashMap<String, String>();

                        String[] parts = assinaturaValores.split(",");
                        String imageString = parts[1];

                        valueMap.put("token", token);
                        valueMap.put("contrato", contrato);
                        valueMap.put("local_aceite", "APPSAC");

                        // decode the image bytes from the base64 string
                        byte[] decodedBytes = Base64.decode(imageString, 0);

                        try {
                            decodedBytes = webrunConnector.imageRotate(decodedBytes, 90);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        File gravacao = new File(activity.getApplicationContext().getDir("ass", Context.MODE_PRIVATE)
                                + File.separator + "ass_" + sdf.format(new Date()) + ".jpg");


                        try (FileOutputStream fOutputStream = new FileOutputStream(gravacao)) {
                            fOutputStream.write(decodedBytes);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }

                        return callFlowAssinatura(webrunConnector.getBaseUrl(), valueMap,
                                gravacao.getAbsolutePath(), new int[]{HttpURLConnection.HTTP_OK});
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        // Only null and "null" are failures here, so an "error" reply reaches the
                        // callback.
                        if (s == null || "null".equals(s)) {
                            Log.i("Errado", "Deu erro");
                        } else {
                            callJavaScript(callback, s);
                            Log.i("Sucesso", "Deu certo");
                        }
                    }
                }.execute("");
            }
        });
    }

    /**
     * Copies texto to the clipboard as plain text and confirms with a toast. mensagem posts the
     * toast to the UI thread because this method runs on the WebView's bridge thread.
     */
    @JavascriptInterface
    public void copy(String texto) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", texto);
        clipboard.setPrimaryClip(clip);
        mensagem("Linha digitável copiada");
    }

    /**
     * Returns whether the geofences are marked as added.
     */
    public boolean getGeofenceActive() {
        // Defaults to false when the key was never written.
        return mSharedPreferences.getBoolean("com.google.android.gms.location.Geofence.GEOFENCES_ADDED_KEY", false);
    }

    /**
     * Stores whether the geofences are added.
     */
    private void setGeofenceActive(boolean geofenceActive) {
        // apply writes to disk asynchronously, but the in-memory preferences already return the
        // new value to the next getGeofenceActive.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("com.google.android.gms.location.Geofence.GEOFENCES_ADDED_KEY", geofenceActive);
        editor.apply();
    }

    /**
     * Stores true only when addGeofencesButtonHandler sent a request. The real outcome arrives
     * later in onResult, so the flag can be true even if the geofencing service rejects the
     * request.
     */
    @JavascriptInterface
    public void initGeofences() {
        Log.d(TAG, "initGeofences");
        WebView mb = getWebView();

        boolean b = addGeofencesButtonHandler(mb);

        setGeofenceActive(b);
    }

    /**
     * Looks up the WebView by id on each call, so the activity's content view must already be set
     * when any caller runs.
     */
    private WebView getWebView() {
        return (WebView) activity.findViewById(R.id.conteudo_wbv);
    }

    /**
     * Closes the host activity at the page's request.
     */
    @JavascriptInterface
    public void finishAPP() {
        activity.finish();
    }

    /**
     * Reports the stored flag, not a live query of the geofencing service.
     */
    @JavascriptInterface
    public boolean getStatusGeofences() {
        Log.d(TAG, "getStatusGeofences: " + getGeofenceActive());
        return getGeofenceActive();
    }

    @JavascriptInterface
    public void removeGeofences() {
        Log.d(TAG, "removeGeofences");
        WebView mb = (WebView) activity.findViewById(R.id.conteudo_wbv);

        removeGeofencesButtonHandler(mb);

        // Cleared whatever the removal's outcome. onResult reads this flag to choose its log
        // message.
        setGeofenceActive(false);
    }

    /**
     * Returns the installed versionName. On NameNotFoundException the page gets the fixed string
     * "x.y.z".
     */
    @JavascriptInterface
    public String getAppVersion() {

        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "x.y.z";
        }
    }

    /**
     * Saves the server URL, access token and client id in Preferences, then loads the geofence
     * list. It returns "OK" whatever the list load did.
     */
    @JavascriptInterface
    public String setTokenAcesso(String host, String token, String idCliente) {
        Preferences pr = Preferences.getInstance(activity);


        pr.setServerUrl(host);
        pr.setTokenAcesso(token);
        pr.setIDCliente(idCliente);
        pr.save();

        // Called for its effect of filling mGeofenceList. The zones are fetched here only if the
        // list was null or empty.
        getGeofenceList();

        return "OK";
    }

    /**
     * Starts ScannerActivity; its result goes to the host activity under QR_CODE_REQUEST.
     */
    @JavascriptInterface
    public void scan() {
        Intent intent = new Intent(activity.getApplicationContext(), ScannerActivity.class);
        activity.startActivityForResult(intent, QR_CODE_REQUEST);

    }

    /**
     * Downloads a PDF to pdf/nf.pdf on external storage, then opens it with showPdf. Each call
     * overwrites the same file.
     */
    @JavascriptInterface
    public void openOtherApp(String urlpdfnf) {

        String extstorage = Environment.getExternalStorageDirectory().toString();
        //create folder
        File storage = new File(extstorage, "pdf"); //folder name

        // The result of mkdir is ignored. When the folder already exists it returns false and the
        // method simply continues.
        storage.mkdir();

        //create file
        final File file = new File(storage, "nf.pdf"); //pdf file name

        try {
            // createNewFile does nothing when the file exists; the download's FileOutputStream
            // truncates it anyway.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // The download runs synchronously on the calling bridge thread, so showPdf runs only after
        // it has finished or failed. After a failure, whatever the file holds is still opened.
        Downloader.DownloadFile(urlpdfnf, file);

        showPdf();
    }

    /**
     * Opens url with ACTION_VIEW in another app. If no app can handle it, startActivity throws
     * ActivityNotFoundException to the caller.
     */
    @JavascriptInterface
    public void showUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    public void showPdf() {
        File file = new File(Environment.getExternalStorageDirectory() + "/pdf/nf.pdf");
        PackageManager packageManager = activity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("application/pdf");
        packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        Intent in = new Intent();
        in.setAction(Intent.ACTION_VIEW);
        in.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file), "application/pdf");
        in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        WebView mb = getWebView();
        mb.getContext().startActivity(in);
    }

    /**
     * Opens the default camera, sets a "camera-id" parameter and a 640x480 preview, attaches the
     * camera to a MediaRecorder and releases both right away. Nothing is recorded or returned to
     * the page.
     */
    @JavascriptInterface
    public void selfie() {
        MediaRecorder mediaRecorder = new MediaRecorder();

        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        params.set("camera-id", 2);
        params.setPreviewSize(640, 480);
        camera.setParameters(params);
        // The camera must be unlocked before MediaRecorder.setCamera can use it.
        camera.unlock();
        mediaRecorder.setCamera(camera);
        mediaRecorder.release();
        camera.release();
    }

    /**
     * These accessors read and write static fields of MainActivity. The values are therefore
     * shared by every bridge and activity instance in the process and disappear when the process
     * ends.
     */
    @JavascriptInterface
    public String getContrato() {
        return MainActivity.contrato;
    }

    @JavascriptInterface
    public void setContrato(String c) {
        MainActivity.contrato = c;
    }

    @JavascriptInterface
    public String getURLSite() {
        return MainActivity.urlSite;
    }

    @JavascriptInterface
    public void setURLSite(String v) {
        MainActivity.urlSite = v;
    }

    /**
     * Returns the count exactly as the DatabaseHelper string gives it.
     */
    @JavascriptInterface
    public String countNotifications() {
        DatabaseHelper sysdb = new DatabaseHelper(activity.getApplicationContext());
        return sysdb.countNotifications();
    }

    /**
     * Returns an empty string when the helper throws JSONException.
     */
    @JavascriptInterface
    public String getNotifications() {
        DatabaseHelper sysdb = new DatabaseHelper(activity.getApplicationContext());
        String result = "";
        try {
            result = sysdb.getNotifications();
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The stored user is removed before the new one is inserted with id 1.
     */
    @JavascriptInterface
    public void definirUsuario(String login, String senha, String nome, String email) {
        DatabaseHelper sysdb = new DatabaseHelper(activity.getApplicationContext());
        sysdb.removeUsuario();
        sysdb.insertUsuario(1, login, senha, nome, email);
    }

    /**
     * Returns the user as JSON text, or "FAIL" when the helper throws JSONException.
     */
    @JavascriptInterface
    public String getUsuario() {

        DatabaseHelper sysdb = new DatabaseHelper(activity.getApplicationContext());
        String json = "";
        try {
            json = sysdb.getUsuario().toString();
        } catch (org.json.JSONException e) {
            e.printStackTrace();
            json = "FAIL";
        }

        return json;
    }

    /**
     * Shows a one-button alert titled with the app name. Dialogs have to be built on the UI
     * thread, hence runOnUiThread.
     */
    @JavascriptInterface
    public void showAlert(String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.app_name);
                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Opens the share sheet with a fixed text. The work is posted to the main thread because the
     * WebView lookup and startActivity happen there.
     */
    @JavascriptInterface
    public void shared() {


        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WebView mb = getWebView();
                sendGeneric(mb.getContext(), "Nota Fiscal - Emitida através do app do SAC");
            }
        });


    }

    /**
     * Static so it works with any Context. It returns true once the chooser has been started, and
     * false, after a toast, when ActivityNotFoundException is thrown.
     */
    public static boolean sendGeneric(Context context, String mensagem) {

        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_TEXT, mensagem);
        try {

            context.startActivity(Intent.createChooser(it, "Enviar convite..."));

            return true;

        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Não foi possível enviar a mensagem. Não existe nenhum aplicativo compatível instalado.", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Uploads one lead photo. It shows a progress dialog and posts the file in the background
     * through callFlowFoto. It then reports success to the page as sincronizadoSuccess(cd_lead) or
     * shows the server reply in an error dialog.
     */
    @JavascriptInterface
    public void syncFotos(String token, final String cd_lead,final String caminhoFoto, String urlServidor) {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                System.out.println(caminhoFoto.substring(7));
                new AsyncTask<String, Void, Map<String, String>>(){

                    ProgressDialog progress = null;
                    String serverResponse = null;

                    @Override
                    protected void onPreExecute(){
                        progress = ProgressDialog.show(activity,"Aguarde...","Fazendo Upload das Fotos",true);
                        progress.show();

                    }

                    @Override
                    protected Map<String, String> doInBackground(String... params) {
                        Map<String, String> data = new HashMap<>();
                        data.put("sys", params[0]);
                        data.put("token", params[1]);
                        data.put("cd_lead", params[2]);
                        // config carries the server base URL that callFlowFoto puts in front of
                        // the rule name. The whole map, including config and origem, is also sent
                        // as form fields.
                        data.put("config", params[4]);
                        data.put("origem", "SAC");
                        // Blocks on the upload; the reply, or null when it failed, goes into the
                        // map under "result".
                        String result = callFlowFoto(data, params[3], new int[]{HttpURLConnection.HTTP_OK});
                        Log.i(">>>>>>>>>>>>","RESPOSTA" + result);
                        data.put("result", result);
                        return data;
                    }

                    @Override
                    protected void onPostExecute(Map<String, String> data) {
                        if (progress != null) {
                            progress.dismiss();
                        }

                        // A null result only dismisses the dialog and shows nothing. Otherwise
                        // checkResult decides between the success toast plus the page callback and
                        // an error dialog with the raw reply.
                        if (data.get("result") != null) {
                            if (JavascriptBridge.checkResult(data.get("result"))) {
                                mensagem("Foto sincronizada com sucesso.");
                                callJavaScript("sincronizadoSuccess", data.get("cd_lead"));
                            } else {
                                SimpleDialog.showError(activity, data.get("result"));
                            }
                        }
                    }
                }.execute("MK0",token,cd_lead,caminhoFoto.replaceFirst("^file://", ""),urlServidor);
            }
        });
    }

    /**
     * Modifies the caller's map in place. It sets "sys" to "MK0", overwriting any earlier value,
     * and adds "dataConnection" when the webrun_dataconnection string resource is not empty. It
     * then sends the file under the field name filefield.
     */
    private String multipartRequest(String urlTo, Map<String, String> params, File file, String filefield) {
        params.put("sys", "MK0");

        String datacon = activity.getString(R.string.webrun_dataconnection);

        if (!StringUtils.isEmpty(datacon)) {
            params.put("dataConnection", datacon);
        }

        return MultipartHttpHelper.execute(urlTo, params, file, filefield);
    }

    /**
     * Posts the file at caminhoFoto to config plus "WSMobileCrmAdicionarFoto.rule" as the field
     * "arquivo". The two are joined with no separator, so config must end in a slash. Any
     * exception is printed and becomes a null result.
     */
    public String callFlowFoto(Map<String, String> params, String caminhoFoto, int[] acceptResCodes) {

        String urlTo = params.get("config") + "WSMobileCrmAdicionarFoto.rule";

        File file = new File(caminhoFoto);

        String postWithGenericOutput = null;
        try {
            postWithGenericOutput = multipartRequest(urlTo, params, file, "arquivo");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return postWithGenericOutput;
    }

    /**
     * Same pattern as callFlowFoto, with the base urlserver, the rule
     * "WSSacContratosAceite3Selfie.rule" and the field "selfie".
     */
    public String callFlowSelfie(String urlserver,Map<String, String> params, String caminhoFoto, int[] acceptResCodes) {

        String urlTo = urlserver + "WSSacContratosAceite3Selfie.rule";

        File file = new File( caminhoFoto );

        String postWithGenericOutput = null;
        try {
            postWithGenericOutput = multipartRequest( urlTo, params , file, "selfie" );
        } catch (Exception e) {
            e.printStackTrace();
        }

        return postWithGenericOutput;
    }

    /**
     * Same pattern with the rule "WSSacContratosAceite3Assinatura.rule" and the field
     * "assinatura". photoAssinaturaAceite and aceite pass WebrunConnector's base URL here.
     */
    public String callFlowAssinatura(String urlserver, Map<String, String> params, String caminhoFoto, int[] acceptResCodes) {

        String urlTo = urlserver + "WSSacContratosAceite3Assinatura.rule";

        File file = new File( caminhoFoto );

        String postWithGenericOutput = null;
        try {
            postWithGenericOutput = multipartRequest( urlTo, params , file, "assinatura" );
        } catch (Exception e) {
            e.printStackTrace();
        }

        return postWithGenericOutput;
    }

    /**
     * Decides whether a server reply means success. Null, or a reply starting with "ERRO:", fails.
     * A reply starting with "[" passes if it parses as a JSON array. Anything else must be a JSON
     * object whose "status" equals "sucesso" ignoring case; {"status":"SUCESSO"} passes, while
     * {"status":"falha"} and plain text fail.
     */
    public static boolean checkResult(String result) {

        if (result == null) {
            return false;
        }

        if (result.startsWith("ERRO:")) {
            return false;
        }

        // Any array that parses counts as success, including an empty one.
        if (result.startsWith("[")) {
            try {
                JSONArray json = new JSONArray(result);
                return json.length() >= 0;
            } catch (Exception e) {
                return false;
            }
        }

        // A missing "status" key makes getString throw JSONException, which is caught and falls
        // through to false, as does a reply that is not JSON.
        try {
            JSONObject json = new JSONObject(result);
            String status = json.getString("status");
            if (status == null) {
                return false;
            }
            return status.equalsIgnoreCase("sucesso");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Like showAlert, but pressing OK calls the page function callback with no arguments. Closing
     * the dialog with back dismisses it without calling callback.
     */
    @JavascriptInterface
    public void showAlert(String message, final String callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.app_name);
                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        // The post defers the callback until the click handler has returned;
                        // callJavaScript itself also switches to the UI thread for the load.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callJavaScript(callback);
                            }
                        });
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Yes/no dialog in which only SIM calls callback. CANCELAR or back just closes it, so the page
     * is not told about a refusal.
     */
    @JavascriptInterface
    public void dialogConfirm(String message, final String callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.app_name);
                builder.setMessage(message);
                builder.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callJavaScript(callback);
                            }
                        });
                    }
                });
                builder.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Saves only the server URL and returns "OK".
     */
    @JavascriptInterface
    public String setURLServer(String host) {
        Preferences pr = Preferences.getInstance(activity);

        pr.setServerUrl(host);
        pr.save();

        return "OK";
    }

    /**
     * Normalises the stored server URL so it ends in "/mk/". A trailing slash is added if missing,
     * then "mk/" is appended unless already there: "srv" gives "srv/mk/", "srv/mk" gives
     * "srv/mk/", and "srv/app/" gives "srv/app/mk/".
     */
    @JavascriptInterface
    public String getURLServer() {
        Preferences pr = Preferences.getInstance(activity);

        String v = pr.getServerUrl();

        if (!v.endsWith("/")) {
            v += "/";
        }
        if (!v.endsWith("/mk/")) {
            v += "mk/";
        }

        return v;
    }

    /**
     * Método usado para enviar informações para javascript.
     *
     * @param function Método a ser chamado no front.
     * @param params Parâmetros que serão usados como parâmetros do método.
     */
    public void callJavaScript(String function, Object... params) {

        // Builds javascript:try{f(args)}catch(error){console.error(error.message);}, so a missing
        // or failing page function is logged to the console instead of breaking the page. For
        // example, callJavaScript("cb", "it's", 3) yields
        // javascript:try{cb('it\'s',3)}catch(error){console.error(error.message);}. The function
        // name is inserted as is.
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:try{");
        sb.append(function);
        sb.append("(");
        String concat = "";
        for (Object o : params) {
            sb.append(concat);
            // Strings become single-quoted literals. Backslashes are doubled before quotes and
            // line breaks are escaped, so the backslashes those escapes add are not doubled again.
            if (o instanceof String) {
                sb.append("'");
                // escape the value so it stays inside the JS string literal
                sb.append(((String) o).replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r"));
                sb.append("'");
            } else {
                // Other values are appended through their toString, so numbers and booleans stay
                // literal and a null argument becomes JavaScript null.
                sb.append(o);
            }
            // concat turns into a comma after the first argument, so there is no leading or
            // trailing comma; with no params the result is f().
            concat = ",";
        }
        sb.append(")}catch(error){console.error(error.message);}");

        String call = sb.toString();
        Log.i(TAG, "callJavaScript: call=" + call);

        // loadUrl must run on the WebView's thread, so the load is posted, and the WebView is
        // looked up only when the runnable runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView().loadUrl(call);
            }
        });

    }

    /**
     * Returns the geofence list, loading the WIFI zones from the server when it is empty.
     */
    public List<Geofence> getGeofenceList() {

        // Reloads whenever the list is empty, so if no zones come back, every later call tries
        // again.
        if (mGeofenceList == null || mGeofenceList.isEmpty()) {
            mGeofenceList = new ArrayList<Geofence>();

            populateGeofenceList(mGeofenceList);
        }

        return mGeofenceList;
    }

    private void populateGeofenceList(List<Geofence> mGeofenceList) {
        WebrunConnector wc = new WebrunConnector(activity);

        // obterZonaWIFI fills the given list in place. That list is already stored in
        // mGeofenceList, so whatever it adds is kept.
        wc.obterZonaWIFI(mGeofenceList);

    }

    /**
     * Removes geofences, which stops further notifications when the device enters or exits
     * previously registered geofences.
     */
    private void removeGeofencesButtonHandler(View view) {
        // Without a connected client nothing is removed and a toast says so. removeGeofences still
        // clears the flag.
        if (!mGoogleApiClient.isConnected()) {
            Toast.makeText(activity, activity.getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Remove geofences.
            LocationServices.GeofencingApi.removeGeofences(
                    mGoogleApiClient,
                    // This is the same pending intent that was used in addGeofences().
                    getGeofencePendingIntent()
            ).setResultCallback(this); // Result processed in onResult().
        } catch (SecurityException securityException) {
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            logSecurityException(securityException);
        }
    }

    /**
     * Builds the GoogleApiClient.
     */
    protected synchronized void buildGoogleApiClient() {
        // Registers this object for connection callbacks and failures and adds only the
        // LocationServices API. It must run before start.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * connect and disconnect are asynchronous; onConnected or onConnectionFailed report the
     * outcome. Adding and removing geofences refuse to work until the client is connected.
     */
    public void start() {
        mGoogleApiClient.connect();
    }

    public void stop() {
        mGoogleApiClient.disconnect();
    }

    /**
     * Shows a toast with the given text.
     */
    private void mensagem(String text) {
        // Posts to the UI thread so it can be called from the bridge thread and from background
        // tasks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Nothing happens on suspension. Adding and removing check isConnected and show the
     * not-connected toast in the meantime.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the reference doc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        Log.i("JavascriptBridge", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onConnected(Bundle arg0) {
        Log.i("JavascriptBridge", "Connected to GoogleApiClient");
    }

    /**
     * Adds geofences, which sets alerts to be notified when the device enters or exits one of the
     * specified geofences. Handles the success or failure results returned by addGeofences().
     */
    public boolean addGeofencesButtonHandler(View view) {
        // Returns false without a connected client, when the geofence list is empty, or when a
        // SecurityException is thrown. A true result means the request was sent, not that it
        // succeeded; the outcome arrives in onResult.
        if (!mGoogleApiClient.isConnected()) {
            Toast.makeText(activity, activity.getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            // getGeofencingRequest may load the zone list through getGeofenceList, so the first
            // call after an empty list can fetch data.
            GeofencingRequest geofencingRequest = getGeofencingRequest();

            if (geofencingRequest != null) {
                // Create the geofences.
                LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        geofencingRequest,
                        getGeofencePendingIntent()
                ).setResultCallback(this); // Result processed in onResult().

                return true;
            }

        } catch (SecurityException securityException) {
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            logSecurityException(securityException);
        }

        return false;
    }

    /**
     * Same hotspot login as the three-argument overload, but the credentials come from the stored
     * user's login_usuario and senha_usuario. The zone code comes from cod, which stays null
     * unless the three-argument version ran earlier on this bridge.
     */
    public void autoLogin(String gid) {
        DatabaseHelper db = new DatabaseHelper(activity.getApplicationContext());
        try {
            JSONObject dadosZona = db.dadosAutoLoginZone(gid);
            String host = dadosZona.getString("dns_hotspot");
            String ssid = dadosZona.getString("ssid");
            String token = dadosZona.getString("token_hotspot");

            JSONObject dadosUser = db.getUsuario();
            String login = dadosUser.get("login_usuario").toString();
            String senha = dadosUser.get("senha_usuario").toString();

            HotSpotHelper hp = new HotSpotHelper(activity.getApplicationContext(), token, login, senha);
            hp.autoLogin(ssid, host, this.cod);

        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(activity, GeofenceTransitionsIntentService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
        // addGeofences() and removeGeofences().
        mGeofencePendingIntent = PendingIntent.getService(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return mGeofencePendingIntent;
    }

    @Override
    public void onResult(com.google.android.gms.common.api.Status status) {
        if (status.isSuccess()) {
            // initGeofences and removeGeofences write the flag just after sending their request.
            // By the time this result arrives, the flag normally says which request was sent last,
            // and that picks the added or removed message.
            Log.i("GEOFENCES", activity.getString(getGeofenceActive() ? R.string.geofences_added :
                    R.string.geofences_removed));
        } else {
            // Get the status code for the error and log it using a user-friendly message.
            String errorMessage = GeofenceErrorMessages.getErrorString(activity, status.getStatusCode());
            Log.e(TAG, errorMessage);
        }
    }

    /**
     * Returns null for an empty list, which addGeofencesButtonHandler treats as nothing to add.
     */
    private GeofencingRequest getGeofencingRequest() {
        if (getGeofenceList().isEmpty()) {
            Log.d(TAG, "Geofence list VAZIA");
            return null;
        }

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(getGeofenceList());

        // Return a GeofencingRequest.
        return builder.build();
    }

    private void logSecurityException(SecurityException securityException) {
        Log.e(TAG, "Invalid location permission. " +
                "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    }

    /**
     * Starts Facebook login with the public_profile and email permissions. fbGetCallBack runs
     * first so the login result has a registered receiver. fbCallbackObj names the page function
     * that gets the outcome, and the value "facebookLinkSuccess" switches to account linking in
     * requestUserProfile.
     */
    @JavascriptInterface
    public void fbStartLogin(final String fbCallbackObj) {
        fbGetCallBack();
        fbCallbackFunction = fbCallbackObj;
        LoginManager.getInstance().logInWithReadPermissions (activity, Arrays.asList("public_profile", "email"));
    }

    /**
     * Returns the Facebook login callback manager, creating and registering it on first use.
     * @return the callback manager
     */
    public CallbackManager fbGetCallBack() {
        // Created and registered once; later calls return the same manager, so this bridge does
        // not register the LoginManager callback twice.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Log.i(TAG, loginResult.getAccessToken().getUserId() + " => " + loginResult.getAccessToken().getToken());

                            if (Profile.getCurrentProfile() != null) {
                                Uri foto = Profile.getCurrentProfile().getProfilePictureUri(60, 80);
                                Log.i(TAG, "FOTO: " + foto);
                                String nome = Profile.getCurrentProfile().getName();
                                Log.i(TAG, "NAME: " + nome);

                            }else {
                                Log.i(TAG, "PROFILE: **NULL**");
                            }

                            // The profile values logged above are not passed on;
                            // requestUserProfile fetches them again through the Graph API.
                            requestUserProfile(loginResult);

                        }

                        @Override
                        public void onCancel() {
                            Log.w(TAG, "login cancel");
                            // Cancel and error both call the page function with an empty string,
                            // so the page cannot tell them apart.
                            callJavaScript(fbCallbackFunction, "");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.w(TAG, "login erro");
                            callJavaScript(fbCallbackFunction, "");
                        }
                    });
        }
        return callbackManager;
    }

    /**
     * Fetches the user's Graph "me" record and, on success, restarts the app. For
     * "facebookLinkSuccess" it first links the account through WebrunConnector and restarts
     * without extras. Otherwise it restarts with the callback name, id, email, token, name and
     * image URL as launch-intent extras. A Graph error calls the page function with an empty
     * string.
     */
    protected void requestUserProfile(final LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(final JSONObject me, GraphResponse response) {
                        if (response.getError() != null) {
                            callJavaScript(fbCallbackFunction, "");

                        } else {
                            final String id = me.optString("id");

                            try {
                                final JSONObject json = response.getJSONObject();
                                Profile pf = Profile.getCurrentProfile();
                                String fbName;
                                String fbImgUrl;

                                // A record without "email" makes get throw JSONException, which
                                // sends an empty string to the page and skips the restart.
                                final String email = json.get("email").toString();
                                final String fbToken = loginResult.getAccessToken().getToken();
                                // Without a cached Profile, the name is built from first_name and
                                // last_name and no image URL is sent. With one, the profile name
                                // and a 60x80 picture URI are used.
                                if (pf == null) {
                                    fbName = json.get("first_name") + " " + json.get("last_name");
                                    fbImgUrl = null;
                                } else {
                                    fbName = pf.getName();
                                    Uri uri = pf.getProfilePictureUri(60, 80);
                                    fbImgUrl = uri == null ? null : uri.toString();
                                }

                                // associaFace runs in the Graph callback, before the restart is
                                // posted.
                                if ("facebookLinkSuccess".equals(fbCallbackFunction)) {
                                    new WebrunConnector(activity).associaFace(fbName, fbToken, fbImgUrl, id, email);
                                }


                                // The restart is posted to the UI thread. restart ends the process
                                // with System.exit, so nothing queued after it runs.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if ("facebookLinkSuccess".equals(fbCallbackFunction)) {
                                            JavascriptBridge.restart(activity, 1, null);
                                        } else {
                                            Map<String, String> map = new TreeMap<String, String>();
                                            map.put("fbCallbackFunction", fbCallbackFunction);
                                            map.put("id", id);
                                            map.put("email", email);
                                            map.put("fbToken", fbToken);
                                            map.put("fbName", fbName);
                                            map.put("fbImgUrl", fbImgUrl);
                                            JavascriptBridge.restart(activity, 1, map);
                                        }
                                        Log.i(TAG, "RE-start: " + email);

                                    }
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                                callJavaScript(fbCallbackFunction, "");
                            }

                            // Runs after the try block even when reading the JSON failed.
                            Log.e("Result: ", response.getRawResponse() + ", ME: " + me.toString());

                        }
                    }
                }
        );
        Bundle parameters = new Bundle();
        // The email and name fields read in the callback must be among the requested fields.
        parameters.putString("fields", "id, first_name, last_name, email,gender, birthday, location");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Restarts the app, passing the map values as extras to the launch intent.
     * @param context context used to schedule the restart
     * @param delay delay in milliseconds before the app is launched again
     * @param map extras for the launch intent, or null
     */
    public static void restart(Context context, int delay, Map<String, String> map) {
        // Relaunches the app by scheduling its launch intent with AlarmManager delay milliseconds
        // from now, then ending the process with System.exit(2); a delay of 0 is raised to 1. Map
        // entries become String extras on the launch intent, and a null map gives a plain launch.
        if (delay == 0) {
            delay = 1;
        }
        Log.e("", "restarting app");
        // getLaunchIntentForPackage returns the intent for this package's launcher activity.
        Intent restartIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName() );

        if (map != null) {
            for (Map.Entry<String , String > e : map.entrySet()) {
                restartIntent.putExtra(e.getKey(),e.getValue());
            }
        }

        PendingIntent intent = PendingIntent.getActivity(
                context, 0,
                restartIntent,
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device. The alarm is held by the system,
        // so it fires after this process is gone.
        manager.set(AlarmManager.RTC, System.currentTimeMillis()+delay, intent);
        System.exit(2);
    }

    /**
     * Forwards activity results to the Facebook callback manager. callbackManager is null until
     * fbGetCallBack has run, so calling this earlier throws NullPointerException.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Mantem no WebView, com o jbA, apenas as paginas do app; as demais abrem no navegador
     */
    private final WebViewClient clienteWeb = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Pages under the app's assets load inside the WebView. Any other URL goes to showUrl
            // and opens outside it, and returning true cancels the WebView's own load.
            if (url.startsWith("file:///android_asset/")) {
                return false;
            }
            showUrl(url);
            return true;
        }
    };

    /**
     * Configuracoes do WebView
     */

    public void configWeb() {
        // setWebContentsDebuggingEnabled exists from KitKat on, which marks the split between the
        // two setups. Both register this bridge as jbA and install clienteWeb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            configWebNew();
        } else {
            configWebOld();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configWebNew() {
        WebView webView = getWebView();

        WebSettings webSettings = webView.getSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // desativa o debug do webview pelo chrome
            WebView.setWebContentsDebuggingEnabled(false);
        }

        // getDir returns the private app_web-databases directory and creates it if needed; the
        // exists and mkdirs check is a second guard.
        File dir = activity.getDir("web-databases", Context.MODE_PRIVATE);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        webSettings.setDatabasePath(dir.getAbsolutePath());

        CookieManager.getInstance().setAcceptCookie(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Multiple windows together with automatic window opening let page scripts call
        // window.open. Closing such a window reaches onCloseWindow.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        CookieManager.getInstance().setAcceptCookie(true);

        // From here the page can call this object's @JavascriptInterface methods through
        // window.jbA.
        webView.addJavascriptInterface(this, "jbA");

        webView.setWebViewClient(clienteWeb);

        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants the larger of the used and estimated sizes plus 512 KiB (1024 * 512 =
                // 524288 bytes). With 1,000,000 bytes used and 2,000,000 estimated, the new quota
                // is 2,524,288 bytes.
                quotaUpdater.updateQuota(Math.max(totalUsedQuota, estimatedSize) + 1024 * 512);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.d(TAG, "setTitle: " + title);
                // The page title is copied to the activity title.
                activity.setTitle(title);
            }

            @Override
            public void onCloseWindow(WebView window) {
                Log.d(TAG, "onCloseWindow");
                // A window.close from the page finishes the whole activity.
                activity.finish();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Grants geolocation to the requesting origin. The false third argument means the
                // grant is not retained, so the next request calls this method again.
                callback.invoke(origin, true, false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Log.i("WEBVIEW: PERMISSION - ", request.toString());
                // Every other permission request from the page, such as camera or microphone
                // access, is denied.
                request.deny();
            }
        };

        webView.setWebChromeClient(webChromeClient);

    }

    /**
     * Pre-KitKat setup: no debugging switch, no multiple windows, the application cache enabled,
     * and a different quota rule.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configWebOld() {
        WebView webView = getWebView();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        File dir = activity.getDir("web-databases", Context.MODE_PRIVATE);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        webSettings.setDatabasePath(dir.getAbsolutePath());

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webSettings.setAppCacheEnabled(true);

        webView.addJavascriptInterface(this, "jbA");

        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Doubles the estimate whatever the current usage: 1,000,000 bytes estimated gives
                // a 2,000,000-byte quota.
                long newQuota = estimatedSize * 2;
                quotaUpdater.updateQuota(newQuota);
            }
        };

        webView.setWebChromeClient(webChromeClient);

        webView.setWebViewClient(clienteWeb);
    }

    static final class Downloader {
        /**
         * Streams fileURL into arquivo with a GET. Any failure is printed and leaves whatever was
         * already written, which may be an empty or partial file.
         */
        public static void DownloadFile(String fileURL, File arquivo) {
            // The output is opened first, so the file is truncated even if the connection then
            // fails.
            try (FileOutputStream f = new FileOutputStream(arquivo)) {
                URL u = new URL(fileURL);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setDoInput(true);
                c.connect();

                try (InputStream in = c.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    // Copies in chunks of up to 1024 bytes; read returns -1 at the end of the
                    // stream, which ends the loop.
                    while ((len1 = in.read(buffer)) > 0) {
                        f.write(buffer, 0, len1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
