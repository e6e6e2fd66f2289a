package com.example.unitv.ui;

/**
 * Screen opened by SplashActivity once login and the first sync are done.
 */
public class MainActivity extends BaseActivity {
}
