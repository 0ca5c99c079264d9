/*
 * Device checks and small factory implementations live together here. updateAdDebugLogging starts
 * AdDebugLogUpdater only when developer settings are on and ad debug logging is not yet enabled.
 * isFipsBuild decides whether the FIPS requirement is met by probing Conscrypt through reflection.
 * detectNativeArch classifies the CPU, first from the ELF header of a bundled .so and otherwise
 * from system ABI properties, and reports through EventReporter, with logArchInfo adding detail.
 * The instance methods back several interfaces: a numeric config value, a JsonConfig parser, a
 * deferred-action runner, a MessageDigest factory and a one-processor factory.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import adlog.AdDebugLogUpdater;

import ads.ActionConsumer;
import ads.AdDebugLogState;
import ads.AdLog;
import ads.BasicProcessor;
import ads.DebugFlags;
import ads.DeferredAction;
import ads.EngineFactory;
import ads.EventReporter;
import ads.FipsUtil;
import ads.JsonConfig;
import ads.JsonObjectParser;
import ads.ObjectConsumer;
import ads.PatternFileFilter;
import ads.PendingResult;
import ads.Processor;
import ads.ProcessorFactory;
import ads.ResultTracker;

import config.ValueSupplier;

import flags.ConfigFlags;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class SystemChecks implements ProcessorFactory, JsonObjectParser, EngineFactory, ObjectConsumer, ActionConsumer, ValueSupplier {
	public static final SystemChecks INSTANCE = new SystemChecks();
	public static final SystemChecks INSTANCE_TWO = new SystemChecks();
	public static final SystemChecks INSTANCE_THREE = new SystemChecks();

	public static void updateAdDebugLogging(Context context) {
		int developerMode;
		// The setting is only read when this flag is on, and any failure to read it counts as
		// developer mode off.
		if (((Boolean) DebugFlags.checkDeveloperSettings.getValue()).booleanValue()) {
			try {
				developerMode = Settings.Global.getInt(context.getContentResolver(), "development_settings_enabled", 0);
			} catch (Exception e) {
				AdLog.warn("Fail to determine debug setting.", e);
				developerMode = 0;
			}
		} else {
			developerMode = 0;
		}
		if (developerMode != 0) {
			boolean loggingEnabled;
			// The lock is held only for the read, and the updater is created and started outside
			// it.
			synchronized (AdDebugLogState.lock) {
				loggingEnabled = AdDebugLogState.enabled;
			}
			if (!loggingEnabled) {
				AdDebugLogUpdater updater = new AdDebugLogUpdater(context);
				PendingResult result = updater.updateEnablement();
				AdLog.debug("Updating ad debug logging enablement.");
				ResultTracker.track(result, "AdDebugLogUpdater.updateEnablement");
			}
		}
	}

	/**
	 * With i == 1 the result is true exactly when FIPS is not required. For any other i it is true
	 * unless FIPS is required and Conscrypt does not report a FIPS BoringSSL build.
	 */
	public static boolean isFipsBuild(int i) {
		if (i != 1) {
			if (FipsUtil.isFipsRequired()) {
				Object boringSslFips;
				try {
					// The call is made by reflection, so a missing Conscrypt class or method ends
					// in the catch and counts as not a FIPS build.
					boringSslFips = Class.forName("org.conscrypt.Conscrypt").getMethod("isBoringSslFIPSBuild").invoke(null);
				} catch (Exception unused) {
					FipsUtil.logger.logp(Level.INFO, "com.google.crypto.tink.config.internal.TinkFipsUtil", "checkConscryptIsAvailableAndUsesFipsBoringSsl", "Conscrypt is not available or does not support checking for FIPS build.");
					boringSslFips = Boolean.FALSE;
				}
				if (!((Boolean) boringSslFips).booleanValue()) {
					return false;
				}
			}
			return true;
		}
		return !FipsUtil.isFipsRequired();
	}

	/**
	 * Returns 1 (UNSUPPORTED), 3 (ARM7), 5 (X86), 6 (ARM64) or 7 (X86_64). The value 1000 marks
	 * that no native library could be inspected and switches to the system-property fallback.
	 * Example: with no lib directory and os.arch "aarch64", SUPPORTED_ABIS[0] of "arm64-v8a" gives
	 * 6 and logs ARM64.
	 */
	public static final int detectNativeArch(Context context, EventReporter reporter) {
		File libDir = new File(new File(context.getApplicationInfo().dataDir), "lib");
		int arch;
		if (!libDir.exists()) {
			reporter.logEvent(5017, "No lib/");
			arch = 1000;
		} else {
			// Only the first matching file is inspected, in whatever order listFiles returns. A
			// null result is treated like an empty directory.
			File[] libraries = libDir.listFiles(new PatternFileFilter(Pattern.compile(".*\\.so$", Pattern.CASE_INSENSITIVE)));
			if (libraries == null || libraries.length == 0) {
				reporter.logEvent(5017, "No .so");
				arch = 1000;
			} else {
				arch = 1;
				try (FileInputStream stream = new FileInputStream(libraries[0])) {
					byte[] header = new byte[20];
					// A short read leaves arch at 1 and logs nothing.
					if (stream.read(header) == 20) {
						byte[] machine = {0, 0};
						// ELF header: byte 5 is the data encoding, bytes 18-19 the machine type
						if (header[5] != 2) {
							// An encoding byte of 2 marks a big-endian file and stays unsupported.
							// Otherwise bytes 19 and 18 are swapped into a big-endian buffer,
							// which reads the little-endian machine field. Example: 0xB7, 0x00 at
							// bytes 18-19 gives 183, which maps to 6.
							machine[0] = header[19];
							machine[1] = header[18];
							short machineType = ByteBuffer.wrap(machine).getShort();
							if (machineType == 3) {
								arch = 5;
							} else if (machineType == 40) {
								arch = 3;
							} else if (machineType == 62) {
								arch = 7;
							} else if (machineType == 183) {
								arch = 6;
							}
						}
						// A big-endian file or an unrecognised machine type logs the raw header
						// bytes.
						if (arch == 1) {
							logArchInfo(header, null, reporter);
						}
					}
				} catch (IOException e) {
					// An I/O error also counts as unsupported and passes the exception text as
					// debug info.
					logArchInfo(null, e.toString(), reporter);
					arch = 1;
				}
			}
		}
		if (arch == 1000) {
			// An os.arch value in this set is used as is. Anything else is replaced by the first
			// SUPPORTED_ABIS entry, read by reflection, and failing that by CPU_ABI, then
			// CPU_ABI2.
			HashSet knownArchs = new HashSet(Arrays.asList(new String[]{"i686", "armv71"}));
			String abi = System.getProperty("os.arch");
			if (TextUtils.isEmpty(abi) || !knownArchs.contains(abi)) {
				boolean resolved = false;
				try {
					String[] supportedAbis = (String[]) Build.class.getField("SUPPORTED_ABIS").get(null);
					if (supportedAbis != null && supportedAbis.length > 0) {
						abi = supportedAbis[0];
						resolved = true;
					}
				} catch (NoSuchFieldException | IllegalAccessException e) {
					// A reflection failure is reported as event 2024 and falls through to the
					// CPU_ABI fields.
					reporter.logException(2024, 0L, e);
				}
				if (!resolved) {
					abi = Build.CPU_ABI;
					if (abi == null) {
						abi = Build.CPU_ABI2;
					}
				}
			}
			// Names are matched ignoring case, and an unknown ABI string is logged and counted as
			// unsupported.
			if (TextUtils.isEmpty(abi)) {
				logArchInfo(null, "Empty dev arch", reporter);
				arch = 1;
			} else if (abi.equalsIgnoreCase("i686") || abi.equalsIgnoreCase("x86")) {
				arch = 5;
			} else if (abi.equalsIgnoreCase("x86_64")) {
				arch = 7;
			} else if (abi.equalsIgnoreCase("arm64-v8a")) {
				arch = 6;
			} else if (abi.equalsIgnoreCase("armeabi-v7a") || abi.equalsIgnoreCase("armv71")) {
				arch = 3;
			} else {
				logArchInfo(null, abi, reporter);
				arch = 1;
			}
		}
		String archName;
		switch (arch) {
			case 1:
				archName = "UNSUPPORTED";
				break;
			case 3:
				archName = "ARM7";
				break;
			case 5:
				archName = "X86";
				break;
			case 6:
				archName = "ARM64";
				break;
			case 7:
				archName = "X86_64";
				break;
			default:
				archName = "null";
				break;
		}
		// Each call ends by reporting the chosen arch name as event 5018.
		reporter.logEvent(5018, archName);
		return arch;
	}

	/**
	 * Builds one semicolon-separated record with os.arch, SUPPORTED_ABIS when reflection can read
	 * it, CPU_ABI and CPU_ABI2, plus the ELF bytes and debug text when they are non-null. The
	 * record is sent as event 4007.
	 */
	public static final void logArchInfo(byte[] header, String debugInfo, EventReporter reporter) {
		StringBuilder builder = new StringBuilder("os.arch:");
		builder.append(System.getProperty("os.arch"));
		builder.append(";");
		try {
			String[] supportedAbis = (String[]) Build.class.getField("SUPPORTED_ABIS").get(null);
			if (supportedAbis != null) {
				builder.append("supported_abis:");
				builder.append(Arrays.toString(supportedAbis));
				builder.append(";");
			}
		} catch (NoSuchFieldException | IllegalAccessException e) {
			// the ABI list is optional in this report
		}
		builder.append("CPU_ABI:");
		builder.append(Build.CPU_ABI);
		builder.append(";CPU_ABI2:");
		builder.append(Build.CPU_ABI2);
		builder.append(";");
		if (header != null) {
			builder.append("ELF:");
			builder.append(Arrays.toString(header));
			builder.append(";");
		}
		if (debugInfo != null) {
			builder.append("dbg:");
			builder.append(debugInfo);
			builder.append(";");
		}
		reporter.logEvent(4007, builder.toString());
	}

	@Override
	public final Object get() {
		// The numeric config value is narrowed to int and returned boxed as an Integer.
		return (int) ConfigFlags.INSTANCE.get().getNumericValue();
	}

	@Override
	public final Object parse(JSONObject obj) {
		return new JsonConfig(obj);
	}

	@Override
	public final void accept(Object obj) {
		((DeferredAction) obj).execute();
	}

	@Override
	public final Object getInstance(String str, Provider provider) throws NoSuchAlgorithmException {
		// A null provider uses the default provider lookup; otherwise only the given provider is
		// asked.
		return provider == null ? MessageDigest.getInstance(str) : MessageDigest.getInstance(str, provider);
	}

	@Override
	public final Processor[] createProcessors() {
		return new Processor[]{new BasicProcessor()};
	}
}
