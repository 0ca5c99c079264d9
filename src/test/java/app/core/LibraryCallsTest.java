/*
 * Robolectric tests that call helpers from app.core and neighbouring packages and check only their
 * results. The helpers cover packet building from PCM bytes, XML pull-parser helpers, precondition
 * checks and flag-backed INSTANCE values. They also cover native architecture detection from a
 * fake library file, JSON reading and listener registration. Each test ends by asserting on log.
 * JUnit makes a new test object per method, so log holds only that method's entries.
 */
package app.core;

import static app.core.DataUtil.*;
import static app.core.Preconditions.*;
import static app.core.SystemChecks.*;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.util.*;
import ads.*;
import app.measurement.bridge.MeasurementBridge;
import java.io.*;
import java.nio.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
	android.app.Application ctx = RuntimeEnvironment.getApplication();
	List<Object> log = new ArrayList<>();

	@Test public void l1to5() throws Exception {
		byte[] pcm = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -64, 3};
		// The second element of the result is read as a byte array, and its first long is taken in
		// native byte order.
		var b = ByteBuffer.wrap((byte[]) buildPacketList(pcm).get(1)).order(ByteOrder.nativeOrder());
		assertEquals(20000000, b.getLong());
		var x = Xml.newPullParser();
		x.setInput(new StringReader("<a v='2'/>"));
		// After one next() the parser sits on the start tag of the empty element, and after the
		// second on its end tag, as XmlPullParser reports both for a self-closing element.
		x.next();
		assertEquals("2", findAttribute(x, "v"));
		assertTrue(isStartTagNamed(x, "a") && !isEndTagNamed(x, "a"));
		x.next();
		assertTrue(isEndTagNamed(x, "a"));
		// checkNotNull reports null as IllegalArgumentException, while requireNonNull throws
		// NullPointerException.
		assertThrows(IllegalArgumentException.class, () -> checkNotNull(null, ""));
		assertThrows(IllegalArgumentException.class, () -> checkNonNegative(-1));
		assertThrows(NullPointerException.class, () -> requireNonNull(null, ""));
		assertEquals(0, checkNonNegative(0));
		assertTrue(Equality.equalsNullSafe(null, null) && !Equality.equalsNullSafe(null, ""));
		assertNull(Equality.INSTANCE.lookup("", ""));
		// The flags must be set before the four get() calls that follow, which are expected to
		// return exactly these values in order.
		flags.ExperimentFlags.INSTANCE.get().value = true;
		flags.ServiceFlags.INSTANCE.get().flagValue = true;
		var c = flags.ConfigFlags.INSTANCE.get();
		c.configValue = true;
		c.numericValue = 4;
		assertEquals(List.of(true, true, true, 4), List.of(DataUtil.INSTANCE.get(),
				Equality.INSTANCE.get(), Preconditions.INSTANCE.get(), SystemChecks.INSTANCE.get()));
		var n = new PendingNotification(log::add, "p");
		DataUtil.INSTANCE.accept(n);
		// The second accept of the same notification adds nothing, so log holds a single "p".
		DataUtil.INSTANCE.accept(n);
		assertEquals(List.of("p"), log);
	}

	@Test public void l6to8() throws Exception {
		for (int dev = 0; dev < 2; dev++) {
			// Each pass changes the global developer setting, then updates logging, and expects
			// the enabled state to follow the new value.
			android.provider.Settings.Global.putInt(ctx.getContentResolver(), "development_settings_enabled", dev);
			updateAdDebugLogging(ctx);
			assertEquals(dev == 1, AdDebugLogState.enabled);
		}
		assertTrue(isFipsBuild(1) && isFipsBuild(2));
		// Setting the static fipsRequired flips both results to false.
		FipsUtil.fipsRequired = true;
		assertFalse(isFipsBuild(1) || isFipsBuild(2));
		var r = new EventReporter() {
			public void logEvent(int c, String m) { log.add(c + m); }
			public void logException(int c, long v, Throwable t) {}
		};
		org.robolectric.shadows.ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
		// With no lib directory yet, the call reports event 5017 and then 5018 with ARM64.
		assertEquals(6, detectNativeArch(ctx, r));
		var so = new File(ctx.getApplicationInfo().dataDir, "lib/x.so");
		so.getParentFile().mkdirs();
		// A 20-byte header that starts with the ELF magic; byte 18 is the low byte of the ELF
		// e_machine field, and the expected log entry for this call is X86_64.
		byte[] elf = Arrays.copyOf("\177ELF\2\1\1".getBytes(), 20);
		elf[18] = 62;
		new FileOutputStream(so).write(elf);
		assertEquals(7, detectNativeArch(ctx, r));
		assertEquals(List.of("5017No lib/", "5018ARM64", "5018X86_64"), log);
	}

	@Test public void l9to11() throws Exception {
		var s = SystemChecks.INSTANCE;
		assertTrue(s.parse(new org.json.JSONObject()) instanceof JsonConfig);
		var doc = new StringReader("{\"a\":[1,2.5,\"s\",true,null,{}]}");
		// The reader's result keeps integers, doubles, strings, booleans, null and nested objects
		// distinct, as the toString shows.
		assertEquals("{a=[1, 2.5, s, true, null, {}]}", JsonReaderAdapter.INSTANCE.read(new JsonReader(doc)).toString());
		assertEquals("xy", JsonReaderAdapter.newBuilder("x").append("y").toString());
		// The deferred action has run by the final assertion, which expects "run" first in log.
		s.accept((DeferredAction) () -> log.add("run"));
		assertTrue(s.createProcessors()[0] instanceof BasicProcessor);
		assertNotNull(s.getInstance("SHA-256", null));
		var m = new MeasurementBridge(new measurementclient.MeasurementClient("M"));
		MeasurementBridge.OnEventListener l = (src, e, p, t) -> log.add(src + e + p.isEmpty());
		m.registerListener(l);
		// The listener is registered twice but logs one event, so a duplicate registration is not
		// called twice.
		m.registerListener(l);
		m.logEvent("app", "ev", Bundle.EMPTY);
		assertEquals(List.of("run", "appevtrue"), log);
	}
}
