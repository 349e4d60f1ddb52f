/*
 * Lets the user enter a user name and password, then exports the local database to a file and
 * uploads it on a background thread. startBackup shows a progress dialog, and the worker thread
 * reports each stage (export, upload, finish, error) to a Handler that changes or dismisses the
 * dialog. The upload goes to a server folder named by Globals.hash of the user and password joined
 * together.
 */
package misarel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.misarel.play.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import misarel.clases.DBAdapter;
import misarel.clases.Globals;
import misarel.clases.Uploader;

public class CreateBackupActivity extends BaseActivity {
	private static final String BACKUP_PATH = "/MisaRelBackup";
	private static final String BACKUP_FILE = "backup.mgz";
	
	/**
	 * Message codes the worker thread sends to the Handler; each one changes the dialog text or
	 * closes it.
	 */
	private static final int MSG_FINISH = 1;
	private static final int MSG_ERROR = 2;
	private static final int MSG_EXPORT_DB = 3;
	private static final int MSG_UPLOADING = 4;
	
	/**
	 * Read from the fields on each button press and then used by the worker thread to name the
	 * server folder.
	 */
	private String _user;
	private String _pass;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_backup);
		
		((EditText) findViewById(R.id.backup_user)).setText("user@mail.example");
		((EditText) findViewById(R.id.backup_pass)).setText("xxxx");
	}	
	
	/**
	 * The View parameter matches the signature Android requires for an onClick handler named in a
	 * layout.
	 */
	public void btCreateBackupClick(View object) {
		_user = ((EditText) findViewById(R.id.backup_user)).getText().toString();
		_pass = ((EditText) findViewById(R.id.backup_pass)).getText().toString();
		
		// Requires at least 8 characters for the user and 4 for the password; e.g. a 7-character
		// user is rejected and nothing starts.
		if(_user.length() < 8 || _pass.length() < 4) {
			showMsgBox("The user must be 8 chars at last and password 4 chars at last.");
		} else {			
			startBackup();
		}
	}
	
	private void showMsgBox(String msg) {
		new AlertDialog.Builder(this)
		.setTitle("Attention")
		.setMessage(msg)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})		
		.setCancelable(true)
		.show();
	}
	
	private void startBackup() {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Preparing...");
		progressDialog.setIndeterminate(true);
		progressDialog.show();
		
		// Created on the UI thread, so handleMessage runs there and may change or dismiss the
		// dialog.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				if(msg.what == MSG_ERROR) {
					progressDialog.dismiss();
					showMsgBox((String)msg.obj);
				} else if(msg.what == MSG_EXPORT_DB) {
					progressDialog.setMessage("Exporting database...");
				} else if(msg.what == MSG_UPLOADING) {
					progressDialog.setMessage("Uploading backup...");
				} else if(msg.what == MSG_FINISH) {
					progressDialog.dismiss();
				}
			}
		};		
		
		new Thread() {
			public void run() {
				try {
					File backupPath = null;
					
					// Uses the external cache when storage is mounted and the internal cache
					// otherwise.
					if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {					
						backupPath = new File(getExternalCacheDir().getAbsolutePath() + BACKUP_PATH);
					} else {
						backupPath = new File(getCacheDir().getAbsolutePath() + BACKUP_PATH);
					}
					
					// Continues if the folder already exists or mkdirs creates it.
					if(backupPath.exists() || backupPath.mkdirs()) {
						//delete the old backups
						File[] files = backupPath.listFiles();
						// Clears every file in the folder, so only the new backup is left there.
						for(File f : files) {
							f.delete();
						}						
						
						File backupFile = new File(backupPath, BACKUP_FILE);
						backupFile.createNewFile();
						
						handler.sendEmptyMessage(CreateBackupActivity.MSG_EXPORT_DB);
						
						String result = DBAdapter.getInstance().exportData(backupFile);
						
						// exportData reports through its returned text; any result containing
						// "Error" is shown to the user and nothing is uploaded.
						if(result.contains("Error")) {
							handler.sendMessage(handler.obtainMessage(CreateBackupActivity.MSG_ERROR, result));
							return;
						}
						
						handler.sendEmptyMessage(CreateBackupActivity.MSG_UPLOADING);
						
						// The server folder name is the hash of the user and password joined with
						// no separator.
						final String serverFolder = Globals.hash(_user + _pass);
						final FileInputStream f = new FileInputStream(backupFile);
						
						final Uploader uploader = new Uploader("https://uploads.example/backups/upload.php", BACKUP_FILE, serverFolder);
						uploader.send(f);
						
						handler.sendEmptyMessage(CreateBackupActivity.MSG_FINISH);
					} else {
						// dialogs must be shown on the UI thread
						handler.sendMessage(handler.obtainMessage(CreateBackupActivity.MSG_ERROR,
								"No media storage available. We can't perform a backup"));
					}
				} catch (IOException ex) {
					// An IOException, for example from creating or opening the backup file, is
					// printed and its message shown through the Handler.
					ex.printStackTrace();
					handler.sendMessage(handler.obtainMessage(CreateBackupActivity.MSG_ERROR, ex.getMessage()));
				}
			};
		}.start();
	}
}
