package br.com.zalredor.sdcardspeedtester;

import java.io.File;
import java.io.FileOutputStream;

public class WriteSpeedTesterThread extends Thread implements ITestThread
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
	
	public WriteSpeedTesterThread (File file)
	{
		f = file;
	}
	
	private volatile boolean stopCicle;
	
	public void run()
	{
		if (listener == null)
			throw new RuntimeException("No listener was provided. Dont do that to the user.");
		listener.testBegin();
		
		//o aplicativo tenta escrever um arquivo de 300 mb
		int fileSize = 300;
		try (FileOutputStream fos = new FileOutputStream(f))
		{
			int packetSize=1024;
			byte[] packet=new byte[packetSize*1024];
			// Number of 1 MB blocks, e.g. 300*1048576/1048576 = 300 writes.
			int packetCount=(fileSize*1024*1024)/(packet.length);
			long init = System.currentTimeMillis();
			int index;
			for (index=0;index<packetCount;index++)
			{
				fos.write(packet);
				fos.flush();
				// Counts the blocks written so far, this one included: 300 MB after the last.
				listener.bytesProcessed(packet.length * (index+1), packet.length * packetCount);
				
				if (stopCicle)
				{
					fos.close();
					listener.testAbort();
					return;
				}
			}
			long finit = System.currentTimeMillis();
			fos.close();
			// MB per second, e.g. 300 MB in 30500 ms gives 300/(30500/1000d) = 300/30.5 = 9.84.
			rate = fileSize/((finit-init)/1000d);
		}
		catch (Exception e)
		{
			listener.testFailed(e);
		}
		
		// Also reached after testFailed, so the activity still goes on to the read test.
		listener.testEnd();
	}
	
	public void stopTest()
	{
		stopCicle=true;
	}
}
