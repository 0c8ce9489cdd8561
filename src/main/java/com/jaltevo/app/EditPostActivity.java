package com.jaltevo.app;

import android.app.Activity;

public class EditPostActivity extends Activity {
}
