/*
 * Holds a timestamp's accuracy as three integer components (seconds, milliseconds and
 * microseconds) and writes and reads them as a DER sequence. The value constructor and every
 * setter replace a missing component with zero, so an object built that way encodes all three. A
 * decoded object keeps only the components whose tags appeared. encodeInner writes the components
 * in the same order that decodeInner expects them, and each getter needs its field to be set.
 */
package com.ixnemex.security.pkix.tsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class Accuracy extends AsnObject {	

/**
 * Inclusive range accepted by setMillis and setMicros; a value outside it, such as 0 or 1000, is
 * stored as zero instead.
 */
private static final int MIN = 1;
private static final int MAX = 999;

private AsnInteger seconds;
private AsnInteger millis;
private AsnInteger micros;

  public Accuracy() {
	  super(Asn.theTagSequence);
  }

	public Accuracy(DerDecode decoder) throws AsnException {
		this();
		decode(decoder);
	}

	public Accuracy(final Integer seconds, final Integer millis, final Integer micros) throws AsnException {
		this();

		if (seconds != null) {
			this.seconds = new AsnInteger(seconds);
		} else {
			this.seconds = new AsnInteger(0L);
		}

		if (millis != null) { 
			this.millis = new AsnInteger(millis); 
		} else { 
			this.millis = new AsnInteger(0L);
		}
		if (micros != null) {
			this.micros = new AsnInteger(micros);
		} else {
			this.micros = new AsnInteger(0L);
		}
	}

/**
 * Needs seconds to be present; after decoding a sequence without it, the field stays null and this
 * call throws a NullPointerException, as do the other two getters for their fields.
 */
public int getSeconds() {
    return seconds.getInt().intValue();
}

public int getMicros() {
    return micros.getInt().intValue();
}

public int getMillis() {
    return millis.getInt().intValue();
}

  public void setSeconds(final Integer seconds) {
	if (seconds != null) {
		this.seconds = new AsnInteger(seconds);
	} else {
		this.seconds = new AsnInteger(0L);
	}
    if (null == micros) {
    	micros = new AsnInteger(0L);
    }
    if (null == millis) {
    	millis = new AsnInteger(0L);
    }
  }

  public void setMicros(final Integer micros) {
	// A null argument keeps the current micros value, which may still be null until the fill-in
	// below, while an out-of-range value such as 1500 becomes zero.
	if (micros != null && ((micros < MIN) || (micros > MAX))) {
		this.micros = new AsnInteger(0L);
	} else if (micros != null) {
		this.micros = new AsnInteger(micros);
	}
    if (null == seconds) {
    	seconds = new AsnInteger(0L);
    }
    if (null == millis) {
    	millis = new AsnInteger(0L);
    }
  }

  public void setMillis(final Integer millis) {
	if (millis != null && ((millis < MIN) || (millis > MAX))) {
		this.millis = new AsnInteger(0L);
	} else if (millis != null) {
		this.millis = new AsnInteger(millis);
	}
    if (null == seconds) {
    	seconds = new AsnInteger(0L);
    }
    if (null == micros) {
    	micros = new AsnInteger(0L);
    }
  }
  
  // Every component is optional; each one is decoded only if its tag is present.
  public void decodeInner(DerDecode decoder) throws AsnException {
    if (decoder.isTag(0x02)) {
    	this.seconds = new AsnInteger(decoder);
    }
    // Milliseconds and microseconds carry their own tag numbers rather than the integer tag;
    // encodeInner passes the same two numbers, so changing one side alone breaks round trips.
    if (decoder.isTag(1073741824)) {
      millis = new AsnInteger();
      millis.decodeEx(decoder, 1073741824);
    }
    if (decoder.isTag(1073741825)) {
      micros = new AsnInteger();
      micros.decodeEx(decoder, 1073741825);
    }
  }

  public int encodeInner(DerEncode encoder) throws AsnException {
    int length = 0;

    if (null != seconds) {
      length += seconds.encode(encoder);
    }
    if (null != millis) {
      length += millis.encodeEx(encoder, 1073741824);
    }
    if (null != micros) {
      length += micros.encodeEx(encoder, 1073741825);
    }
    return length;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Accuracy: ");
    if (null != seconds) {
      sb.append(seconds + ":");
    }
    if (null != millis) {
      sb.append(millis + ":");
    }
    if (null != micros) {
      sb.append(micros);
    }
    sb.append("\n");
    return sb.toString();
  }
}
