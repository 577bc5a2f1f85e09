/*
 * Checks under Robolectric that GetVersionCode.main writes the app's version name, followed by one
 * line separator, to standard output. It does this by capturing System.out into a UTF-8 buffer.
 */
package air.com.utgame.dameiren.A360;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class GetVersionCodeTest {

	@Test
	public void printsTheAppsVersionName() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush puts each println into the buffer at once. The finally block restores the real
		// stream even if main throws, so later tests can still print.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			GetVersionCode.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		Context app = RuntimeEnvironment.getApplication();
		String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals(versionName + System.lineSeparator(), out.toString("UTF-8"));
	}
}
