package by.mitavel.exmo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ZxingScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scanner;
    /**
     * The request code of the camera permission request.
     */
    static final Integer cameraRequestCode = 1;  // プーミッション付与結果の受け取り時に使う

    /**
     * Asks for the permission unless it is held. The camera starts in onResume, which follows
     * onCreate and the permission dialog, once the permission is held.
     */
    private void checkCameraPermission(String permission, Integer requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

            if (shouldProvideRationale) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
    }

    @Override
    public void handleResult(Result zxingResult) {
        // Only a value exactly 91 characters long is returned, under extra "key" with
        // RESULT_FIRST_USER. Any other length sets RESULT_CANCELED but keeps the activity open.
        if (zxingResult.getText().length() == 91){
            Intent intent = new Intent();
            intent.putExtra("key", zxingResult.getText());
            setResult(RESULT_FIRST_USER, intent);
            finish();
        }else {
            setResult(RESULT_CANCELED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zxing_scanner);
        ViewGroup contentFrame = findViewById(R.id.content_frame);
        scanner = new ZXingScannerView(this);
        contentFrame.addView(scanner);
        checkCameraPermission(Manifest.permission.CAMERA, cameraRequestCode);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Started here only, so the camera runs again after onPause stopped it, and never twice.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scanner.setResultHandler(this);
            scanner.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        scanner.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        String message = "";

        // Only the first permission is checked, since this activity requests one at a time. An
        // interrupted request delivers empty arrays. onResume, which follows, starts the camera.
        if (permissions.length > 0 && ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            message ="Permission granted";
        } else {
            message = "Permission denied";
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
