// Stand-in for ZXingScannerView of the barcodescanner library (me.dm7.barcodescanner:zxing), which
// no package registry reachable here serves; its camera is a device that does not exist here.
// Written only from this app's calls: a plain view that keeps its result handler.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.view.View;

import com.google.zxing.Result;

/** The camera preview that decodes barcodes. Here it shows nothing and decodes nothing. */
public class ZXingScannerView extends View {

    /** Hears each decoded barcode. */
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean cameraStarted;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    /** Test hook: the handler set last, to which a test hands a scanned Result; null if none. */
    public ResultHandler getResultHandler() {
        return resultHandler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /** Test hook: true between startCamera() and stopCamera(). */
    public boolean isCameraStarted() {
        return cameraStarted;
    }
}
