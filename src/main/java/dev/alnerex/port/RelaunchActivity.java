/*
 * Restarts the game in a clean process. It can first kill an old process named by the pid extra,
 * and it treats that pid's /proc entry as the sign the process is still alive. It then starts
 * PrepareActivity in a cleared task and ends this process.
 */
package dev.alnerex.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

/**
 * Starts the game again from PrepareActivity in a fresh task. If it is given
 * the pid of another process, it kills that process first and waits up to
 * three seconds for it to be gone; afterwards it ends its own process.
 */
public class RelaunchActivity extends Activity {
	static final String EXTRA_PID = "dev.alnerex.port.relaunch.pid";

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		int pid = getIntent().getIntExtra(EXTRA_PID, -1);
		// A missing extra gives -1, so the kill is skipped, and it is also skipped when the pid is
		// this process's own.
		if (pid > 0 && pid != android.os.Process.myPid()) {
			// wait until the old process has really gone away
			android.os.Process.killProcess(pid);
			long end = SystemClock.uptimeMillis() + 3000;
			// The loop polls every 20 ms and stops once the /proc entry is gone or 3000 ms have
			// passed, whichever comes first, so a process that won't die can't hold up the
			// relaunch.
			while (new File("/proc/" + pid).exists()
				&& SystemClock.uptimeMillis() < end) SystemClock.sleep(20);
		}
		Log.i("ttyd", "relaunch: the game's activity started again");
		Intent go = new Intent(this, PrepareActivity.class);
		go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(go);
		finish();
		Runtime.getRuntime().exit(0);
	}
}
