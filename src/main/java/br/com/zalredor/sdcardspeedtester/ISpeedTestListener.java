/*
 * Callbacks a test thread uses to report start, progress, messages, completion, abort or failure.
 */
package br.com.zalredor.sdcardspeedtester;

public interface ISpeedTestListener
{
	void testBegin();
	void testEnd();
	void testAbort();
	void testFailed(Exception e);
	void newMessage(String message);
	void bytesProcessed(final int bytesWrittenTotal,final int bytesTotal);
}
