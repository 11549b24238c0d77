/* Replacement (stubs/) for the Jazz client library: written from its callers in this project. */
package com.ibm.team.repository.client;

/**
 * What a login handler answers: the way to log in.
 */
public interface ILoginInfo2 {
}
