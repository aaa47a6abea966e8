/*
 * Gives fragments one helper that posts work to the UI thread of their host activity, and routes
 * it through SafeUiActivity when the host is one.
 */
package cydalor.yaata.compose;

import android.app.Activity;
import android.app.Fragment;

import cydalor.yaata.activity.SafeUiActivity;

/** Base class for fragments */
public class BaseFragment extends Fragment {
  
  /**
   * Run a runnable on the ui thread. Does nothing if the fragment has no activity.
   * If the activity inherits from {@link cydalor.yaata.activity.SafeUiActivity}, the runnable
   * is handed to it, otherwise it is posted with runOnUiThread.
   * 
   * @param runnable runnable to run
   */
  public final void runOnUi(Runnable runnable) {
    // Read once and checked first, so that a detached fragment drops the work instead of failing.
    final Activity activity = getActivity();
    if (activity == null) return;
    if (activity instanceof SafeUiActivity) {
      ((SafeUiActivity) activity).runIfActive(runnable);
    } else {
      activity.runOnUiThread(runnable);
    }
  }

}
