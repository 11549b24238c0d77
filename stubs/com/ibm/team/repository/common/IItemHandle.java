/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.common;

import java.io.Serializable;

public interface IItemHandle extends Serializable {
	UUID getItemId();
}
