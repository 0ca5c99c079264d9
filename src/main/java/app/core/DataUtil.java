/*
 * Static helpers sit alongside two interface implementations. buildPacketList turns a byte array
 * into a three-element list whose last two entries are 8-byte values from longToBytes. The XML
 * helpers read the XmlPullParser's current event without advancing it. As an ObjectConsumer, an
 * instance delivers a PendingNotification's payload at most once and then marks it delivered. As a
 * ValueSupplier, it returns the current experiment flag value.
 */
package app.core;

import ads.ObjectConsumer;
import ads.PendingNotification;
import ads.TypedCallback;
import ads.TypedListener;

import config.ValueSupplier;

import flags.ExperimentFlags;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DataUtil implements ObjectConsumer, ValueSupplier {
	public static final TypedCallback ZERO_FACTORY = new TypedCallback(0);
	public static final DataUtil INSTANCE = new DataUtil();
	public static final TypedListener ONE_FACTORY = new TypedListener(1);
	public static final DataUtil INSTANCE_TWO = new DataUtil();

	/**
	 * The array needs at least 12 bytes. The second entry is the sample count in nanoseconds,
	 * computed in long arithmetic so 65535 samples (about 6.6e13) cannot overflow. Example: bytes
	 * 10-11 of 0x38, 0x01 give 312, and 312 * 1000000000 / 48000 = 6500000.
	 */
	public static List buildPacketList(byte[] pcm) {
		byte firstByte = pcm[11];
		byte secondByte = pcm[10];
		// little-endian sample count (at 48 kHz) stored in bytes 10-11
		int sampleCount = ((firstByte & 255) << 8) | (secondByte & 255);

		ArrayList list = new ArrayList(3);
		list.add(pcm);
		list.add(longToBytes((sampleCount * 1000000000L) / 48000L));
		list.add(longToBytes(80000000L));
		return list;
	}

	@Override
	public final Object get() {
		return ExperimentFlags.INSTANCE.get().getValue();
	}

	/**
	 * Returns the value of the first attribute whose name matches exactly, case included, or null
	 * when none does.
	 */
	public static String findAttribute(XmlPullParser xmlPullParser, String str) {
		int attributeCount = xmlPullParser.getAttributeCount();
		for (int i = 0; i < attributeCount; i++) {
			if (xmlPullParser.getAttributeName(i).equals(str)) {
				return xmlPullParser.getAttributeValue(i);
			}
		}
		return null;
	}

	public static void checkNotNull(Object reference, String message) {
		if (reference != null)
			return;
		throw new IllegalArgumentException(message);
	}

	public static boolean isEndTagNamed(XmlPullParser xmlPullParser, String str) throws XmlPullParserException {
		return xmlPullParser.getEventType() == XmlPullParser.END_TAG && xmlPullParser.getName().equals(str);
	}

	public static boolean isStartTagNamed(XmlPullParser xmlPullParser, String str) throws XmlPullParserException {
		return xmlPullParser.getEventType() == XmlPullParser.START_TAG && xmlPullParser.getName().equals(str);
	}

	/**
	 * The byte order follows the host platform, so the same value gives different bytes on big-
	 * and little-endian hosts.
	 */
	public static byte[] longToBytes(long value) {
		return ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(value).array();
	}

	@Override
	public final void accept(Object obj) {
		PendingNotification notification = (PendingNotification) obj;
		// delivered is set only after deliver returns, so a listener that throws leaves the
		// notification undelivered for a later call.
		if (!notification.delivered) {
			notification.listener.deliver(notification.payload);
			notification.delivered = true;
		}
	}
}
