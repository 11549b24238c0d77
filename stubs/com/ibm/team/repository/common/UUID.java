/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common;

import java.io.Serializable;
import java.util.Base64;

/**
 * An item id, as the 23 characters that Jazz writes (e.g. _YNh4MOlsEdq4xpiOKg5hvA).
 */
public final class UUID implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String uuidValue;

	private UUID(String uuidValue) {
		this.uuidValue = uuidValue;
	}

	public static UUID generate() {
		final java.util.UUID random = java.util.UUID.randomUUID();
		final byte[] bytes = java.nio.ByteBuffer.allocate(16).putLong(random.getMostSignificantBits()).putLong(random.getLeastSignificantBits()).array();
		return new UUID("_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)); //$NON-NLS-1$
	}

	public static UUID valueOf(String uuidValue) {
		return new UUID(uuidValue);
	}

	public String getUuidValue() {
		return uuidValue;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof UUID && ((UUID) other).uuidValue.equals(uuidValue);
	}

	@Override
	public int hashCode() {
		return uuidValue.hashCode();
	}

	@Override
	public String toString() {
		return uuidValue;
	}
}
