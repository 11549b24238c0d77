/* Replacement (stubs/) for the repository JSON class JSONArray: written from its callers in this project, not the maker's code. */
package com.ibm.team.repository.common.json;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;
}
