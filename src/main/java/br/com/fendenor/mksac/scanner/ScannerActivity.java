/*
 * Shows the camera preview on a bare SurfaceView and tries to decode a QR code from every preview
 * frame with ZXing. At the first success it finishes with RESULT_OK and the text in the
 * scan_result extra. The camera is opened in onResume and released in onPause, while the surface
 * arrives through the SurfaceHolder callbacks. The preview starts in whichever of onResume or
 * surfaceCreated runs second, because it needs both the camera and the holder. An options menu
 * item opens HelpActivity.
 */
package br.com.fendenor.mksac.scanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Leitor de QR code: decodifica os quadros da camera e devolve o texto em "scan_result"
 */
public final class ScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "ScannerActivity";
    private static final int MENU_AJUDA = 1;

    /**
     * One reader serves every frame, so it is reset after each attempt.
     */
    private final QRCodeReader leitor = new QRCodeReader();
    private Camera camera;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open takes the first back-facing camera. onPause releases it again.
        camera = Camera.open();
        camera.setPreviewCallback(this);
        // holder is set only between surfaceCreated and surfaceDestroyed. If the surface is not
        // ready yet, surfaceCreated starts the preview later.
        if (holder != null) {
            iniciarPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The frame callback is removed before stopPreview and release, so no more frames
            // reach this activity once the camera is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void iniciarPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Falha ao iniciar a camera", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera != null) {
            iniciarPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The buffer is read as a planar YUV frame whose first width*height bytes are luminance.
        // The crop covers the whole frame (left 0, top 0, full width and height, e.g. 640x480),
        // and the image is not mirrored.
        Camera.Size tamanho = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource fonte = new PlanarYUVLuminanceSource(data, tamanho.width, tamanho.height,
                0, 0, tamanho.width, tamanho.height, false);
        try {
            Result resultado = leitor.decode(new BinaryBitmap(new HybridBinarizer(fonte)));
            // The decoded text goes back to the caller of startActivityForResult under the key
            // scan_result.
            setResult(RESULT_OK, new Intent().putExtra("scan_result", resultado.getText()));
            finish();
        } catch (ReaderException e) {
            // nenhum codigo neste quadro: continua lendo
        } finally {
            // Runs whether or not this frame held a code, so no state from this decode carries
            // into the next frame.
            leitor.reset();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // MENU_AJUDA is the item id that onOptionsItemSelected checks.
        menu.add(Menu.NONE, MENU_AJUDA, Menu.NONE, "Ajuda");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_AJUDA) {
            startActivity(new Intent(this, HelpActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
