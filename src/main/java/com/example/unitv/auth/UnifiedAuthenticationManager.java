package com.example.unitv.auth;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.example.unitv.model.AuthenticationMiddleware;
import com.example.unitv.model.UserInfo;
import com.example.unitv.util.HttpHelper;
import com.example.unitv.util.IptvSettings;

import org.json.JSONObject;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Signs the device in, either at the middleware behind the API URL (MAC, custom MAC, mobile,
 * code and user/pass routes) or at the Xtream panel. Each request runs on a background thread and
 * its outcome goes to the AuthenticationCallback there. A login counts as present once
 * IptvSettings holds a username and a password.
 */
public class UnifiedAuthenticationManager {
    private static final String TAG = "UnifiedAuthManager";

    private final IptvSettings settings;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public UnifiedAuthenticationManager(Context context) {
        this.settings = new IptvSettings(context);
    }

    public boolean isAuthenticated() {
        String username = settings.getUsername();
        String password = settings.getPassword();
        return username != null && !username.isEmpty() && password != null && !password.isEmpty();
    }

    /** Logs in with this device's own MAC address; without one the callback gets an error. */
    public void authenticateMacAddress(String apiUrl, AuthenticationCallback callback) {
        String macAddress = getDeviceMacAddress();
        if (macAddress == null) {
            callback.onError("Endereço MAC não encontrado");
            return;
        }
        authenticateCustomMac(apiUrl, macAddress, callback);
    }

    public void authenticateCustomMac(String apiUrl, String macAddress, AuthenticationCallback callback) {
        requestMiddleware(apiUrl + "auth/mac?mac=" + Uri.encode(macAddress), callback);
    }

    public void authenticateMobile(String apiUrl, String activationCode, AuthenticationCallback callback) {
        requestMiddleware(apiUrl + "auth/mobile?code=" + Uri.encode(activationCode), callback);
    }

    public void authenticateCode(String apiUrl, String activationCode, AuthenticationCallback callback) {
        requestMiddleware(apiUrl + "auth/code?code=" + Uri.encode(activationCode), callback);
    }

    public void authenticateUserPassMiddleware(String apiUrl, String username, String password,
                                               AuthenticationCallback callback) {
        requestMiddleware(apiUrl + "auth/userpass" + credentials(username, password), callback);
    }

    public void authenticateUserPassXtream(String apiUrl, String username, String password,
                                           AuthenticationCallback callback) {
        request(apiUrl + "player_api.php" + credentials(username, password), callback,
                json -> callback.onXtreamSuccess(UserInfo.fromJson(json)));
    }

    /**
     * The MAC of eth0, else of the first non-loopback interface that has a hardware address, as
     * colon-separated upper-case pairs; null when there is none.
     */
    public static String getDeviceMacAddress() {
        try {
            List<NetworkInterface> interfaces = new ArrayList<>();
            NetworkInterface eth0 = NetworkInterface.getByName("eth0");
            if (eth0 != null) {
                interfaces.add(eth0);
            }
            interfaces.addAll(Collections.list(NetworkInterface.getNetworkInterfaces()));
            for (NetworkInterface networkInterface : interfaces) {
                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                if (networkInterface.isLoopback() || hardwareAddress == null || hardwareAddress.length == 0) {
                    continue;
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : hardwareAddress) {
                    if (mac.length() > 0) {
                        mac.append(':');
                    }
                    mac.append(String.format("%02X", b));
                }
                return mac.toString();
            }
        } catch (SocketException e) {
            Log.w(TAG, "Não foi possível ler o endereço MAC", e);
        }
        return null;
    }

    private static String credentials(String username, String password) {
        return "?username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
    }

    private void requestMiddleware(String url, AuthenticationCallback callback) {
        request(url, callback, json -> callback.onMiddlewareSuccess(AuthenticationMiddleware.fromJson(json)));
    }

    private interface ResponseHandler {
        void handle(JSONObject json);
    }

    /** The one request helper of all routes: GET on the background thread, failures to onError. */
    private void request(String url, AuthenticationCallback callback, ResponseHandler handler) {
        executor.execute(() -> {
            JSONObject json;
            try {
                json = new JSONObject(HttpHelper.get(url));
            } catch (Exception e) {
                Log.w(TAG, "Falha na requisição de autenticação", e);
                callback.onError(e);
                return;
            }
            handler.handle(json);
        });
    }
}
