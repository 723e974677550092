/*
 * Shared control of a test thread: attach a listener, read the rate, stop it.
 */
package br.com.zalredor.sdcardspeedtester;

public interface ITestThread
{
	void setListener(ISpeedTestListener value);
	double getRate();
	void stopTest();
}
