package com.jaltevo.app;

import android.app.Activity;

public class GlobalSearchActivity extends Activity {
}
