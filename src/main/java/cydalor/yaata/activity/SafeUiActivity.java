package cydalor.yaata.activity;

import androidx.appcompat.app.AppCompatActivity;

public class SafeUiActivity extends AppCompatActivity {

	private boolean destroyed;

	@Override
	public void onDestroy() {
		this.destroyed = true;

		super.onDestroy();
	}

	/**
	 * When called on the UI thread the task runs at once, so its exceptions are also logged here.
	 * A task posted from another thread checks again when it runs, so it is dropped once the
	 * activity is gone.
	 */
	public final void runIfActive(Runnable task) {
		if (!isActive()) {
			return;
		}
		try {
			runOnUiThread(() -> {
				if (isActive()) {
					task.run();
				}
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private boolean isActive() {
		return !destroyed && !(isDestroyed() | isFinishing());
	}
}
