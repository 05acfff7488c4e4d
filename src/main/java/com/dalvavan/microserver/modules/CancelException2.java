/*
 * Checked exception type that carries no data beyond its serial version id.
 */
package com.dalvavan.microserver.modules;

class CancelException2 extends Exception {

	private static final long serialVersionUID = 7951787580990739285L;

}
