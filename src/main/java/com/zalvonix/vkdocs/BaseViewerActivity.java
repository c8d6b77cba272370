/*
 * Base for document viewer screens that share download, share, copy-link and open actions for the
 * document at subDocId, or at absDocId when it is zero or more. downloadFile either joins a
 * download already listed in Docs or starts one. It then polls DownloadManager every 250 ms
 * through handler and reports each result to onDownloadProgress, which subclasses override. onStop
 * and cancelDownload clear the handler, which ends the polling.
 */
package com.zalvonix.vkdocs;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;

public class BaseViewerActivity extends AppCompatActivity {

  int subDocId;
  int absDocId;
  long downloadReference;
  boolean addedToMyDocs;
  boolean downloadInProgress;
  Handler handler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    handler = new Handler();
    addedToMyDocs = false;
    downloadInProgress = false;
  }

  @Override
  protected void onStop() {

    super.onStop();

    handler.removeCallbacksAndMessages(null);
  }

  public void addFileToMyDocs() {

    addedToMyDocs = true;

    Docs.addVKDoc(subDocId);
    Data.docsAdded.add(subDocId);
    DocsListFragment.adapter.notifyItemChanged(subDocId);

    Toast.makeText(this, R.string.search_doc_added, Toast.LENGTH_SHORT).show();
  }

  public void downloadFile() {

    // The lookup key is absDocId when it is zero or more, otherwise the negated id of the sub
    // document; id 42 is searched as -42.
    int localPosition = Docs.downloadDocIds
        .indexOf(absDocId > -1 ? absDocId
            : -Data.docsSubsetArray.get(subDocId).id);
    if (localPosition > -1) {
      downloadReference = Docs.downloadReferences.get(localPosition);
    } else {
      if (absDocId > -1) {
        downloadReference = Docs.downloadFile(absDocId, true, false, false);
      } else {
        downloadReference = Docs.downloadFile(subDocId, false, false, true);
      }
    }
    // The adapter's progress monitoring is started only for a newly started download, not for one
    // already in the lists.
    if (localPosition == -1) {
      DocsListRVAdapter.startMonitoringDownloadProgress();
    }

    downloadInProgress = true;

    handler.post(new Runnable() {

      @Override
      public void run() {

        // Looked up again on each tick, because the entry may have been removed meanwhile and then
        // gives -1, so the list updates below are skipped.
        int referenceId = Docs.downloadReferences.indexOf(downloadReference);

        // get download progress
        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        downloadQuery.setFilterById(downloadReference);
        Cursor downloadCursor = App.downloadManager.query(downloadQuery);
        downloadCursor.moveToFirst();
        int sizeSoFar = downloadCursor.getInt(
            downloadCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        int totalSize = downloadCursor.getInt(
            downloadCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

        // Fraction complete, for example 512 of 2048 bytes gives 0.25.
        float downloadProgress = (float) sizeSoFar / totalSize;

        downloadCursor.close();

        if (referenceId >= 0) {
          Docs.downloadProgress.set(referenceId, downloadProgress);
        }

        onDownloadProgress(downloadProgress, false);

        String localFilePath = (String) Data.getSubDocField(subDocId, Data.DOC_FIELD_LOCAL_PATH);
        // Finishing needs both a saved local path and all bytes received. Until then the same
        // runnable is posted again after 250 ms.
        if (!localFilePath.isEmpty() && sizeSoFar >= totalSize) {
          downloadInProgress = false;

          if (referenceId >= 0) {
            Docs.downloadReferences.remove(referenceId);
            Docs.downloadDocIds.remove(referenceId);
            Docs.downloadProgress.remove(referenceId);
          }

          onDownloadProgress(downloadProgress, true);
        } else {
          handler.postDelayed(this, 250);
        }

        // When all bytes have arrived but no path is saved yet, the path is stored from the
        // download reference and the list row is updated. The next tick then sees the path and
        // takes the finish branch above.
        if (localFilePath.isEmpty() && sizeSoFar == totalSize) {
          int localPosition = Docs.saveLocalFilePath(downloadReference);
          if (DocsListFragment.adapter != null) {
            DocsListFragment.adapter.markDocDownloaded(
                localPosition,
                localPosition != -1);
          }
        }
      }
    });
  }

  /**
   * No-op hook; taskFinished is true only on the last call for a download.
   */
  public void onDownloadProgress(float progress, boolean taskFinished) {
  }

  public void shareDoc() {

    // SendActivity receives a one-element array under "sub_doc_ids".
    int[] docs = {subDocId};
    Intent sendActivityIntent = new Intent(this, SendActivity.class);
    sendActivityIntent.putExtra("sub_doc_ids", docs);
    startActivity(sendActivityIntent);
  }

  public void copyURL() {

    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    ClipData clipData = ClipData
        .newPlainText("VK doc URL", Data.getSubDoc(subDocId).url);
    clipboard.setPrimaryClip(clipData);
    Toast.makeText(this, R.string.message_url_copied, Toast.LENGTH_SHORT).show();
  }

  public void cancelDownload() {

    // This only acts while this activity has a download running. It stops the polling, removes
    // the download from DownloadManager and from all three parallel lists at one index.
    if (downloadInProgress) {
      downloadInProgress = false;
      handler.removeCallbacksAndMessages(null);
      App.downloadManager.remove(downloadReference);

      int refPosition = Docs.downloadReferences.indexOf(downloadReference);
      if (refPosition > -1) {
        Docs.downloadReferences.remove(refPosition);
        Docs.downloadDocIds.remove(refPosition);
        Docs.downloadProgress.remove(refPosition);
      }
    }
  }

  /**
   * A missing file and a file no app can open get separate messages; a successful open shows none.
   */
  public void openExternal() {

    String filePathString = (String) Data.getSubDocField(subDocId, Data.DOC_FIELD_LOCAL_PATH);
    String fileExtension = (String) Data.getSubDocField(subDocId, Data.DOC_FIELD_EXT);
    File file = new File(filePathString);
    Boolean result = App.openFile(this, file, fileExtension);

    if (result == null) {
      Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
    } else if (!result) {
      Toast.makeText(this, R.string.file_cannot_open, Toast.LENGTH_SHORT).show();
    }
  }
}
