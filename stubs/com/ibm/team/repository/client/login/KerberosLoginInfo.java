/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.client.login;

import com.ibm.team.repository.client.ILoginInfo2;

public class KerberosLoginInfo implements ILoginInfo2 {
}
