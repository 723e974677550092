/*
 * Reads a file to its end in 5 MB blocks on its own thread, reporting the running byte total after
 * each block and then the average read speed in MB per second. A stop flag set from another thread
 * is checked after every block. If it is set, the stream is closed and testAbort is sent in place
 * of testEnd.
 */
package br.com.zalredor.sdcardspeedtester;

import java.io.File;
import java.io.FileInputStream;

public class ReadSpeedTesterThread extends Thread implements ITestThread
{
	private ISpeedTestListener listener;
	public void setListener(ISpeedTestListener value)
	{
		listener = value;
	}
	
	private File f;
	private double rate;
	
	public double getRate()
	{
		return rate;
	}
	
	public ReadSpeedTesterThread (File file)
	{
		f = file;
	}
	
	/**
	 * Volatile so that a stopTest call from another thread is seen by the read loop.
	 */
	private volatile boolean stopCicle;
	
	public void run()
	{
		// Every callback goes through the listener, so run refuses to start without one.
		if (listener == null)
			throw new RuntimeException("No listener was provided. Dont do that to the user.");
		listener.testBegin();
		
		int packetSize = 5;
		try (FileInputStream fis = new FileInputStream(f))
		{
			int reading = 0;
			long init = System.currentTimeMillis();
			
			int r=0;
			int tot = (int) f.length();
			byte[] packet = new byte[packetSize*1024*1024];
			// read returns -1 only at end of file, so the loop ends after a last pass that adds
			// nothing to r.
			while (reading!=-1)
			{
				reading=fis.read(packet,0,packet.length);
				if (reading!=-1)
				{
					r+=reading;
					listener.bytesProcessed(r, tot);
				}
				
				if (stopCicle)
				{
					fis.close();
					listener.testAbort();
					return;
				}
			}
			long finit = System.currentTimeMillis();
			fis.close();
			// MB per second, e.g. 300 MB in 25500 ms gives 314572800/25.5/1048576 = 11.76.
			rate = (r/((finit-init)/1000d))/(1024*1024);
		}
		catch (Exception e)
		{
			// rate stays 0 on failure because the computation above was skipped.
			listener.testFailed(e);
		}
		
		// Reached after both success and failure, so testFailed is always followed by testEnd.
		listener.testEnd();
	}
	
	public void stopTest()
	{
		stopCicle=true;
	}
}
