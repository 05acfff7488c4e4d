/*
 * A MicroServerException subtype that marks cancellation and adds no state.
 */
package com.dalvavan.microserver.modules;

import com.dalvavan.microserver.MicroServerException;

public class CancelException extends MicroServerException {

	private static final long serialVersionUID = 7196706949885950619L;

}
