/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common;

public interface IItem extends IItemHandle {
	IItem getWorkingCopy();
}
