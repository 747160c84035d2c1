/*
 * Downloads an update package and hands it to the system installer, with a retry button for
 * failures. onCreate wires the retry button to start a DownloadTask and then clicks it
 * programmatically, so the first attempt starts at once. The task streams the file into the public
 * Downloads folder on a background thread and posts progress to the bar; it then starts the
 * install intent. onPostExecute closes the screen on success, or shows the error text and the
 * retry button again.
 */
package com.ua.obvalin.rnet.activities.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnetmplayer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateActivity extends AppCompatActivity {

    private final String TAG = "UpdateActivity";
    private TextView statusText;
    private Button retryButton;
    private Button closeButton;
    private Button downloadButton;
    private ProgressBar progressBar;
    /**
     * Holds the activity itself so the inner task can pass it to FileProvider.
     */
    private Context context = this;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_page);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        statusText = (TextView) findViewById(R.id.text);
        retryButton = (Button) findViewById(R.id.button_retry);
        downloadButton = (Button) findViewById(R.id.button_download_in_no_connection);
        closeButton = (Button) findViewById(R.id.button_close);
        downloadButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every attempt, the first one included, runs AppUtils.setupActivity, hides the
                // retry button and resets the status text before starting a new task.
                AppUtils.setupActivity(UpdateActivity.this);
                retryButton.setVisibility(View.INVISIBLE);
                statusText.setText(R.string.wait_download);
                new DownloadTask().execute();
            }
        });
        // Triggers the first download without user input.
        retryButton.performClick();
    }


    private class DownloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Also serves as the success flag: it is non-null after the background work only if
         * nothing threw, because the catch block resets it to null.
         */
        File apkFile = null;

        @Override
        protected Void doInBackground(Void... voids) {
            String[] urlSegments = "https://media.example/updates/player.apk".split("/");
            // The local name is the last "/"-separated segment of the download URL, so the file
            // keeps the remote file name inside Downloads.
            String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + urlSegments[urlSegments.length - 1];
            try {
                URL url = new URL("https://media.example/updates/player.apk");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                final int totalLength = urlConnection.getContentLength();
                apkFile = new File(fileName);
                // Any earlier copy is deleted so the new download starts from an empty file.
                if (apkFile.exists()) {
                    apkFile.delete();
                    Log.e(TAG, "File Created");
                }

                FileOutputStream fos = new FileOutputStream(apkFile);
                InputStream is = urlConnection.getInputStream();

                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                long downloaded = 0;
                // Reads 1 KB at a time and posts the percentage to the UI thread; 512,000 of
                // 1,024,000 bytes gives 50.
                while ((bytesRead = is.read(buffer)) != -1) {
                    downloaded += bytesRead;
                    // A final copy is needed because the Runnable can only capture effectively
                    // final locals.
                    final long downloadingNow = downloaded;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A negative length means the server sent no size, so the bar switches
                            // to indeterminate.
                            progressBar.setIndeterminate(totalLength < 0);
                            progressBar.setProgress((int) (downloadingNow * 100 / totalLength));
                        }
                    });
                    fos.write(buffer, 0, bytesRead);
                }
                fos.close();
                is.close();

                Intent intent;
                // From API 23 the file is shared through FileProvider with the authority
                // "diaprovider" plus a read grant; older versions pass a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    Uri apkURI = FileProvider.getUriForFile(
                            context,
                            "diaprovider",
                            apkFile);
                    intent.setData(apkURI);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(Uri.fromFile(apkFile));
                    startActivity(intent);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, whether during the connection, the write or the intent, lands here
                // and marks the attempt as failed for onPostExecute.
                apkFile = null;
                Log.e(TAG, "Download Error Exception " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                // On success the activity finishes right after setting the status, so the
                // installer screen is what remains.
                if (apkFile != null) {
                    statusText.setText(R.string.complete_download);
                    finish();
                } else {
                    statusText.setText(R.string.error_download);
                    retryButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(v);
        }
    }
}
