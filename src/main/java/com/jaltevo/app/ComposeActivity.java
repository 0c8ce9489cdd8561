package com.jaltevo.app;

import android.app.Activity;

public class ComposeActivity extends Activity {
}
