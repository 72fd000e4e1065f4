/*
 * Downloads one URL on its own thread into /sdcard/kbvoice/download, reporting to the Handler
 * given at construction. Messages carry FILE_DOWNLOADING with an Integer percent,
 * FILE_DOWNLOAD_COMPLETE with the saved path, or FILE_DOWNLOAD_FAILED with null. Another thread
 * may call cancel, which the copy loop checks between reads; a cancelled download deletes the file
 * and sends no message.
 */
package com.welvora.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader extends Thread {
   public final static int FILE_DOWNLOADING = 1;
   public final static int FILE_DOWNLOAD_COMPLETE = 2;
   public final static int FILE_DOWNLOAD_FAILED = 3;

   private Context _context;
   private String _netURL = null; // path of the net-file
   private Handler _hdler = null; // call back function
   /**
    * Volatile so the loop in run sees a cancel set from another thread.
    */
   private volatile boolean _cancel = false;

   public FileDownloader(Context context, String filePath, Handler hdler) {
      this._context = context;
      this._netURL = filePath;
      this._hdler = hdler;
   }

   /**
    * get filename from pass-in net-file path
    */
   String getFileName(String url) {
      // Returns the text after the last '/' found at index 1 or later, or an empty string if there
      // is none.
      int len = url.length();
      for (int i = len - 1; i > 0; i--) {
         if (url.getBytes()[i] == '/') {
            return url.substring(i + 1);
         }
      }

      return "";
   }

   public void cancel() {
      this._cancel = true;
   }

   @Override
   public void run() {
      try {
         int numread = 0;
         URL sourceUrl = new URL(this._netURL);
         URLConnection conn = sourceUrl.openConnection();

         InputStream inputStream = conn.getInputStream();
         int fileSize = conn.getContentLength();

         // A missing length reads as -1, so unknown-size responses fail here along with anything
         // under 8096 bytes.
         if (fileSize < 8096) {
            this.sendMessage(FILE_DOWNLOAD_FAILED, null);
            return;
         }

         File root = new File("/sdcard/kbvoice");
         if (!root.exists())
            root.mkdirs();
         File dir = new File("/sdcard/kbvoice/download");
         if (!dir.exists())
            dir.mkdirs();

         String filename = this.getFileName(this._netURL);
         String savePath = "/sdcard/kbvoice/download/" + filename;
         System.out.println("download from " + this._netURL + ", local file="
               + savePath);

         File savefile = new File(savePath);
         if (savefile.exists()) {
            savefile.delete();
         }
         savefile.createNewFile();

         // Append mode adds nothing to old data because any earlier file was deleted and recreated
         // just above.
         FileOutputStream outputStream = new FileOutputStream(savePath, true);
         byte[] buffer = new byte[1024];
         int bytes_read = 0;
         int percent = 0;
         int prev = 0;
         while (!this._cancel && bytes_read < fileSize && numread != -1) {
            numread = inputStream.read(buffer);
            if (numread > -1) {
               outputStream.write(buffer, 0, numread);
               bytes_read += numread;
               // The long product avoids int overflow above about 21 million bytes; 512 of 1024
               // bytes gives 50, and a message goes out only when the percent rises, so at most
               // 100 progress messages.
               percent = (int) (((long) bytes_read * 100) / fileSize);
               if (percent > prev) {
                  this.sendMessage(FILE_DOWNLOADING, percent);
                  prev = percent;
               }
            }
         }

         outputStream.close();
         if (this._cancel) {
            if (savefile.exists())
               savefile.delete();
            System.out.println("User cancel download, delete file");
         } else if (bytes_read < fileSize) {
            this.sendMessage(FILE_DOWNLOAD_FAILED, null);
         } else {
            this.sendMessage(FILE_DOWNLOAD_COMPLETE, savePath);
         }
      } catch (Exception e) {
         this.sendMessage(FILE_DOWNLOAD_FAILED, null);
      }
   }

   /**
    * send message back to main thread
    */
   private void sendMessage(int msgWhat, int obj) {
      Message msg = new Message();
      msg.what = msgWhat;
      msg.obj = new Integer(obj);
      this._hdler.sendMessage(msg);
   }

   /**
    * send message back to main thread
    */
   private void sendMessage(int msgWhat, Object obj) {
      Message msg = new Message();
      msg.what = msgWhat;
      msg.obj = obj;
      this._hdler.sendMessage(msg);
   }

}
