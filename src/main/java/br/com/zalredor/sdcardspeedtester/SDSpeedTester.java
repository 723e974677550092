/*
 * Activity that measures external storage speed by writing and then reading speed.tst, and logs
 * the results as HTML. The start button checks the storage state, clears any old file and starts
 * the write thread. The write thread's testEnd starts the read thread, and the read thread's
 * testEnd prints both rates and a class derived from the write rate. Worker threads call the
 * listener methods, which post UI work through the Handler created in onCreate.
 * currentRunningThread tells the callbacks which phase is running.
 */
package br.com.zalredor.sdcardspeedtester;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class SDSpeedTester extends Activity implements ISpeedTestListener
{
	private ProgressDialog progressDialog;
	private Button startTestButon;
	private Button exitButton;
	private Toast toast;
	private TextView statusView;
	private ScrollView textScroller;
	private Handler handler;
	private File file;	
	private ITestThread writeTestThread;
	private ITestThread readTestThread;
	/**
	 * Compared by identity in testEnd to choose the next phase, and stopped when the progress
	 * dialog is cancelled.
	 */
	private ITestThread currentRunningThread;
	/**
	 * Accumulated log; each message adds a line break and the whole string is re-rendered.
	 */
	private String content="";
	private View.OnClickListener exitListener;
	private View.OnClickListener startTestListener;
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The new views take over the log, the start button's text and state, and both listeners.
		CharSequence log = statusView.getText();
		CharSequence startTestText = startTestButon.getText();
		boolean startTestEnabled = startTestButon.isEnabled();
		// Reinflating the layout replaces every view, so the old text and state must be read
		// before this call.
		setContentView(R.layout.main);
		textScroller = findViewById(R.id.textScroller);
		statusView = findViewById(R.id.statusView);
		statusView.setText(log);
		exitButton = findViewById(R.id.exitButton);
		exitButton.setOnClickListener(exitListener);
		startTestButon = findViewById(R.id.startTestButton);
		startTestButon.setOnClickListener(startTestListener);
		startTestButon.setText(startTestText);
		startTestButon.setEnabled(startTestEnabled);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Created on the main thread, so runnables posted by worker threads run there and may
        // touch views.
        handler = new Handler();
        
        textScroller = findViewById(R.id.textScroller);
        statusView = findViewById(R.id.statusView);
        statusView.setText(Html.fromHtml(getString(R.string.defaultText)));
        
        exitButton = findViewById(R.id.exitButton);
        exitButton.setOnClickListener(exitListener = new View.OnClickListener()
        {
			public void onClick(View v)
			{
				// Ends the whole process, including any test thread still running.
				System.exit(0);
			}
		});
        
        startTestButon = findViewById(R.id.startTestButton);
        startTestButon.setOnClickListener(startTestListener = new View.OnClickListener()
        {
			public void onClick ( View v )
			{
				try
				{
					String state = Environment.getExternalStorageState();
					// Only a MEDIA_MOUNTED state lets the test run; any other state logs txt1 and
					// returns.
					if (!state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
					{
						startTestButon.setEnabled(true);
						addMessage(getString(R.string.txt1));
						return;
					}
					
					content = "";
					file=new File(Environment.getExternalStorageDirectory()+"/speed.tst");
		        	if (file.exists())
		        		file.delete();
		        	
		        	startTestButon.setEnabled(false);
		        	
					content ="";
					
					testWriteSpeed();					
				}
				finally
				{
					// A finally block also runs on the early return, so the text changes even when
					// storage was unavailable.
					startTestButon.setText(getString(R.string.startTestButton_text2));
				}
			}
		});
    }
	
	private void testWriteSpeed()
	{
		WriteSpeedTesterThread tt = new WriteSpeedTesterThread(file);
		tt.setListener(this);
		tt.start();
		// Set after start, but testBegin's posted code runs on the main thread only after this
		// handler returns, so it sees the new value.
		writeTestThread = tt;
		currentRunningThread = writeTestThread;
	}
	
	private void testReadSpeed()
	{
		ReadSpeedTesterThread tt = new ReadSpeedTesterThread(file);
		tt.setListener(this);
		tt.start();
		readTestThread = tt;
		currentRunningThread = readTestThread;
	}

	private void addMessage ( String message)
	{
		content += message + "<br>\n";
		handler.post(new Runnable()
		{
			public void run()
			{
				statusView.setText(Html.fromHtml("<p>"+content+"</p>"));
				// A second post queues the scroll behind the text update, so it scrolls to the new
				// bottom.
				handler.post(new Runnable()
				{
					public void run()
					{
						textScroller.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
		});
	}

	// ATENCAO A PARTIR DAQUI SÃO METODOS DA INTERFACE
	////////////////////////////////////////////////////////////////////////////
	
	public void bytesProcessed ( final int bytesWrittenTotal, final int bytesTotal)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				// The maximum is set on every update because the write and read phases report
				// different totals.
				progressDialog.setMax(bytesTotal);
				progressDialog.setProgress(bytesWrittenTotal);
			}
		});
	}
	
	public void newMessage ( String message)
	{
		addMessage(message);
	}
	
	public void testBegin()
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				// One dialog serves both phases. It is created here, before any bytesProcessed
				// post, because each thread calls testBegin first.
				if (progressDialog==null)
				{
					progressDialog = new ProgressDialog (SDSpeedTester.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							toast = Toast.makeText(SDSpeedTester.this, getString(R.string.txt11), Toast.LENGTH_LONG);
							toast.show();
							currentRunningThread.stopTest();
						}
					});
				}
				
				// The title follows the class of the running thread: txt12 for writing, txt13
				// otherwise.
				progressDialog.setTitle(currentRunningThread instanceof WriteSpeedTesterThread?getString(R.string.txt12):getString(R.string.txt13));
				progressDialog.setProgress(0);
				progressDialog.show();
				startTestButon.setEnabled(false);
			}
		});
	}
	
	public void testEnd()
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				startTestButon.setEnabled(true);
				progressDialog.hide();
				
				
				// After the write phase the read test starts, and after the read phase the results
				// are reported.
				if (currentRunningThread==writeTestThread)
					testReadSpeed();
				
				
				
				else if (currentRunningThread==readTestThread)
				{
					double rate = writeTestThread.getRate();
					addMessage(getString(R.string.txt2_1) + rate + getString(R.string.txt2_2));
					
					rate = readTestThread.getRate();
					addMessage(getString(R.string.txt3_1) + rate + getString(R.string.txt3_2));
					
					rate = writeTestThread.getRate();
					// Maps the write rate to the highest of 2, 4, 6 or 10 that it meets. A rate under 2
					// falls back to txt5.
					String txt4 = getString(R.string.txt4) +
						(rate>=2 && rate<4?2:
						 	(rate>=4 && rate<6?4:
						 		(rate>=6 && rate<10?6:
						 			(rate>=10?10:getString(R.string.txt5)))))+getString(R.string.txt6);
					
					addMessage(txt4);
					addMessage(getString(R.string.txt7));
					
					// Removes the test file once both phases have finished.
					file.delete();
				}
			}
		});
	}
	
	public void testFailed(final Exception e)
	{
		// The thread still calls testEnd after this, and that posted code runs next.
		handler.post(new Runnable()
		{
			public void run()
			{
				addMessage(getString(R.string.txt8));
				addMessage(e.toString());
				startTestButon.setEnabled(true);
				progressDialog.hide();
			}
		});
	}
	
	public void testAbort()
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				// Hides the cancellation toast before the abort notice is shown.
				if (toast!=null)
					toast.cancel();
				Toast.makeText(SDSpeedTester.this, getString(R.string.txt9), Toast.LENGTH_SHORT).show();
				// No testEnd follows an abort, so no further phase is started.
				addMessage(getString(R.string.txt10));
				startTestButon.setEnabled(true);
				progressDialog.hide();
			}
		});
	}
}
