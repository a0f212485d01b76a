package com.zalralor.app_634;

import android.app.Activity;

/** A screen the widget opens. */
public class Main extends Activity {
}
