/* Replacement (stubs/) for the JFS mapping class URIPair: written from its callers in this project, not the maker's code. */
package com.ibm.team.jfs.app.util.jpimapping;

public class URIPair {

	public final String sourceUri;
	public final String targetUri;

	public URIPair(final String sourceUri, final String targetUri) {
		this.sourceUri = sourceUri;
		this.targetUri = targetUri;
	}
}
