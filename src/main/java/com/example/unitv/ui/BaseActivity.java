package com.example.unitv.ui;

import androidx.core.app.ComponentActivity;

/**
 * Common base of the app's screens: an androidx ComponentActivity, so each screen is a
 * LifecycleOwner that LiveData can be observed with.
 */
public abstract class BaseActivity extends ComponentActivity {
}
