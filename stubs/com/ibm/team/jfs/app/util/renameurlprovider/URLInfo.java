/* Replacement (stubs/) for the JFS utilities class URLInfo: written from its callers in this project, not the maker's code. */
package com.ibm.team.jfs.app.util.renameurlprovider;

import java.util.Comparator;

public class URLInfo {

	private static final Comparator<URLInfo> DESC_BY_COUNT = Comparator.comparingInt(URLInfo::getCount).reversed()
			.thenComparing(URLInfo::getUrl);

	private String url;
	private String description;
	private String contributingApplication;
	private int count;
	private final int maxLength;

	public URLInfo(final String url, final String description, final String contributingApplication, final int count, final int maxLength) {
		this.url = url;
		this.description = description;
		this.contributingApplication = contributingApplication;
		this.count = count;
		this.maxLength = maxLength;
	}

	/** Orders by count, highest first; equal counts are ordered by URL. */
	public static Comparator<URLInfo> getDescByCountComparator() {
		return DESC_BY_COUNT;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getContributingApplication() {
		return contributingApplication;
	}

	public void setContributingApplication(final String contributingApplication) {
		this.contributingApplication = contributingApplication;
	}

	public int getCount() {
		return count;
	}

	public void addCount(final int more) {
		count += more;
	}

	public int getMaxLength() {
		return maxLength;
	}
}
