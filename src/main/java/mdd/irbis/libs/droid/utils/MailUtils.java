/*
 * Sends a file through the user's chosen mail app by building an ACTION_SEND intent with
 * recipient, subject, body and the file attached as a file URI, then starting a chooser from the
 * given activity. With isZip the file is first packed as a single entry into app_log.gz in the
 * public Downloads folder, and that archive is attached instead.
 */
package mdd.irbis.libs.droid.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MailUtils {
	
	public static void sendMail(Activity activity, String fileFullName, int subjID, 
			String address, String subject, String bodyText, String chooserTitle, boolean isZip) 
					throws Exception {
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		
		if (isZip) {
			try {
				File downloadFolder = 
						Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				if (!downloadFolder.exists()) {
					if (!downloadFolder.mkdirs()) {
						throw new Exception("Ошибка создания директории архива");
					}
				}
				
				String zipFileName = downloadFolder.getPath();
				if (zipFileName.charAt(zipFileName.length() - 1) != '/') zipFileName += "/";
				
				zipFileName += "app_log.gz";
				
				File zipFile = new File(zipFileName); 
				// An archive left from an earlier send is removed so it is replaced, not appended
				// to.
				if (zipFile.exists()) zipFile.delete();
				 
				byte[] buffer = null;
				FileInputStream fis = new FileInputStream(fileFullName);
				FileOutputStream fout = null;
				try {
					fout = new FileOutputStream(zipFileName, false);
					// The whole file is read into one buffer sized by available().
					int count = fis.available();
					ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
							fout));
					try {
						buffer = new byte[count];
						fis.read(buffer);
						// The entry carries only the source file's base name, not its directory.
						zos.putNextEntry(new ZipEntry(new File(fileFullName).getName()));
						zos.write(buffer);
						zos.closeEntry();
					} finally {
						zos.close();
					}
				} finally {
					fis.close();
					if (fout != null) fout.close();
				}
				// Reassigned only after the archive is complete; if zipping throws, the exception
				// is logged and the original file is attached.
				fileFullName = zipFileName;
			} catch (Exception e) {
				try {
					LogUtils.LogException(e);
				} catch (Exception e2) {
					throw new Exception("Ошибка при отправке сообщения: " + e2.getMessage());
				}
			}				
		}
		
		try {
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileFullName)));
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} catch (Exception e) {
			throw new Exception("Ошибка при отправке сообщения: " + e.getMessage());
		}

		try {
			// If no app handles the intent, the launch fails and is rethrown as a plain Exception.
			activity.startActivity(Intent.createChooser(emailIntent, chooserTitle));
		} catch (ActivityNotFoundException ex) {
			throw new Exception("Не найдено ни одного почтового клиента");
		}
	}

}
