package by.mitavel.exmo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import by.mitavel.exmo.storage.PreferencesStore;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry of the API key and secret, typed or scanned from a QR code. It stays on top of the screen
 * that opened it, so finishing returns there.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Request code of the scanner started from the scan button.
     */
    static final int SCAN_REQUEST = 1;

    private EditText apiKeyEdit;
    private EditText apiSecretEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        apiKeyEdit = findViewById(R.id.apiKeyEdit);
        apiSecretEdit = findViewById(R.id.apiSecretEdit);
        Button saveButton = findViewById(R.id.loginSaveButton);
        Button scanButton = findViewById(R.id.loginScanButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String key = apiKeyEdit.getText().toString().trim();
                String secret = apiSecretEdit.getText().toString().trim();
                // Nothing is stored unless both values are given.
                if (key.isEmpty() || secret.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Введите API ключ и секретный ключ", Toast.LENGTH_SHORT).show();
                    return;
                }
                PreferencesStore.getInstance(LoginActivity.this).saveCredentials(key, secret);
                finish();
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(LoginActivity.this, ZxingScannerActivity.class), SCAN_REQUEST);
            }
        });
    }

    /**
     * The scanner answers RESULT_FIRST_USER with the extra "key": a JSON object with one member,
     * the API key as its name and the secret as its value.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_REQUEST && resultCode == RESULT_FIRST_USER && data != null) {
            String value = data.getStringExtra("key");
            if (value == null)
                return;
            try {
                JSONObject json = new JSONObject(value);
                Iterator<String> keys = json.keys();
                if (keys.hasNext()) {
                    String key = keys.next();
                    apiKeyEdit.setText(key);
                    apiSecretEdit.setText(json.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "Не удалось прочитать QR-код", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
