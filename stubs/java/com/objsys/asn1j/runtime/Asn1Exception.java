/* Stand-in (stubs/) for the Objective Systems ASN.1 runtime's exception, which no registry serves. */
package com.objsys.asn1j.runtime;

public class Asn1Exception extends Exception {

	public Asn1Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
