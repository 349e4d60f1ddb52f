package misarel.clases;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one file to the backup server as a multipart/form-data POST: a "folder" field, that names
 * the server folder, and a "file" part with the file's name and content.
 */
public class Uploader
{
	private static final String BOUNDARY = "----MisaRelBoundary7MA4YWxkTrZu0gW";
	private final String url, fileName, folder;
	
	public Uploader(String url, String fileName, String folder)
	{
		this.url = url;
		this.fileName = fileName;
		this.folder = folder;
	}
	
	/**
	 * Uploads the stream's content and closes it. Any answer but HTTP 200 throws IOException.
	 */
	public void send(InputStream content) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"folder\"\r\n\r\n"
					+ folder + "\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			byte[] buffer = new byte[4096];
			int count;
			while ((count = content.read(buffer)) != -1)
				out.write(buffer, 0, count);
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("Upload failed: HTTP " + conn.getResponseCode());
		}
		finally
		{
			content.close();
			conn.disconnect();
		}
	}
}
