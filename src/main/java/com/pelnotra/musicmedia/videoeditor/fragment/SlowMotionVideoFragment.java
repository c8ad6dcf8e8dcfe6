/*
 * Builds the slow-motion screen from a directory scan and routes item actions from the adapter
 * back to files on disk. onCreateView empties the shared static videoPaths, fills it via
 * loadVideos, and gives that same list to the adapter. The play, share and delete callbacks all
 * look up their file through videoPaths.get(position), so they depend on the list and the adapter
 * rows sharing one order. Delete keeps them aligned by removing the list entry and then notifying
 * the adapter.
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

import app.mycreation.CompressVideoItemAdapter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows .mp4 files from the app-name/slowMotionVideoLabel folder on external storage as a one-column
 * list, and acts on play, share and delete callbacks from the item adapter.
 */
public class SlowMotionVideoFragment extends Fragment implements CompressVideoItemAdapter.CompressVideoItemActionListener {

    RecyclerView recyclerView;
    CompressVideoItemAdapter adapter;

    /**
     * One static list serves all instances and survives view recreation; it is cleared at the
     * start of onCreateView, so each view shows a fresh scan.
     */
    public static ArrayList<String> videoPaths = new ArrayList<>();
    private TextView emptyText;

    /**
     * Entries of 1024 bytes or less are logged and skipped, not deleted. Larger entries are kept
     * when their path contains ".mp4". If listFiles returns null because the folder is missing, is
     * not a directory or cannot be read, only a message is printed.
     */
    private void loadVideos(File folder) {
        File[] filesInFolder = folder.listFiles();
        if (filesInFolder != null) {
            // The reverse walk does not decide the final order, since the list is re-sorted on
            // every add.
            for (int i = filesInFolder.length - 1; i >= 0; i--) {
                File file = filesInFolder[i];
                String path = file.toString();
                Log.d(file.length() + "", file.length() + "");
                // Files of 1 KB or less are treated as broken videos
                if (file.length() <= 1024) {
                    Log.e("Invalid Video", "Delete Video");
                } else {
                    // Matches ".mp4" anywhere in the path, not only at its end.
                    if (file.toString().contains(".mp4")) {
                        videoPaths.add(path);
                        // Ascending sort plus reverse gives descending string order: adding x.mp4
                        // then m.mp4 yields [x.mp4, m.mp4].
                        Collections.sort(videoPaths);
                        Collections.reverse(videoPaths);
                    }
                }

                System.out.println(path);
            }
        } else {
            System.out.println("Empty Folder");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slow_motion, container, false);
        emptyText = (TextView) view.findViewById(R.id.slow_motion_video_text);
        videoPaths.clear();
        // Scans external-storage-root/app_name/slowMotionVideoLabel/ before the adapter is built,
        // so the adapter starts with the loaded paths.
        loadVideos(new File(Environment.getExternalStorageDirectory()
                + File.separator + getActivity().getString(R.string.app_name)
                + File.separator + MyApplication.slowMotionVideoLabel
                + File.separator));
        recyclerView = (RecyclerView) view.findViewById(R.id.slow_motion_video_mycreation);
        recyclerView.setHasFixedSize(true);
        // One column, so each video takes a full row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        // Passing this fragment as the listener sends the adapter's item actions to the onItem
        // methods here.
        adapter = new CompressVideoItemAdapter(getActivity(), SlowMotionVideoFragment.this, videoPaths);
        recyclerView.setAdapter(adapter);
        // Visibility is decided once from the scan result; later deletes do not change it.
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
                // Reflective lookup and static call; if either step fails, the exception is
                // printed and playback is still attempted.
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
        // The text extra joins the app name with a store link for this package.
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name) + " Create By : https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPaths.get(position))));
        // A chooser forces the app picker instead of using a default share target.
        startActivity(Intent.createChooser(shareIntent, "Share Video using"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemDelete(final int position) {

        // The file is only touched after the user confirms; the final position is read inside the
        // YES handler.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Are you sure you want delete this?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(videoPaths.get(position));
                if (file.exists()) {
                    // The outcome of delete() is not checked.
                    file.delete();
                }
                // The entry is removed even if the file was already gone; later indexes shift down
                // by one, and notifyDataSetChanged refreshes every row.
                videoPaths.remove(position);
                adapter.notifyDataSetChanged();

                // A toast is the only signal that the last video was removed.
                if (videoPaths.size() == 0) {
                    Toast.makeText(getContext(), "No Video Found..", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses the dialog and leaves both the file and videoPaths unchanged.
                dialog.cancel();
            }
        });
        builder.show();
    }
}
