/*
 * Builds a timing report. begin marks a start, end appends the milliseconds since that start with
 * a label, and showLog writes every entry plus the total since construction to Logcat.
 */
package fr.velsara.climats.utils;

import android.util.Log;

public class SpeedTester
{
	private String title;
	private String log;
	private long firstTime;
	private long beginTime;
	
	
	public SpeedTester(String _title)
	{
		title = _title;
		log = "";
		firstTime = System.nanoTime();
		begin();
	}
	
	public void begin()
	{
		beginTime = System.nanoTime();
	}
	
	public void end(String title)
	{
		// Multiplying nanoseconds by 0.000001 gives milliseconds. end does not reset beginTime, so
		// entries keep adding up until begin is called again.
		log += "> " + Math.round((System.nanoTime()-beginTime)*.000001) + " | " + title + "\n";
	}
	
	public void showLog()
	{
		long time = Math.round((System.nanoTime()-firstTime)*.000001);
		// log is replaced by the framed text, so a second showLog call nests the first report
		// inside the new one.
		log = "\n\n=========================================\n"+
			  "SpeedTester : "+title+"\n"+
			  "-----------------------------------------\n"+
			  log+
			  "\n-----------------------------------------\n"+
			  ">> Total time : "+time+"\n"+
			  "=========================================\n\n";
		Log.i("Benchmark", log );
	}
}
