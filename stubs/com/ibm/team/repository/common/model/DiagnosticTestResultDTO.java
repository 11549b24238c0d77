/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common.model;

import java.io.Serializable;

/**
 * The latest result of one diagnostic.
 */
public class DiagnosticTestResultDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;

	private final boolean disabled;

	private final String status;

	private final String details;

	public DiagnosticTestResultDTO(String id, boolean disabled, String status, String details) {
		this.id = id;
		this.disabled = disabled;
		this.status = status;
		this.details = details;
	}

	public String getId() {
		return id;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public String getStatus() {
		return status;
	}

	public String getDetails() {
		return details;
	}
}
