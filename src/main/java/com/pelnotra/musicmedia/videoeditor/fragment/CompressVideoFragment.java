/*
 * Scans one output folder for videos, shows them in a one-column list and answers the adapter's
 * play, share and delete callbacks. onCreateView empties the static videoPaths, fills it through
 * loadVideos and hands that list to CompressVideoAdapter2. Every callback receives a position and
 * reads the path at that index in videoPaths; delete removes both the file and the entry, then
 * asks the adapter to redraw.
 */
package com.pelnotra.musicmedia.videoeditor.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnotra.musicmedia.videoeditor.R;
import com.pelnotra.musicmedia.videoeditor.appmanager.MyApplication;

import app.mycreation.CompressVideoAdapter2;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the .mp4 files kept under the app-name/compressVideoLabel folder on external storage, and
 * handles play, share and delete taps from the adapter.
 */
public class CompressVideoFragment extends Fragment implements CompressVideoAdapter2.CompressVideoActionListener {

    RecyclerView recyclerView;
    CompressVideoAdapter2 adapter;

    /**
     * Static, so every instance of this fragment shares one list; onCreateView clears it before
     * each scan.
     */
    public static ArrayList<String> videoPaths = new ArrayList<>();
    private TextView emptyText;

    /**
     * Walks the folder's entries from last to first and keeps the paths over 1024 bytes that
     * contain ".mp4". When the folder does not exist or is not a directory, listFiles returns
     * null, so only a message is printed and the list stays empty.
     */
    private void loadVideos(File folder) {
        File[] filesInFolder = folder.listFiles();
        if (filesInFolder != null) {
            for (int i = filesInFolder.length - 1; i >= 0; i--) {
                File file = filesInFolder[i];
                String path = file.toString();
                Log.d(file.length() + "", file.length() + "");
                // Files of 1 KB or less are treated as broken videos
                if (file.length() <= 1024) {
                    Log.e("Invalid Video", "Delete Video");
                } else if (file.toString().contains(".mp4")) {
                    // The test is on the whole path string, so ".mp4" anywhere in it counts, not
                    // only as the extension.
                    videoPaths.add(path);
                    // Sorting and then reversing after each add leaves the list in descending path
                    // order, e.g. a.mp4, c.mp4, b.mp4 end up as c.mp4, b.mp4, a.mp4.
                    Collections.sort(videoPaths);
                    Collections.reverse(videoPaths);
                }

                System.out.println(path);
            }
        } else {
            System.out.println("Empty Folder");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compress_video, container, false);
        emptyText = (TextView) view.findViewById(R.id.compress_video_text);
        // The static list outlives the view, so without this step returning to the screen would
        // list each video twice.
        videoPaths.clear();
        // The folder is external storage, then the app's name, then
        // MyApplication.compressVideoLabel, joined by the platform separator.
        loadVideos(new File(Environment.getExternalStorageDirectory()
                + File.separator + getActivity().getString(R.string.app_name)
                + File.separator + MyApplication.compressVideoLabel
                + File.separator));
        recyclerView = (RecyclerView) view.findViewById(R.id.compress_video_mycreation);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        // The adapter is handed videoPaths itself, the same list that onItemDelete later removes
        // from before calling notifyDataSetChanged.
        adapter = new CompressVideoAdapter2(getActivity(), CompressVideoFragment.this, CompressVideoFragment.videoPaths);
        recyclerView.setAdapter(adapter);
        // The empty message and the list are switched only here, once per view; a later delete of
        // the last item shows a toast instead.
        if (videoPaths.size() <= 0) {
            emptyText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onItemPlay(int position) {
        // Allow file:// URIs to be handed to other apps on Android 7+
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                // The method is found by name through reflection; any failure is only printed, and
                // the view intent below is still sent.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(videoPaths.get(position))), "video/*");
        startActivity(intent);
    }

    @Override
    public void onItemShare(int position) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        // The extra text names the app and a store page built from this package's name; the video
        // itself goes as EXTRA_STREAM.
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name) + " Create By : https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPaths.get(position))));
        startActivity(Intent.createChooser(shareIntent, "Share Video using"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onItemDelete(final int position) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Are you sure you want delete this?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(videoPaths.get(position));
                if (file.exists()) {
                    file.delete();
                }
                // The entry is removed whether or not the file still existed.
                videoPaths.remove(position);
                // Redraws every row, since each item after the removed position moves up by one.
                adapter.notifyDataSetChanged();

                if (videoPaths.size() == 0) {
                    Toast.makeText(getContext(), "No Video Found..", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
