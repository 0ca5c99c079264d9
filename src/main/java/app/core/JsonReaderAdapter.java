/*
 * Adapts JsonValues.readValue to the ValueReader interface and adds a helper that starts a
 * StringBuilder with given text.
 */
package app.core;

import android.util.JsonReader;

import java.io.IOException;

public final class JsonReaderAdapter implements json.JsonValues.ValueReader {
	public static final JsonReaderAdapter INSTANCE = new JsonReaderAdapter();

	/**
	 * A null startStr is appended as the text "null".
	 */
	public static StringBuilder newBuilder(String startStr) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(startStr);
		return stringBuilder;
	}

	@Override
	public final Object read(JsonReader jsonReader) throws IOException {
		return json.JsonValues.readValue(jsonReader);
	}
}
