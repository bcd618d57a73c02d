package by.mitavel.exmo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.b.n;

public class ZxingScannerActivity extends androidx.appcompat.app.e implements a.a.a.b.a_2.a_3 {

    private a.a.a.b.a_2 scanner;
    /**
     * Must match the literal case 1 in onRequestPermissionsResult.
     */
    static final Integer cameraRequestCode = 1;  // プーミッション付与結果の受け取り時に使う

    /**
     * If the permission is already held, the two scanner calls run at once. Otherwise they run in
     * onRequestPermissionsResult after a grant.
     */
    private void checkCameraPermission(String permission, Integer requestCode) {
        if (androidx.core.a.a_2.a(this, permission) != PackageManager.PERMISSION_GRANTED) {

            boolean shouldProvideRationale = androidx.core.app.a_2.a(this, permission);

            if (shouldProvideRationale) {
                androidx.core.app.a_2.a(this, new String[]{permission}, requestCode);
            } else {
                androidx.core.app.a_2.a(this, new String[]{permission}, requestCode);
            }
        } else {
            scanner.setResultHandler(this);
            scanner.a();
        }
    }

    @Override
    public void a(n zxingResult) {
        // Only a value exactly 91 characters long is returned, under extra "key" with
        // RESULT_FIRST_USER. Any other length sets RESULT_CANCELED but keeps the activity open.
        if (zxingResult.a().length() == 91){
            Intent intent = new Intent();
            intent.putExtra("key", zxingResult.a());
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
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        scanner = new a.a.a.b.a_2(this);
        contentFrame.addView(scanner);
        checkCameraPermission("android.permission.CAMERA", cameraRequestCode);

    }

    @Override
    public void onPause() {
        super.onPause();
        scanner.b();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        String message = "";

        // Only the first permission is checked, since this activity requests one at a time.
        if (androidx.core.app.a_2.a((Context) this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            message ="Permission granted";
            switch (requestCode) {
                // Other request codes get only the toast.
                case 1:
                    scanner.setResultHandler(this);
                    scanner.a();
                    break;
            }
        } else {
            message = "Permission denied";
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
