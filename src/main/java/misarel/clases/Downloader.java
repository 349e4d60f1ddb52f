/*
 * Downloads a URL into a local file on a new thread and reports back through a Handler. Progress
 * percentages go to onUpdateProgress. onDownloadComplete receives the file path on success and an
 * empty string on any exception. Either listener may be null.
 */
package misarel.clases;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.EventListener;

public class Downloader
{
	public interface OnDownloadComplete extends EventListener
	{		
		void downloadComplete(String itemPath);
	}
	
	public interface OnUpdateProgress extends EventListener
	{		
		void updateProgress(int progreso);
	}
	
	private final int MSG_PROGRESS = 1;
	private final int MSG_COMPLETED = 2;
	
	public void downloadFile(final String urlFile, final String pathFile, final OnDownloadComplete onDownloadComplete, final OnUpdateProgress onUpdateProgress)
	{
		// A Handler built without a Looper binds to the calling thread's Looper. downloadFile
		// therefore needs a thread with a Looper, and both callbacks run on that thread rather
		// than the download thread.
		final Handler handlerDescarga = new Handler()
	    {
            public void handleMessage(android.os.Message msg)
            {
                   if (msg.what == MSG_PROGRESS && onUpdateProgress != null)
                   {
           				   onUpdateProgress.updateProgress((Integer)msg.obj);
                   }
                   if (msg.what == MSG_COMPLETED && onDownloadComplete != null)
                   {
                       onDownloadComplete.downloadComplete((String)msg.obj);
                   }
            }
    	};
    	

		Thread threadDescarga = new Thread()
		{
			 public void run()
			 {
				 InputStream input = null;
				 OutputStream output = null;
				 try
			     {
			            URL url = new URL(urlFile);
			            URLConnection conexion = url.openConnection();
			            conexion.connect();
			
			            // getContentLength returns -1 when the server sends no length, and the
			            // ratio below then reports 0.
			            int lengthOfFile = conexion.getContentLength();
			
			            input = new BufferedInputStream(url.openStream());
			            output = new FileOutputStream(pathFile);
			
			            // Reads in 2048-byte chunks, so a 4096-byte file yields two progress
			            // messages: 50, then 100.
			            byte data[] = new byte[2048];
			
			            long total = 0;
			            int count;
			
			            while ((count = input.read(data)) != -1)
			            {
			                total += count;
			
			                // The percentage is computed in long to avoid overflow: 1024 of 4096
			                // bytes gives 25. An unknown length (-1) shows 0.
			                int ratio = lengthOfFile > 0 ? (int) (total * 100 / lengthOfFile) : 0;
			                
			                if (onUpdateProgress != null) {
			                	// One message is posted per chunk read, before the chunk is
			                	// written to disk.
			                	Message msg = handlerDescarga.obtainMessage(MSG_PROGRESS, ratio);
				                handlerDescarga.sendMessage(msg);
			                }
			                
			                
			                output.write(data, 0, count);
			           }
			           output.flush();
			           output.close();
			           input.close();
			           
			           // Completion is posted only after the output is flushed and closed, so the
			           // listener sees a finished file.
			           Message msg = handlerDescarga.obtainMessage(MSG_COMPLETED, pathFile);
		               handlerDescarga.sendMessage(msg);
			       }
				 catch(Exception ex)
				 {
					// the streams a failure leaves open are closed
					try { if (output != null) output.close(); } catch (Exception e) { }
					try { if (input != null) input.close(); } catch (Exception e) { }
					// An empty path signals failure. Bytes already written to pathFile are left in
					// place.
					Message msg = handlerDescarga.obtainMessage(MSG_COMPLETED, "");
		            handlerDescarga.sendMessage(msg);
				 }
			}
		};
		
		threadDescarga.start();
	}
	

}
