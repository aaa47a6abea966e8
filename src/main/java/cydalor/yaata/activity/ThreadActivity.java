package cydalor.yaata.activity;

import android.app.Activity;

/**
 * Temporary placeholder so that the share service compiles; branch compose writes the real
 * ThreadActivity, which replaces this file when it is merged.
 */
public class ThreadActivity extends Activity
{
}
