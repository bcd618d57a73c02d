package by.mitavel.exmo.service;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.codec.binary.Hex;

public class ExmoClient {
    /**
     * Shared by all clients and raised to the wall clock in milliseconds whenever one is built,
     * never lowered, so it keeps rising across restarts; every call uses the next value.
     */
    private static long nonce;
    private OkHttpClient httpClient;
    private String apiKey;
    private String apiSecret;
    private boolean mirror;

    public ExmoClient(String apiKey, String apiSecret, boolean mirror) {
        nonce = Math.max(nonce, System.currentTimeMillis());
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.mirror = mirror;
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // request headers carry the API key, so only the request line and status are logged
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();
    }

    private String baseUrl() {
        if (mirror) {
            return "https://api.exmo.me/";
        }
        return "https://api.exmo.com/";
    }

    /**
     * Returns the response body, or null on any failure. The calls of all clients run one at a
     * time, so each nonce reaches the exchange before the next one is taken.
     */
    public String call(String method, Map<String, String> params) { synchronized (ExmoClient.class) {
        if (params == null) {
            params = new HashMap<>();
        }
        // The caller's map is changed, since nonce is added to it.
        params.put("nonce", "" + (++nonce));
        String postData = "";
        // Pairs are joined as key=value with & in the map's iteration order, without URL encoding.
        // This exact string is both signed and sent, for example "limit=10&nonce=42".
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (postData.length() > 0) {
                postData += "&";
            }
            postData += (param.getKey() + "=" + param.getValue());
        }
        byte[] hmacData;
        SecretKeySpec secret;
        try {
            secret = new SecretKeySpec(apiSecret.getBytes("UTF-8"), "HmacSHA512");
        } catch (UnsupportedEncodingException e) {
            System.err.println("Unsupported encoding exception: " + e.toString());
            return null;
        }
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA512");
        } catch (NoSuchAlgorithmException e) {
            System.err.println("No such algorithm exception: " + e.toString());
            return null;
        }
        try {
            mac.init(secret);
        } catch (InvalidKeyException e) {
            System.err.println("Invalid key exception: " + e.toString());
            return null;
        }
        try {
            // Sign is an HMAC-SHA512 of the body, keyed with the API secret.
            hmacData = mac.doFinal(postData.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            System.err.println("Unsupported encoding exception: " + e.toString());
            return null;
        }
        String sign = Hex.encodeHexString(hmacData);
        final MediaType JSON= MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
        RequestBody body = null;
        try {
            body = RequestBody.create(JSON, postData);
            Request request = new Request.Builder().url(baseUrl() + "v1/" + method).addHeader("Key", apiKey)
                    .addHeader("Sign", sign)
                    .post(body)
                    .build();
            return httpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            System.err.println("Request fail: " + e.toString());
            return null;
        }
    }}
}
