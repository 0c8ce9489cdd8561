package com.jaltevo.app;

import android.app.Activity;

public class SettingsActivity extends Activity {
}
