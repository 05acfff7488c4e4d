/*
 * Declares a processing module; init hands it the request, both queues, a connection closer and a
 * path.
 */
package com.dalvavan.microserver;

public interface MSModule {

	public enum Requester {
		HeadUnit, HandSet;
	}

	void cancel();

	void finished();
	
	void init(HttpRequestInfo req, InBlockingQueue inq, OutBlockingQueue outq, UAConnectionCloser closer, String infoPath);

	void setDigestAuth(DigestAuth digestAuth);

	byte[] start();
}
