package com.ixnemex.text.format;

import java.text.Format;
import java.text.SimpleDateFormat;

/**
 * Format factory which creates an instance of the SimpleDateFormat Format. When user does not
 * specify a formatting argument, default format given in the constructor is passed to the
 * SimpleDateFormat.
 */
public class SimpleDateFormatFactory implements FormatFactory {
	String format;

	public SimpleDateFormatFactory(String format) {
		this.format = format;
	}

	@Override
	public Format getInstance(String spec) throws IllegalArgumentException {
		// Only a null spec falls back to the constructor default. An invalid pattern makes
		// SimpleDateFormat throw IllegalArgumentException.
		if (spec != null)
			return new SimpleDateFormat(spec);
		return new SimpleDateFormat(format);
	}
}
