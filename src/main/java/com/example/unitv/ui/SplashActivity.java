/*
 * Runs the launch screen: it checks whether a login is already stored, otherwise tries a MAC-based
 * login, and then opens MainActivity either at once or after queuing background sync jobs with
 * WorkManager. It also drives an on-screen keyboard made of buttons, which types into whichever
 * input field was last chosen (held in currentFocusedEditText); MAC input is reformatted into
 * colon-separated pairs on every key. Login results are written to IptvSettings, and the sync jobs
 * read the server URL, username and password back from there as their input data. The
 * "unitv_prefs" timestamp and the 24-hour interval decide between three outcomes: open
 * MainActivity directly, wait for the streams sync, or sync in the background while opening
 * MainActivity. Every path that opens MainActivity first checks and then sets
 * hasStartedMainActivity, and all of those paths run on the main thread.
 */
package com.example.unitv.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.example.unitv.R;
import com.example.unitv.auth.AuthenticationCallback;
import com.example.unitv.auth.UnifiedAuthenticationManager;
import com.example.unitv.db.DatabaseManager;
import com.example.unitv.model.AuthenticationMiddleware;
import com.example.unitv.model.UserInfo;
import com.example.unitv.util.IptvSettings;
import com.example.unitv.worker.PreloadChannelIconsWorker;
import com.example.unitv.worker.PreloadFragmentImagesWorker;
import com.example.unitv.worker.SyncEpgWorker;
import com.example.unitv.worker.SyncFootballWorker;
import com.example.unitv.worker.SyncScheduler;
import com.example.unitv.worker.SyncStreamsWorker;

import java.util.concurrent.Executors;

/**
 * Launch screen that performs authentication and the first data sync before handing over to
 * MainActivity, then finishes itself so Back does not return here.
 */
public class SplashActivity extends BaseActivity {

    /**
     * Key in the "unitv_prefs" file holding the wall-clock time in ms of the last sync; needsSync
     * reads it, and both sync starters write it.
     */
    private static final String PREF_LAST_SYNC_TIME = "last_sync_time";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which is below the int maximum of about 2.147e9, so the
     * int product does not overflow before it is widened to long.
     */
    private static final long SYNC_INTERVAL_MS = 24 * 60 * 60 * 1000; // 24 horas em milissegundos

    /**
     * Wraps every input row; configureAuthenticationUI and proceedWithSync set it to GONE.
     */
    private LinearLayout authenticationPanel;
    /**
     * The visibility of these rows, not of the EditTexts inside them, decides which fields count
     * as visible in focusFirstVisibleEditText, hasMultipleVisibleEditTexts and
     * isLastVisibleEditText.
     */
    private LinearLayout linearLayoutMacAddress;
    private LinearLayout linearLayoutActivationCode;
    private LinearLayout linearLayoutUsername;
    private LinearLayout linearLayoutPassword;

    private EditText etMacAddress;
    private EditText etActivationCode;
    private EditText etUsername;
    private EditText etPassword;
    private View btnAuthenticate;
    private TextView btnAuthenticateText;
    private View btnCancel;
    /**
     * Target of the on-screen keyboard. It keeps pointing at the chosen field after focus has
     * moved to a key button, which is what lets key presses land in that field. The focus
     * listener, focusFirstVisibleEditText and focusNextField set it.
     */
    private EditText currentFocusedEditText;

    private UnifiedAuthenticationManager authManager;
    /**
     * Set to true just before each startActivity call for MainActivity, so that a second path
     * reaching navigation later does nothing.
     */
    private boolean hasStartedMainActivity = false;
    /** Set while the sync that startSyncWorkers queued is running, so a second stream check queues none. */
    private boolean hasStartedSyncWorkers = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Must run first, because every later step reads the fields that this call binds.
        initializeViews();
        authManager = new UnifiedAuthenticationManager(this);

        // Save API URL from native library to settings
        IptvSettings settings = new IptvSettings(this);
        // On every launch a non-empty URL from the native library overwrites the stored server
        // URL, before any login response can set a different one.
        String apiUrlFromNative = settings.getApiUrlFromNative();
        if (apiUrlFromNative != null && !apiUrlFromNative.isEmpty()) {
            settings.setServerUrl(apiUrlFromNative);
        }

        // Configure authentication UI before checking authentication status
        configureAuthenticationUI();

        // Wires the focus listeners and key buttons; it relies on the EditTexts already bound by
        // initializeViews.
        initializeKeyboard();

        // Main flow: Check authentication first
        if (authManager.isAuthenticated()) {
            // Already authenticated, proceed directly with sync
            proceedWithSync();
        } else {
            // Not authenticated, try MAC authentication silently
            performMacAuthentication();
            // If the MAC callback has not yet arrived, isAuthenticated is still false here, so
            // proceedWithSync starts the stream check right away. A later successful MAC callback
            // calls proceedWithSync again, and that call only stops early if MainActivity has
            // already been started.
            showAuthenticationIfNeeded();
        }
    }

    /**
     * Binds every view, installs the editor and key listeners through setupFocusNavigation, wires
     * the buttons and fills in the version label. setupFocusNavigation is called after the
     * EditTexts are found because it attaches listeners to them.
     */
    private void initializeViews() {
        // Panel
        authenticationPanel = findViewById(R.id.authentication_panel);

        // Linear Layouts
        linearLayoutMacAddress = findViewById(R.id.linear_layout_mac_address);
        linearLayoutActivationCode = findViewById(R.id.linear_layout_activation_code);
        linearLayoutUsername = findViewById(R.id.linear_layout_username);
        linearLayoutPassword = findViewById(R.id.linear_layout_password);

        // EditTexts
        etMacAddress = findViewById(R.id.et_mac_address);
        etActivationCode = findViewById(R.id.et_activation_code);
        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);

        // Buttons
        btnAuthenticate = findViewById(R.id.btn_authenticate);
        // Label inside the authenticate button, looked up by its layout id as it stands.
        btnAuthenticateText = findViewById(R.id.textView26);
        btnCancel = findViewById(R.id.btn_cancel);

        // Setup focus navigation
        setupFocusNavigation();

        // Set click listeners
        btnAuthenticate.setOnClickListener(v -> handleAuthenticateButtonClick());
        // Cancel empties all four fields and sends focus back to the keyboard.
        btnCancel.setOnClickListener(v -> clearAllEditTexts());
        
        // Backspace button
        View backspaceBtn = findViewById(R.id.backspace_btn_splash);
        // The backspace key is optional in the layout; if it is absent, no handler is attached.
        if (backspaceBtn != null) {
            backspaceBtn.setOnClickListener(v -> handleBackspace());
        }
        
        // Update app version text
        TextView textViewVersion = findViewById(R.id.textView17);
        if (textViewVersion != null) {
            try {
                // Reads versionName of this package, so versionName "2.3" is shown as "v2.3".
                // getPackageInfo can throw NameNotFoundException, which the catch below handles.
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                String versionText = "v" + versionName;
                textViewVersion.setText(versionText);
                Log.d("SplashActivity", "App version set to: " + versionText);
            } catch (Exception e) {
                // Fallback label used when the package info cannot be read.
                textViewVersion.setText("v1.0");
                Log.w("SplashActivity", "Could not get app version", e);
            }
        } else {
            Log.w("SplashActivity", "textView17 not found in layout");
        }
    }
    
    /**
     * Focus tracking must be in place before the keys are used, because each key writes to the
     * field recorded by the focus listener.
     */
    private void initializeKeyboard() {
        // Track which EditText has focus
        setupEditTextFocusListeners();
        
        // Setup all keyboard buttons
        setupKeyboardButtons();
    }
    
    private void setupEditTextFocusListeners() {
        // When a field gains focus, it is recorded as the keyboard target and focus is then moved
        // off it onto the A key. From that point the D-pad moves over the keys while typed
        // characters still go to that field.
        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            if (hasFocus && v instanceof EditText) {
                currentFocusedEditText = (EditText) v;
                Log.d("SplashActivity", "Focus changed to: " + getEditTextName(currentFocusedEditText));
                
                // Redirect focus to first letter of keyboard
                redirectFocusToKeyboard();
            }
        };
        
        // Suppresses the system soft keyboard on focus, so text comes from the button keyboard, or
        // from key events the field handles itself.
        etMacAddress.setShowSoftInputOnFocus(false);
        etActivationCode.setShowSoftInputOnFocus(false);
        etUsername.setShowSoftInputOnFocus(false);
        etPassword.setShowSoftInputOnFocus(false);
        
        etMacAddress.setOnFocusChangeListener(focusListener);
        etActivationCode.setOnFocusChangeListener(focusListener);
        etUsername.setOnFocusChangeListener(focusListener);
        etPassword.setOnFocusChangeListener(focusListener);
    }
    
    /**
     * post queues the focus request on the view's message queue, so it runs after the focus change
     * in progress has finished being dispatched.
     */
    private void redirectFocusToKeyboard() {
        // Move focus to the first keyboard button on the next frame
        View firstKeyboardButton = findViewById(R.id.a_btn_splash);
        // If the layout has no a_btn_splash, focus stays where it is.
        if (firstKeyboardButton != null) {
            firstKeyboardButton.post(() -> {
                firstKeyboardButton.requestFocus();
                Log.d("SplashActivity", "Focus redirected to keyboard (A button)");
            });
        }
    }
    
    /**
     * Resolves button ids by name at run time. For example 'Q' becomes "Q_btn_splash", which is
     * lowercased to "q_btn_splash". getIdentifier returns 0 for an unknown name, findViewById(0)
     * gives null, and that key is skipped.
     */
    private void setupKeyboardButtons() {
        // Setup letter buttons A-Z
        char[] letters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
                          'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
        for (char letter : letters) {
            String buttonId = letter + "_btn_splash";
            int id = getResources().getIdentifier(buttonId.toLowerCase(), "id", getPackageName());
            View button = findViewById(id);
            if (button != null) {
                // The enhanced-for variable letter is effectively final for each iteration, so
                // each lambda captures its own character.
                button.setOnClickListener(v -> addCharacterToCurrentEditText(String.valueOf(letter)));
            }
        }
        
        // Setup number buttons 0-9
        String[] numbers = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"};
        // Digit ids use spelled-out names: i = 7 looks up "seven_btn_splash" and types "7". These
        // names are already lowercase, so no conversion is applied.
        for (int i = 0; i < numbers.length; i++) {
            String buttonId = numbers[i] + "_btn_splash";
            int id = getResources().getIdentifier(buttonId, "id", getPackageName());
            View button = findViewById(id);
            if (button != null) {
                // A copy is needed because the loop counter i changes and cannot be captured by
                // the lambda.
                final String num = String.valueOf(i);
                button.setOnClickListener(v -> addCharacterToCurrentEditText(num));
            }
        }
    }
    
    /**
     * Appends one character to the target field. If there is no target, the first visible row is
     * chosen; if no row is visible, the key press is dropped.
     */
    private void addCharacterToCurrentEditText(String character) {
        if (currentFocusedEditText == null) {
            // If no EditText has focus, focus the first visible one
            focusFirstVisibleEditText();
            if (currentFocusedEditText == null) {
                return; // No visible EditText found
            }
        }
        
        String currentText = currentFocusedEditText.getText().toString();
        String newText = currentText + character.toUpperCase();
        
        // The MAC field is reformatted after every key. Non-hex letters vanish, so typing 'G'
        // after "AB" still yields "AB", and digits past the twelfth are cut off.
        if (currentFocusedEditText == etMacAddress) {
            newText = formatMacAddress(newText);
        }
        
        // setText replaces the whole content, so the cursor is moved to the end afterwards to keep
        // appending there.
        currentFocusedEditText.setText(newText);
        currentFocusedEditText.setSelection(newText.length());
        
        Log.d("SplashActivity", "Added character '" + character + "' to " + getEditTextName(currentFocusedEditText));
    }
    
    /**
     * Keeps only hex digits, uppercases them, caps them at 12, and puts a colon before every even
     * index except 0. For example "a1b2c" becomes "A1B2C" and then "A1:B2:C". The 13 digits
     * "0123456789ABC" become "01:23:45:67:89:AB", and empty input gives "".
     */
    private String formatMacAddress(String input) {
        String cleaned = input.replaceAll("[^A-Fa-f0-9]", "").toUpperCase();
        if (cleaned.length() > 12) {
            cleaned = cleaned.substring(0, 12);
        }
        
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < cleaned.length(); i++) {
            // Colons fall before indexes 2, 4, 6, 8 and 10, so a full address has 5 colons and 17
            // characters.
            if (i > 0 && i % 2 == 0) {
                formatted.append(":");
            }
            formatted.append(cleaned.charAt(i));
        }
        
        return formatted.toString();
    }
    
    /**
     * Deletes one character from the target field, picking the first visible row when there is no
     * target. Empty text is left unchanged.
     */
    private void handleBackspace() {
        // Se nenhum EditText está focado, focar no primeiro visível
        if (currentFocusedEditText == null) {
            focusFirstVisibleEditText();
            if (currentFocusedEditText == null) {
                return; // Nenhum EditText visível encontrado
            }
        }
        
        // Obter o texto atual do EditText ativo
        String currentText = currentFocusedEditText.getText().toString();
        
        // Verificar se há texto para remover
        if (currentText.isEmpty()) {
            return; // Nada para remover
        }
        
        // Verificar se é o campo MAC Address (precisa tratamento especial)
        if (currentFocusedEditText == etMacAddress) {
            // Para MAC Address, precisamos remover o último caractere (não os dois pontos)
            String cleanedText = currentText.replace(":", "");
            
            // Remover o último caractere do texto limpo
            if (cleanedText.length() > 0) {
                // Deleting from the colon-free digits and then reformatting avoids a dangling
                // separator. "AB:CD:E" becomes "ABCDE", then "ABCD", then "AB:CD"; removing the
                // raw last character would have left "AB:CD:".
                String newCleanedText = cleanedText.substring(0, cleanedText.length() - 1);
                
                // Reformatar o MAC Address com os dois pontos
                String newText = formatMacAddress(newCleanedText);
                
                // Atualizar o EditText
                currentFocusedEditText.setText(newText);
                currentFocusedEditText.setSelection(newText.length());
            }
        } else {
            // Para outros campos (Activation Code, Username, Password), apenas remover o último caractere
            String newText = currentText.substring(0, currentText.length() - 1);
            currentFocusedEditText.setText(newText);
            currentFocusedEditText.setSelection(newText.length());
        }
    }
    
    /**
     * Picks the first visible row in the fixed order MAC, activation code, username, password. If
     * no row is visible, currentFocusedEditText keeps whatever value it had before.
     */
    private void focusFirstVisibleEditText() {
        // Determinar qual EditText está visível e focar nele
        if (linearLayoutMacAddress.getVisibility() == View.VISIBLE) {
            currentFocusedEditText = etMacAddress;
        } else if (linearLayoutActivationCode.getVisibility() == View.VISIBLE) {
            currentFocusedEditText = etActivationCode;
        } else if (linearLayoutUsername.getVisibility() == View.VISIBLE) {
            currentFocusedEditText = etUsername;
        } else if (linearLayoutPassword.getVisibility() == View.VISIBLE) {
            currentFocusedEditText = etPassword;
        }
        
        // The keyboard is focused only when a target exists after the checks above.
        if (currentFocusedEditText != null) {
            redirectFocusToKeyboard();
            Log.d("SplashActivity", "First visible EditText set to: " + getEditTextName(currentFocusedEditText));
        }
    }
    
    /**
     * True only when two or more of the four rows are VISIBLE; INVISIBLE and GONE both count as
     * hidden.
     */
    private boolean hasMultipleVisibleEditTexts() {
        int visibleCount = 0;
        if (linearLayoutMacAddress.getVisibility() == View.VISIBLE) visibleCount++;
        if (linearLayoutActivationCode.getVisibility() == View.VISIBLE) visibleCount++;
        if (linearLayoutUsername.getVisibility() == View.VISIBLE) visibleCount++;
        if (linearLayoutPassword.getVisibility() == View.VISIBLE) visibleCount++;
        return visibleCount > 1;
    }
    
    /**
     * "Last" follows the fixed order MAC, activation code, username, password: a field is last
     * when its own row is visible and every row after it is not. Null returns false, so with
     * several rows visible and no target chosen, the button moves focus instead of logging in.
     */
    private boolean isLastVisibleEditText(EditText editText) {
        if (editText == null) return false;
        
        // Verificar se é o último visível
        if (editText == etPassword && linearLayoutPassword.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (editText == etUsername && linearLayoutUsername.getVisibility() == View.VISIBLE 
            && linearLayoutPassword.getVisibility() != View.VISIBLE) {
            return true;
        }
        if (editText == etActivationCode && linearLayoutActivationCode.getVisibility() == View.VISIBLE 
            && linearLayoutUsername.getVisibility() != View.VISIBLE 
            && linearLayoutPassword.getVisibility() != View.VISIBLE) {
            return true;
        }
        if (editText == etMacAddress && linearLayoutMacAddress.getVisibility() == View.VISIBLE 
            && linearLayoutActivationCode.getVisibility() != View.VISIBLE 
            && linearLayoutUsername.getVisibility() != View.VISIBLE 
            && linearLayoutPassword.getVisibility() != View.VISIBLE) {
            return true;
        }
        
        return false;
    }
    
    /**
     * With username and password both visible, a press while username is the target moves the
     * target to password, and a second press logs in. With only one visible row, the first press
     * logs in.
     */
    private void handleAuthenticateButtonClick() {
        // Se houver mais de um EditText visível e não estiver no último
        if (hasMultipleVisibleEditTexts() && !isLastVisibleEditText(currentFocusedEditText)) {
            // Focar no próximo EditText
            focusNextField(currentFocusedEditText);
        } else {
            // É o último EditText ou só há um, então autenticar
            performAuthentication();
        }
    }
    
    /**
     * Label used only in log messages; fields are matched by identity.
     */
    private String getEditTextName(EditText editText) {
        if (editText == etMacAddress) return "MAC Address";
        if (editText == etActivationCode) return "Activation Code";
        if (editText == etUsername) return "Username";
        if (editText == etPassword) return "Password";
        return "Unknown";
    }

    /**
     * Hides the panel and all four rows. Afterwards every visibility check in this class sees
     * GONE, so focusFirstVisibleEditText finds nothing and hasMultipleVisibleEditTexts is false
     * until some code shows a row again.
     */
    private void configureAuthenticationUI() {
        // Hide entire authentication panel initially
        authenticationPanel.setVisibility(View.GONE);

        // Hide ALL fields
        linearLayoutMacAddress.setVisibility(View.GONE);
        linearLayoutActivationCode.setVisibility(View.GONE);
        linearLayoutUsername.setVisibility(View.GONE);
        linearLayoutPassword.setVisibility(View.GONE);
        
        Log.d("SplashActivity", "Authentication UI configured - MAC: hidden, Code: hidden, UserPass: hidden");
    }
    
    private void focusAfterAuthenticationUiConfigured() {
        setInitialFocus();
    }

    /**
     * Neither branch makes the panel visible. When already authenticated, the caller has started
     * the sync path, so this returns; otherwise it starts that path itself.
     */
    private void showAuthenticationIfNeeded() {
        // If already authenticated, don't show panel - sync is proceeding
        if (authManager.isAuthenticated()) {
            Log.d("SplashActivity", "Usuário já autenticado, não mostrando painel de autenticação");
            return;
        }

        // Not authenticated: proceed with sync without showing the panel
        Log.d("SplashActivity", "No authentication UI needed, proceeding with sync");
        proceedWithSync();
    }
    
    private void focusAfterAuthenticationCheck() {
        setInitialFocus();
    }

    /**
     * Makes a MAC login against the native API URL. Every outcome is handed to runOnUiThread
     * because the handlers touch views and may start an activity.
     */
    private void performMacAuthentication() {
        // Skip if authentication already completed
        if (authManager.isAuthenticated()) {
            Log.d("SplashActivity", "Pulando autenticação MAC - já autenticado");
            return;
        }

        IptvSettings settings = new IptvSettings(this);
        String apiUrl = settings.getApiUrlFromNative();
        authManager.authenticateMacAddress(apiUrl, new AuthenticationCallback() {
            @Override
            public void onMiddlewareSuccess(AuthenticationMiddleware response) {
                runOnUiThread(() -> {
                    // The credentials are saved before proceedWithSync because startSyncWorkers
                    // reads the username and password from IptvSettings and returns without
                    // queuing anything when either is empty.
                    if (response.isSuccess()) {
                        // Save authentication data
                        saveAuthenticationData(response);
                        proceedWithSync();
                    } else {
                        // MAC authentication failed
                        showManualAuthentication();
                    }
                });
            }

            @Override
            public void onXtreamSuccess(UserInfo userInfo) {
                // Not used in MAC authentication
            }

            // Both error overloads, string and Throwable, take the same route.
            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // MAC authentication failed
                    showManualAuthentication();
                });
            }

            @Override
            public void onError(Throwable throwable) {
                runOnUiThread(() -> {
                    // MAC authentication failed
                    showManualAuthentication();
                });
            }
        });
    }

    private void showManualAuthentication() {
        authenticationPanel.setVisibility(View.VISIBLE);
        linearLayoutUsername.setVisibility(View.VISIBLE);
        linearLayoutPassword.setVisibility(View.VISIBLE);
        focusAfterManualAuthentication();
    }
    
    private void focusAfterManualAuthentication() {
        setInitialFocus();
    }

    // UI event handlers
    private void performAuthentication() {
        // Com usuário e senha preenchidos, autentica no Xtream; senão exibe o aviso.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        if (!username.isEmpty() && !password.isEmpty()) {
            authenticateWithUserPassXtream(username, password);
            return;
        }
        Toast.makeText(this, "Por favor, preencha os campos necessários", Toast.LENGTH_SHORT).show();
    }

    /**
     * Each manual login variant reads the native API URL again and shares the middleware callback
     * built by createAuthCallback.
     */
    private void authenticateWithCustomMac(String macAddress) {
        IptvSettings settings = new IptvSettings(this);
        String apiUrl = settings.getApiUrlFromNative();
        authManager.authenticateCustomMac(apiUrl, macAddress, createAuthCallback());
    }
    
    /**
     * Activation-code login through the mobile route of the manager.
     */
    private void authenticateWithMobile(String activationCode) {
        IptvSettings settings = new IptvSettings(this);
        String apiUrl = settings.getApiUrlFromNative();
        authManager.authenticateMobile(apiUrl, activationCode, createAuthCallback());
    }
    
    /**
     * Activation-code login through the code route of the manager.
     */
    private void authenticateWithCode(String activationCode) {
        IptvSettings settings = new IptvSettings(this);
        String apiUrl = settings.getApiUrlFromNative();
        authManager.authenticateCode(apiUrl, activationCode, createAuthCallback());
    }
    
    /**
     * Username and password login through the middleware route.
     */
    private void authenticateWithUserPassMiddleware(String username, String password) {
        IptvSettings settings = new IptvSettings(this);
        String apiUrl = settings.getApiUrlFromNative();
        authManager.authenticateUserPassMiddleware(apiUrl, username, password, createAuthCallback());
    }
    
    /**
     * The Xtream route needs its own callback because success arrives as a UserInfo, and the
     * stored credentials come from the input fields rather than from the response.
     */
    private void authenticateWithUserPassXtream(String username, String password) {
        IptvSettings settings = new IptvSettings(this);
        String apiUrl = settings.getApiUrlFromNative();
        authManager.authenticateUserPassXtream(apiUrl, username, password, new AuthenticationCallback() {
            @Override
            public void onXtreamSuccess(UserInfo userInfo) {
                runOnUiThread(() -> {
                    // Success is judged by a non-null password in the nested userInfo; otherwise
                    // userInfo.message is shown to the user.
                    if (userInfo.userInfo.password != null) {
                        // Save authentication data
                        saveXtreamAuthenticationData(userInfo);
                        // Saving first lets the sync workers find the credentials in IptvSettings.
                        proceedWithSync();
                    } else {
                        Toast.makeText(SplashActivity.this, "Falha na autenticação: " + userInfo.message, Toast.LENGTH_LONG).show();
                    }
                });
            }
            
            @Override
            public void onMiddlewareSuccess(AuthenticationMiddleware response) {
                // Not used in Xtream authentication
            }
            
            @Override
            public void onError(String error) {
                runOnUiThread(() -> Toast.makeText(SplashActivity.this, "Erro: " + error, Toast.LENGTH_LONG).show());
            }
            
            @Override
            public void onError(Throwable throwable) {
                runOnUiThread(() -> Toast.makeText(SplashActivity.this, "Erro: " + throwable.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }
    
    /**
     * Returns a fresh callback on each call. It acts only on middleware results and ignores Xtream
     * results.
     */
    private AuthenticationCallback createAuthCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onMiddlewareSuccess(AuthenticationMiddleware response) {
                runOnUiThread(() -> {
                    if (response.isSuccess()) {
                        // Save authentication data
                        saveAuthenticationData(response);
                        proceedWithSync();
                    } else {
                        // The failure text comes from the server's message in the response.
                        Toast.makeText(SplashActivity.this, "Falha na autenticação: " + response.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
            
            @Override
            public void onXtreamSuccess(UserInfo userInfo) {
                // Not used in middleware authentication
            }
            
            @Override
            public void onError(String error) {
                runOnUiThread(() -> Toast.makeText(SplashActivity.this, "Erro: " + error, Toast.LENGTH_LONG).show());
            }
            
            @Override
            public void onError(Throwable throwable) {
                runOnUiThread(() -> Toast.makeText(SplashActivity.this, "Erro: " + throwable.getMessage(), Toast.LENGTH_LONG).show());
            }
        };
    }

    /**
     * Stores the server, username and password that the middleware returned; these are the values
     * the sync workers later receive.
     */
    private void saveAuthenticationData(AuthenticationMiddleware response) {
        IptvSettings settings = new IptvSettings(this);
        // Fall back to the API URL from native library when the response has no server
        String apiUrlFromNative = settings.getApiUrlFromNative();
        // A null server in the response falls back to the native URL; an empty non-null server is
        // stored as it is.
        settings.setServerUrl(response.getServer() != null ? response.getServer() : apiUrlFromNative);
        settings.setUsername(response.getUsername());
        settings.setPassword(response.getPassword());
    }
    
    /**
     * The server is always the native URL. Username and password are read from the fields,
     * trimmed, at the moment this runs, so the fields must still hold what was typed when the
     * response arrives.
     */
    private void saveXtreamAuthenticationData(UserInfo userInfo) {
        IptvSettings settings = new IptvSettings(this);
        // Use API URL from native library
        String apiUrlFromNative = settings.getApiUrlFromNative();
        settings.setServerUrl(apiUrlFromNative);
        // Save the username and password used for authentication
        settings.setUsername(etUsername.getText().toString().trim());
        settings.setPassword(etPassword.getText().toString().trim());
    }

    /**
     * Hides the panel and starts the stream check. The guard only stops calls made after
     * MainActivity has been launched.
     */
    private void proceedWithSync() {
        // Evitar múltiplas chamadas
        if (hasStartedMainActivity) {
            Log.d("SplashActivity", "proceedWithSync() já foi executado, ignorando chamada duplicada");
            return;
        }
        
        // Hide authentication panel and proceed with WorkManager
        authenticationPanel.setVisibility(View.GONE);

        // Verificar se já há streams no banco
        checkExistingStreamsAndProceed();
    }

    /**
     * Verifica se já existem streams no banco e se precisa sincronizar
     */
    private void checkExistingStreamsAndProceed() {
        // Runs the database query on a newly created single-thread executor, keeping it off the
        // main thread, where Room rejects queries by default.
        Executors.newSingleThreadExecutor().execute(() -> {
            // Verificar se há streams no banco
            boolean hasExistingStreams = DatabaseManager.getInstance(this)
                    .getDatabase().liveStreamDao().hasStreams();
            
            // Returns to the main thread, where activities are started and the WorkManager
            // LiveData is observed.
            runOnUiThread(() -> {
                // Streams present and synced within 24h: open MainActivity. No streams: run
                // startSyncWorkers and wait for the streams sync. Streams present but stale, for
                // example last synced 30h ago: sync in the background and open now. Once the first
                // test fails, the second is true exactly when there are no streams.
                if (hasExistingStreams && !needsSync()) {
                    // Há streams no banco e não precisa sincronizar, navegar diretamente
                    if (!hasStartedMainActivity) {
                        hasStartedMainActivity = true;
                        Log.d("SplashActivity", "Iniciando MainActivity - streams existem, sync não necessário");
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else if (!hasExistingStreams || !needsSync()) {
                    // Não há streams, iniciar downloads
                    startSyncWorkers();
                } else if (!hasStartedMainActivity) {
                    // Há streams mas precisa sincronizar: sincronizar em background e navegar
                    hasStartedMainActivity = true;
                    Log.d("SplashActivity", "Iniciando MainActivity - streams existem, sync em background");
                    // Work is queued before this activity finishes, so it runs under WorkManager
                    // regardless of this screen closing.
                    startSyncWorkersWithoutWaiting();
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        });
    }

    /**
     * Verifica se já passou 24 horas desde a última sincronização
     */
    private boolean needsSync() {
        // Same preferences file and key that the sync starters write.
        SharedPreferences prefs = getSharedPreferences("unitv_prefs", MODE_PRIVATE);
        // A default of 0 means never synced; the difference is then the current epoch time in ms,
        // far above the interval, so a sync is needed.
        long lastSyncTime = prefs.getLong(PREF_LAST_SYNC_TIME, 0);
        // The comparison is strict. With the last sync at 1,000,000 and now at 87,400,001, the gap
        // is 86,400,001, which is more than 86,400,000, so a sync is needed; a gap of exactly 24h
        // is not. If the clock has gone backwards the gap is negative and no sync is needed.
        long currentTime = System.currentTimeMillis();
        
        // Se nunca sincronizou ou já passou 24 horas
        return (currentTime - lastSyncTime) > SYNC_INTERVAL_MS;
    }

    /**
     * Inicia os workers de sincronização SEM esperar a conclusão (para navegação imediata)
     */
    private void startSyncWorkersWithoutWaiting() {
        // Queues the sync work and returns without observing it, for the path that opens
        // MainActivity immediately. Unlike startSyncWorkers, it does not check the stored
        // credentials.
        IptvSettings settings = new IptvSettings(this);
        String baseUrl = settings.getServerUrl();
        String username = settings.getUsername();
        String password = settings.getPassword();

        // Usar API URL do native library se não houver serverUrl salvo
        if (baseUrl == null || baseUrl.isEmpty()) {
            // An empty or missing stored server falls back to the native API URL.
            baseUrl = settings.getApiUrlFromNative();
        }

        // The streams and EPG workers receive the server and credentials under these three keys.
        Data inputData = new Data.Builder()
                .putString("BASE_URL", baseUrl)
                .putString("USERNAME", username)
                .putString("PASSWORD", password)
                .build();
        
        // Criar requests individuais para cada worker
        OneTimeWorkRequest streamsWorker = new OneTimeWorkRequest.Builder(SyncStreamsWorker.class)
                .setInputData(inputData)
                .build();
        
        OneTimeWorkRequest epgWorker = new OneTimeWorkRequest.Builder(SyncEpgWorker.class)
                .setInputData(inputData)
                .build();
        
        // The football worker gets no input data.
        OneTimeWorkRequest footballWorker = new OneTimeWorkRequest.Builder(SyncFootballWorker.class)
                .build();
        
        // Enfileirar todos os workers IMEDIATAMENTE sem esperar
        WorkManager.getInstance(this).enqueue(streamsWorker);
        WorkManager.getInstance(this).enqueue(epgWorker);
        WorkManager.getInstance(this).enqueue(footballWorker);
        
        // Iniciar PreloadFragmentImagesWorker para pré-carregar imagens dos fragments
        OneTimeWorkRequest preloadFragmentImagesWorker = new OneTimeWorkRequest.Builder(PreloadFragmentImagesWorker.class)
                .build();
        WorkManager.getInstance(this).enqueue(preloadFragmentImagesWorker);

        // Atualizar o tempo da última sincronização
        SharedPreferences prefs = getSharedPreferences("unitv_prefs", MODE_PRIVATE);
        // The timestamp is written when the work is queued, before any of it finishes, so a launch
        // within the next 24h counts as fresh.
        prefs.edit().putLong(PREF_LAST_SYNC_TIME, System.currentTimeMillis()).apply();
        
        // Agendar sincronização de jogos de futebol
        SyncScheduler.scheduleFootballSync(this);
    }

    /**
     * Inicia os workers de sincronização
     */
    private void startSyncWorkers() {
        // Queues the full sync and keeps this screen open until the streams sync succeeds. Without
        // a stored username and password, or while a sync queued here is running, nothing is
        // queued and nothing is observed.
        IptvSettings settings = new IptvSettings(this);
        String baseUrl = settings.getServerUrl();
        String username = settings.getUsername();
        String password = settings.getPassword();

        // Validate credentials
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return;
        }
        if (hasStartedSyncWorkers) {
            return;
        }
        hasStartedSyncWorkers = true;

        // Usar API URL do native library se não houver serverUrl salvo
        if (baseUrl == null || baseUrl.isEmpty()) {
            // Same fallback to the native API URL as in the background path.
            baseUrl = settings.getApiUrlFromNative();
        }

        Data inputData = new Data.Builder()
                .putString("BASE_URL", baseUrl)
                .putString("USERNAME", username)
                .putString("PASSWORD", password)
                .build();

        // Streams and EPG receive credentials; the other requests in this method carry no input
        // data.
        OneTimeWorkRequest syncStreamsWork = new OneTimeWorkRequest.Builder(SyncStreamsWorker.class)
                .setInputData(inputData)
                .build();

        OneTimeWorkRequest syncEpgWork = new OneTimeWorkRequest.Builder(SyncEpgWorker.class)
                .setInputData(inputData)
                .build();

        // Criar worker separado para preload de ícones
        OneTimeWorkRequest preloadIconsWork = new OneTimeWorkRequest.Builder(PreloadChannelIconsWorker.class)
                .build();
        
        // Criar worker separado para preload de imagens dos fragments
        OneTimeWorkRequest preloadFragmentImagesWork = new OneTimeWorkRequest.Builder(PreloadFragmentImagesWorker.class)
                .build();
        
        // Criar worker para sincronização de jogos de futebol
        OneTimeWorkRequest syncFootballWork = new OneTimeWorkRequest.Builder(SyncFootballWorker.class)
                .build();
        
        // Executar syncStreams primeiro, depois o preload de ícones
        WorkManager.getInstance(this).beginWith(syncStreamsWork).then(preloadIconsWork).enqueue();
        
        // Executar syncEpg e syncFootball em paralelo
        WorkManager.getInstance(this).enqueue(syncEpgWork);
        // These requests are queued on their own rather than after the streams request, so they do
        // not wait for it and may still be running when MainActivity opens.
        WorkManager.getInstance(this).enqueue(syncFootballWork);
        
        // Executar preload de imagens dos fragments em paralelo
        WorkManager.getInstance(this).enqueue(preloadFragmentImagesWork);
        
        // Observar APENAS syncStreams para iniciar MainActivity o mais rápido possível
        WorkManager.getInstance(this).getWorkInfoByIdLiveData(syncStreamsWork.getId())
                .observe(this, workInfo -> {
                    // The LiveData is tied to this activity's lifecycle and delivers each state
                    // change, such as ENQUEUED and RUNNING; only SUCCEEDED leads to navigation, and
                    // FAILED shows the error and the login panel, from which a login syncs again.
                    if (workInfo != null && workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                        // syncStreams concluído - iniciar MainActivity e programar sync
                        if (!hasStartedMainActivity) {
                            // Set first so that a repeated SUCCEEDED delivery does nothing.
                            hasStartedMainActivity = true;
                            Log.d("SplashActivity", "Iniciando MainActivity - sync workers concluídos com sucesso");
                            
                            // Atualizar o tempo da última sincronização
                            SharedPreferences prefs = getSharedPreferences("unitv_prefs", MODE_PRIVATE);
                            // On this path the timestamp is stamped only after the streams sync
                            // has succeeded.
                            prefs.edit().putLong(PREF_LAST_SYNC_TIME, System.currentTimeMillis()).apply();
                            
                            // Agendar sincronização de jogos de futebol
                            SyncScheduler.scheduleFootballSync(this);
                            
                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else if (workInfo != null && workInfo.getState() == WorkInfo.State.FAILED) {
                        hasStartedSyncWorkers = false;
                        Toast.makeText(SplashActivity.this, "Falha na sincronização dos canais", Toast.LENGTH_LONG).show();
                        showManualAuthentication();
                    }
                });
    }

    /**
     * On each field, the editor actions NEXT or DONE, or a D-pad center event, move to the next
     * step through focusNextField and consume the event.
     */
    private void setupFocusNavigation() {
        // Handle Enter key on each EditText to move to next field
        etMacAddress.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
                focusNextField(etMacAddress);
                return true;
            }
            return false;
        });

        etActivationCode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
                focusNextField(etActivationCode);
                return true;
            }
            return false;
        });

        etUsername.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
                focusNextField(etUsername);
                return true;
            }
            return false;
        });

        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
                focusNextField(etPassword);
                return true;
            }
            return false;
        });

        // Setup key listeners for remote control navigation
        setupKeyListeners();
    }

    /**
     * A single listener is shared by the fields and both buttons. Only ACTION_DOWN is handled, so
     * a press acts once and not again on release.
     */
    private void setupKeyListeners() {
        View.OnKeyListener keyListener = (v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // Handle Enter press on fields to move forward - APENAS nos EditTexts
                        if (v instanceof EditText) {
                            // Center or Enter on a field moves to the next step instead of editing
                            // the field.
                            focusNextField((EditText) v);
                            return true;
                        }
                        // Buttons handle their own click events
                        else if (v == btnAuthenticate) {
                            // Center or Enter on the authenticate button follows the same logic as
                            // a click on it.
                            handleAuthenticateButtonClick();
                            return true;
                        } else if (v == btnCancel) {
                            clearAllEditTexts();
                            return true;
                        }
                        break;

                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // Let default navigation work
                        break;
                }
            }
            // Arrow keys, other keys and ACTION_UP return false, leaving the default focus
            // movement and handling in place.
            return false;
        };

        // Apply key listener to all interactive elements
        etMacAddress.setOnKeyListener(keyListener);
        etActivationCode.setOnKeyListener(keyListener);
        etUsername.setOnKeyListener(keyListener);
        etPassword.setOnKeyListener(keyListener);
        btnAuthenticate.setOnKeyListener(keyListener);
        btnCancel.setOnKeyListener(keyListener);
    }

    /**
     * MAC, activation code and password all send focus to the authenticate button. Username moves
     * to password only when the password row is visible. Any other value, including null, does
     * nothing.
     */
    private void focusNextField(EditText currentField) {
        Log.d("SplashActivity", "Moving focus from " + getFieldName(currentField));

        if (currentField == etMacAddress) {
            // MAC -> Authenticate
            btnAuthenticate.requestFocus();

        } else if (currentField == etActivationCode) {
            // Activation Code -> Authenticate
            btnAuthenticate.requestFocus();

        } else if (currentField == etUsername) {
            // Username -> Password ou Authenticate
            if (linearLayoutPassword.getVisibility() == View.VISIBLE) {
                // Moves the keyboard target to password without focusing that EditText, so its
                // focus listener is not involved.
                currentFocusedEditText = etPassword;
                redirectFocusToKeyboard();
            } else {
                btnAuthenticate.requestFocus();
            }

        } else if (currentField == etPassword) {
            // Password -> Authenticate (último campo)
            btnAuthenticate.requestFocus();
        }
    }

    /**
     * Same labels as getEditTextName; used in the focusNextField log message.
     */
    private String getFieldName(EditText field) {
        if (field == etMacAddress) return "MAC Address";
        if (field == etActivationCode) return "Activation Code";
        if (field == etUsername) return "Username";
        if (field == etPassword) return "Password";
        return "Unknown";
    }

    /**
     * Always focuses the authenticate button, whatever the row visibility.
     */
    private void setInitialFocus() {
        Log.d("SplashActivity", "Setting initial focus based on visible fields");
        Log.d("SplashActivity", "No input fields visible, focusing authenticate button");
        btnAuthenticate.requestFocus();
    }

    /**
     * Logs the class of the focused view, or nothing when no view has focus.
     */
    private void logCurrentFocus() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            Log.d("SplashActivity", "Current focus is on: " + currentFocus.getClass().getSimpleName());
        }
    }

    /**
     * Empties all four fields, hidden or not.
     */
    private void clearAllEditTexts() {
        etMacAddress.setText("");
        etActivationCode.setText("");
        etUsername.setText("");
        etPassword.setText("");
        
        // Reset focus to first visible field
        focusFirstVisibleEditText();
        // Moves focus to the A key even when no visible row was found above.
        redirectFocusToKeyboard();
        
        Log.d("SplashActivity", "All EditTexts cleared and focus reset");
    }
}
