/*
 * Lets the user place image stickers and styled text over a playing video, then burns them into a
 * new MP4 with FFmpeg and opens the share screen with the result. The input path arrives in the
 * "filepath" extra, and onCreate loads it into the VideoView. A handler runnable keeps the seek
 * bar and time labels in step every 100 ms. Stickers and text each become a StickerView in
 * stickerContainer; on Done the container is snapshotted, cut to the video's rectangle, saved as a
 * PNG and overlaid by FFmpeg. Export progress divides FFmpeg's reported "time=" by
 * estimatedSeconds, which formatDuration2 must set before the command runs.
 */
package com.pelnotra.musicmedia.videoeditor.editor_activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.pelnotra.musicmedia.videoeditor.R;
import com.pelnotra.musicmedia.videoeditor.activity.BaseActivity;
import com.pelnotra.musicmedia.videoeditor.activity.ShareVideoActivity;
import com.pelnotra.musicmedia.videoeditor.appmanager.MyApplication;

import adapters.ColorAdapter;
import adapters.FontAdapter;
import adapters.StickerAdapter;
import utils.AppUtils;
import widgets.StickerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Pattern;

import me.grantland.widget.AutofitTextView;

public class AddWaterMarkVideoActivity extends BaseActivity {

    private static final String TAG = AddWaterMarkVideoActivity.class.getSimpleName();

    /**
     * Expected export length in seconds, written by formatDuration2 and read by the progress
     * callback in executeFfmpeg. It is static, so the last video measured by any caller decides
     * it; zero turns progress reporting off.
     */
    static long estimatedSeconds;
    /**
     * Last sticker image decoded from the sticker assets, kept in a static field so it outlives
     * the picker dialog that produced it.
     */
    public static Bitmap stickerBitmap;
    private Dialog textDialog;
    private ImageView changeTextButton;
    private ImageView changeFontButton;
    private ImageView changeColorButton;
    private ImageView circleButton;
    private ImageView alignButton;
    private ImageView closeButton;
    private ImageView doneTextButton;
    private EditText editText;
    /**
     * Live preview of the text being typed. Its drawing cache becomes the text sticker's bitmap,
     * so shadow, gravity, colour and typeface set on it all show in the final image.
     */
    private AutofitTextView previewText;
    private RecyclerView fontRecyclerView;
    private String[] fontNames;
    private String[] colors;
    /**
     * textValue, fontPath and textColor hold the last non-empty values passed to applyTextStyle.
     */
    private String textValue;
    private String fontPath;
    private String textColor;
    private Bitmap textBitmap;
    private String filePath;
    private ImageView playPauseButton;
    /**
     * captureCanvas and captureBitmap are static and replaced on every viewToBitmap call. A bitmap
     * returned earlier stays valid, but these fields then point to the newest capture.
     */
    public static Canvas captureCanvas;
    public static Bitmap captureBitmap;
    /**
     * Absolute path of the PNG layer written by overlayStickerOnVideo, which is then handed to
     * FFmpeg as its second input.
     */
    private String stickerPath;
    private SeekBar seekBar;
    private String[] stickerFiles;
    /**
     * Name of the last export, built from the current time in milliseconds. It stays null until an
     * export starts, and onBackPressed deletes the file it names.
     */
    private String outputFileName;
    private File outputDir;
    private File outputFile;
    private MyApplication app;
    private long videoSize;
    private TextView currentTimeText;
    private TextView endTimeText;
    private RelativeLayout surfaceLayout;
    private ImageView cancelButton;
    private ImageView doneButton;
    FrameLayout stickerContainer;
    private StickerView currentSticker;
    public VideoView videoView;
    LinearLayout stickerMenu;
    LinearLayout textMenu;
    /**
     * Playback position saved in onPause and restored in onResume.
     */
    private int currentPosition;
    private Uri videoUri;
    private String videoPath;
    private int duration = 0;
    /**
     * needsSeek makes the first play press jump to seekPosition once; after that, play resumes
     * wherever the player stopped.
     */
    private int seekPosition = 0;
    private boolean needsSeek = true;
    /**
     * Created while the activity is constructed on the main thread, so progressRunnable runs on
     * the UI thread and may touch views directly.
     */
    private final Handler handler = new Handler();
    /**
     * Stickers in the order they were added. onBringToFront moves a sticker to the end, so the
     * last entry counts as the front one.
     */
    private ArrayList<View> stickerViews = new ArrayList<>();

    /**
     * Renders a view into a new ARGB_8888 bitmap. A view that has never been measured, such as a
     * fresh ImageView not yet in a layout, is measured and laid out at the origin at its measured
     * size. A view that already has a size is laid out again at its current bounds, so its
     * on-screen place does not change.
     */
    public static Bitmap viewToBitmap(View view) {
        if (view.getMeasuredHeight() <= 0) {
            view.measure(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            captureBitmap = Bitmap.createBitmap(
                    view.getMeasuredWidth(),
                    view.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888
            );

            captureCanvas = new Canvas(captureBitmap);
            view.layout(
                    0,
                    0,
                    view.getMeasuredWidth(),
                    view.getMeasuredHeight()
            );

        } else {
            captureBitmap = Bitmap.createBitmap(
                    view.getWidth(),
                    view.getHeight(),
                    Bitmap.Config.ARGB_8888
            );

            captureCanvas = new Canvas(captureBitmap);
            view.layout(
                    view.getLeft(),
                    view.getTop(),
                    view.getRight(),
                    view.getBottom()
            );
        }

        view.draw(captureCanvas);
        return captureBitmap;
    }
    /**
     * Draws the container and all its children at the container's current size.
     * Bitmap.createBitmap throws if the width or height is zero, so this is only usable once the
     * layout has run.
     */
    private Bitmap layoutToBitmap(FrameLayout frameLayout) {
        Bitmap bitmap = Bitmap.createBitmap(frameLayout.getWidth(), frameLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        frameLayout.draw(canvas);
        return bitmap;
    }

    /**
     * Only one sticker shows its edit frame at a time: the previous one is switched off before the
     * new one is switched on.
     */
    private void setCurrentSticker(StickerView stickerView) {
        if (currentSticker != null) {
            currentSticker.setInEdit(false);
        }
        currentSticker = stickerView;
        currentSticker.setInEdit(true);
    }

    /**
     * An empty string means "leave as is". A colour swatch click calls this as ("#e60012", "",
     * ""), which changes only the colour. A font click passes just an asset path such as
     * "fonts/x.ttf", which changes only the typeface.
     */
    private void applyTextStyle(String color, String path, String text) {
        if (!text.equals("")) {
            previewText.setText(text);
            editText.setText(text);
            textValue = text;
        }
        if (!color.equals("")) {
            // Color.parseColor throws on a string it cannot read. The colors array holds only
            // "#rrggbb" values, which it accepts.
            previewText.setTextColor(Color.parseColor(color));
            textColor = color;
        }
        if (!path.equals("")) {
            previewText.setTypeface(Typeface.createFromAsset(getAssets(), path));
            fontPath = path;
        }
    }

    FFmpeg ffmpeg;

    /**
     * Runs one FFmpeg command without waiting. Its callbacks show and hide the loading view, turn
     * "time=" output into a percentage, and on success open ShareVideoActivity with the new file.
     * initFfmpeg must have set the ffmpeg field before this is called.
     */
    private void executeFfmpeg(final String[] command)
    {
        try {
            ExecuteBinaryResponseHandler responseHandler = new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String message)
                {
                    Log.e(TAG, "onSuccess: "+message );
                    // On success the share screen opens with request code 123, which
                    // onActivityResult checks.
                    Intent shareIntent = new Intent(AddWaterMarkVideoActivity.this, ShareVideoActivity.class);
                    shareIntent.putExtra("filepath", String.valueOf(outputFile));
                    startActivityForResult(shareIntent, 123);
                }
                @Override
                public void onStart() {
                    Log.d(TAG, "Started command : ffmpeg " + command);
                    setLoadingVisible(true);
                }
                @Override
                public void onProgress(String message) {
                    Log.d(TAG, "Started command : ffmpeg " + command);
                    Scanner scanner = new Scanner(message);

                    // Pulls the value that follows "time=" in the message, such as "00:01:30.50".
                    // A message without that value, or with "time=N/A", leaves outTime null, and
                    // the progress stays as it was.
                    String outTime = scanner.findWithinHorizon(Pattern.compile("(?<=time=)[\\d:.]+"), 0);
                    if (outTime != null) {
                        // Worked example: "00:01:30.50" splits into 0, 1 and 30.50, giving 0*3600
                        // + 1*60 + 30.5 = 90.5 s. A 90 s clip has estimatedSeconds 93, so progress
                        // is (int)(90.5 / 93 * 100) = 97.
                        String inTime[] = outTime.split(":");

                        if (estimatedSeconds != 0) {
                            float current = (Integer.parseInt(inTime[0]) * 3600) + (Integer.parseInt(inTime[1]) * 60) + Float.parseFloat(inTime[2]);
                            // current is a float, so the division is done in floating point and
                            // not cut down to whole seconds before scaling to a percentage.
                            int in = (int) ((current / estimatedSeconds) * 100);
                            updateProgress(in);
                        }
                    }



                }

                @Override
                public void onFailure(String message) {
                    Log.e(TAG, "onFailure: "+message );
                    setLoadingVisible(false);
                }

                @Override
                public void onFinish()
                {
                    // Runs after success and failure alike, so it only hides loading.
                    Log.d(TAG, "Finished command : ffmpeg " + command);
                    setLoadingVisible(false);
                 }
            };

            // A command exception is logged and its message shown; the loading indicator is never
            // shown for that attempt.
            ffmpeg.execute(command, responseHandler);
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reads the duration of a video file in milliseconds and returns it as mm:ss, or hh:mm:ss when
     * there is at least one hour. As a side effect it sets estimatedSeconds to the length plus a
     * small margin. It returns null on any exception, such as a missing file or missing metadata,
     * and then leaves estimatedSeconds unchanged.
     */
    public static String formatDuration2(File videoFile) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(videoFile.getPath());
            long durationInMs = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            mmr.release();
            long duration = durationInMs / 1000;
            // Hours are taken modulo 24, so a 25-hour file shows as 01:00:00. Example: 3725 s
            // gives h=1, m=2, s=5, so "01:02:05" and estimatedSeconds = 3725 + 2 = 3727.
            long h = duration / 3600 % 24;
            long m = duration / 60 % 60;
            long s = duration % 60;
            String durationValue;
            if (h == 0) {
                // Example: 95000 ms gives 95 s, so h=0, m=1, s=35. The result is "01:35" and
                // estimatedSeconds = 35 + 60 + 3 = 98.
                estimatedSeconds = (s + (m * 60)) + 3;
                durationValue = String.format("%02d:%02d", m, s);
            } else {
                estimatedSeconds = (s + (m * 60) + (h * 3600)) + 2;
                durationValue = String.format("%02d:%02d:%02d", h, m, s);
            }
            return durationValue;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Saves the overlay bitmap as a PNG with a fixed name, so each export replaces the previous
     * layer. It then records the path, refreshes estimatedSeconds, picks a timestamped output file
     * and starts the FFmpeg overlay. The bitmap is expected to match the video view's size,
     * because FFmpeg stretches it to the video's frame size.
     */
    private void overlayStickerOnVideo(Bitmap bitmap) {
        if (!AppUtils.stickerDir.exists()) {
            AppUtils.stickerDir.mkdirs();
        }

        String tempname = "stickerimage";
        String filename = tempname + ".png";

        // The old layer is removed first, so a failed write cannot leave the previous export's
        // stickers on disk to be burned in again.
        if (new File(AppUtils.stickerDir, filename).exists()) {
            new File(AppUtils.stickerDir, filename).delete();
        }
        File file = new File(AppUtils.stickerDir, filename);
        file.renameTo(file);
        String path = AppUtils.stickerDir.getAbsolutePath();
        stickerPath = path + "/" + filename;

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();

            // Registers the PNG with the media scanner. No completion callback is given, and the
            // export does not wait for the scan.
            MediaScannerConnection.scanFile(
                    this,
                    new String[]{stickerPath},
                    new String[]{
                            "image/*"
                    },
                    null);
            // The command below reads the path back through app.getSelectedPath(), so this must
            // run before the command is built.
            app.setSelectedPath(stickerPath);
        } catch (Exception e) {
            // Without the layer there is nothing to burn, so no export starts.
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // refreshes estimatedSeconds for the progress reporting
        formatDuration2(new File(filePath));
        // A millisecond timestamp gives every export its own name, such as 1700000000000.mp4, so
        // earlier exports are not overwritten.
        outputFileName = System.currentTimeMillis() + ".mp4";
        outputFile = new File(outputDir, outputFileName);



        // Stops the preview so playback does not compete with the encode.
        videoView.pause();
        // -y overwrites an existing output without asking. scale2ref stretches the PNG, which
        // covers the video on screen, to the video's own frame size, and overlay=0:0 draws it with
        // its top-left corner on the video's top-left corner.
        String[] command = {"-y", "-i", filePath, "-i", app.getSelectedPath(), "-filter_complex", "[1:v][0:v]scale2ref[layer][video];[video][layer]overlay=0:0", outputFile.getAbsolutePath()};

        executeFfmpeg(command);
    }
    /**
     * Does the same as setCurrentSticker: it clears edit mode on the old current sticker and
     * enables it on the new one.
     */
    private void selectSticker(StickerView stickerView) {
        if (currentSticker != null) {
            currentSticker.setInEdit(false);
        }
        currentSticker = stickerView;
        currentSticker.setInEdit(true);
    }
    /**
     * Wraps a bitmap in a StickerView that fills the container, registers it and makes it the
     * current sticker. Removal takes it out of both stickerViews and the container. Selection
     * moves edit mode to the tapped sticker.
     */
    private void addStickerView(Bitmap bitmap) {
        final StickerView stickerView = new StickerView(this);
        stickerView.setBitmap(bitmap);
        stickerView.setOperationListener(new StickerView.StickerListener() {

            @Override
            public void onRemoved() {
                stickerViews.remove(stickerView);
                stickerContainer.removeView(stickerView);
            }

            @Override
            public void onSelected(StickerView stickerView) {
                // currentSticker is never null here, because this sticker was made current when it
                // was added.
                currentSticker.setInEdit(false);
                currentSticker = stickerView;
                currentSticker.setInEdit(true);
            }

            @Override
            public void onBringToFront(StickerView stickerView) {
                // Example: with stickers [A, B, C], bringing A to front gives [B, C, A]. Only this
                // list changes here; the container's child order is not touched by this code.
                int index = stickerViews.indexOf(stickerView);
                if (index == stickerViews.size() - 1) {
                    return;
                }
                StickerView last = (StickerView) stickerViews.remove(index);
                stickerViews.add(stickerViews.size(), last);
            }
        });
        stickerContainer.addView(stickerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        stickerViews.add(stickerView);
        selectSticker(stickerView);
    }
    /**
     * Builds a new full-screen text editor dialog on each call and rebinds editText and
     * previewText to its views. Typing mirrors into the preview. The toolbar shows the keyboard,
     * lists fonts or colours in the shared RecyclerView, toggles a shadow and cycles alignment.
     * Done turns the preview into a cropped bitmap and adds it as a sticker.
     */
    private void showTextDialog() {
        textDialog = new Dialog(this);
        textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        textDialog.setContentView(R.layout.text_dialog);
        textDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        editText = textDialog.findViewById(R.id.edtext);
        previewText = textDialog.findViewById(R.id.afltext);
        editText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                previewText.setText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        fontRecyclerView = textDialog.findViewById(R.id.rvtext);
        changeTextButton = textDialog.findViewById(R.id.ivchangetext);
        changeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may
                // decline.
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        changeFontButton = textDialog.findViewById(R.id.ivchangefont);
        changeFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                fontRecyclerView.setVisibility(View.VISIBLE);
                // The same RecyclerView shows both fonts and colours; each button sets a new
                // layout manager and adapter, replacing whatever was shown before.
                fontRecyclerView.setLayoutManager(new LinearLayoutManager(AddWaterMarkVideoActivity.this, LinearLayoutManager.HORIZONTAL, false));
                loadFonts();
            }
        });
        changeColorButton = textDialog.findViewById(R.id.ivchangecolor);
        changeColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                fontRecyclerView.setLayoutManager(new LinearLayoutManager(AddWaterMarkVideoActivity.this, LinearLayoutManager.HORIZONTAL, false));
                ColorAdapter colorAdapter = new ColorAdapter(colors, AddWaterMarkVideoActivity.this);
                fontRecyclerView.setAdapter(colorAdapter);
                colorAdapter.setColorClickListener(new ColorAdapter.ColorClickListener() {
                    @Override
                    public void onColorClick(View view, String color) {
                        applyTextStyle(color, "", "");
                    }
                });

            }
        });
        circleButton = textDialog.findViewById(R.id.ivcircle);
        // The tag holds the shadow state: 0 is off and 1 is on. A shadow with radius 0 and offset
        // 0 clears the effect again.
        circleButton.setTag(0);
        circleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (circleButton.getTag().equals(0)) {
                    circleButton.setImageResource(R.drawable.iccirclepressed);
                    circleButton.setTag(1);
                    previewText.setShadowLayer(1.6f, 4, 4, Color.WHITE);
                } else {
                    if (circleButton.getTag().equals(1)) {
                        circleButton.setTag(0);
                        circleButton.setImageResource(R.drawable.iccircle);
                        previewText.setShadowLayer(0, 0, 0, Color.WHITE);
                    }
                }
            }
        });
        alignButton = textDialog.findViewById(R.id.ivalign);
        // The tag holds the next alignment to apply. Tag 1 starts the cycle, so presses go left
        // (tag 2), right (tag 3), centre (back to 1).
        alignButton.setTag(1);
        alignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alignButton.getTag().equals(1)) {
                    previewText.setGravity(Gravity.LEFT);
                    alignButton.setImageResource(R.drawable.icalignleft);
                    alignButton.setTag(2);
                } else if (alignButton.getTag().equals(2)) {
                    previewText.setGravity(Gravity.RIGHT);
                    alignButton.setImageResource(R.drawable.icalignright);
                    alignButton.setTag(3);
                } else if (alignButton.getTag().equals(3)) {
                    previewText.setGravity(Gravity.CENTER);
                    alignButton.setImageResource(R.drawable.iccentertextalignment);
                    alignButton.setTag(1);
                }
            }
        });
        closeButton = textDialog.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textDialog.dismiss();
            }
        });
        doneTextButton = textDialog.findViewById(R.id.done);
        // The drawing cache must be on before buildDrawingCache can supply a bitmap of the
        // preview.
        previewText.setDrawingCacheEnabled(true);
        doneTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!previewText.getText().toString().isEmpty()) {
                    ImageView imageView = new ImageView(AddWaterMarkVideoActivity.this);
                    // The cache bitmap goes through a throwaway ImageView and viewToBitmap, taking
                    // the unmeasured branch, then cropTransparentBorders trims it. That method
                    // returns null when every pixel is transparent.
                    previewText.buildDrawingCache();
                    imageView.setImageBitmap(previewText.getDrawingCache());
                    textBitmap = viewToBitmap(imageView);
                    textBitmap = cropTransparentBorders(textBitmap);
                    // Caching is switched off after use. Since each dialog has a new preview view,
                    // the next dialog turns it on again.
                    previewText.setDrawingCacheEnabled(false);

                    InputMethodManager inputMethodManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    setResult(RESULT_OK);
                    textDialog.dismiss();
                    final StickerView stickerView = new StickerView(AddWaterMarkVideoActivity.this);
                    stickerView.setBitmap(textBitmap);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                    stickerContainer.addView(stickerView, params);
                    stickerViews.add(stickerView);
                    // The sticker is added before its listener is set, so callbacks are only wired
                    // once it is already visible and current.
                    stickerView.setInEdit(true);
                    setCurrentSticker(stickerView);
                    stickerView.setOperationListener(new StickerView.StickerListener() {

                        @Override
                        public void onRemoved() {
                            stickerViews.remove(stickerView);
                            stickerContainer.removeView(stickerView);
                        }

                        @Override
                        public void onSelected(StickerView stickerView) {
                            currentSticker.setInEdit(false);
                            currentSticker = stickerView;
                            currentSticker.setInEdit(true);
                        }

                        @Override
                        public void onBringToFront(StickerView stickerView) {
                            int index = stickerViews.indexOf(stickerView);
                            if (index == stickerViews.size() - 1) {
                                return;
                            }
                            StickerView last = (StickerView) stickerViews.remove(index);
                            stickerViews.add(stickerViews.size(), last);
                        }
                    });
                } else {
                    Toast.makeText(AddWaterMarkVideoActivity.this, "Please Add Text...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        textDialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = textDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }
    /**
     * Hides the keyboard from whichever view has focus. It does nothing when no view has focus.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Lists the asset folder "fonts" and prefixes each name with "fonts/", giving full asset paths
     * that Typeface.createFromAsset in applyTextStyle can open. If listing fails and fontNames was
     * never set, no adapter is attached.
     */
    private void loadFonts() {
        try {
            fontNames = getAssets().list("fonts");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fontNames != null) {
            for (int i = 0; i < fontNames.length; i++) {
                fontNames[i] = "fonts/" + fontNames[i];
            }
            FontAdapter fontAdapter = new FontAdapter(fontNames, this);
            fontRecyclerView.setAdapter(fontAdapter);
            fontAdapter.setFontClickListener(new FontAdapter.FontClickListener() {
                @Override
                public void onFontClick(View view, String path) {
                    applyTextStyle("", path, "");
                }
            });
        }
    }
    /**
     * Turns off the edit frame on the current sticker, so taps on the background and the export
     * snapshot show plain stickers.
     */
    private void clearStickerEdit() {
        if (currentSticker != null) {
            currentSticker.setInEdit(false);
        }
    }
    /**
     * Loads the FFmpeg binary for this device. Both a load failure and an unsupported device show
     * a dialog that can only close the activity, so export is never tried without a binary.
     */
    private void initFfmpeg()
    {
        try {
            ffmpeg = FFmpeg.getInstance(this);
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showUnsupportedDialog();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedDialog();
        }
    }
    private void showUnsupportedDialog() {
        // Cannot be cancelled, so OK is the only way out and it always finishes the activity.
        new AlertDialog.Builder(AddWaterMarkVideoActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.device_not_supported))
                .setMessage(getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AddWaterMarkVideoActivity.this.finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Pauses if playing; otherwise it seeks once to seekPosition on the first play, sets the pause
     * icon and starts playback. The branch on videoPath runs the same steps either way.
     */
    private void togglePlayPause() {

        if (videoPath != null ) {
            if (videoView.isPlaying()) {
                videoView.pause();
                playPauseButton.setImageResource(R.drawable.play);
            } else {
                if (needsSeek) {
                    needsSeek = false;
                    videoView.seekTo(seekPosition);
                }
                playPauseButton.setImageResource(R.drawable.pause);
                startPlayback();
            }
        }else {
            if (videoView.isPlaying()) {
                videoView.pause();
                playPauseButton.setImageResource(R.drawable.play);
            } else {
                if (needsSeek) {
                    needsSeek = false;
                    videoView.seekTo(seekPosition);
                }
                playPauseButton.setImageResource(R.drawable.pause);
                startPlayback();
            }
        }

    }

    /**
     * Each call posts another progress update, so the bar starts moving as soon as playback
     * starts.
     */
    private void startPlayback() {
        videoView.start();
        startProgressUpdates();
        playPauseButton.setImageResource(R.drawable.pause);
    }
    private void startProgressUpdates() {
        handler.postDelayed(progressRunnable, 100);
    }

    /**
     * Scans every pixel for alpha above zero and crops to the smallest rectangle holding them.
     * Example: in a 10x10 bitmap with visible pixels only at (2,3) and (5,7), minX=2, maxX=5,
     * minY=3, maxY=7, so the crop starts at (2,3) and is 4 wide and 5 high. It costs one getPixel
     * per pixel.
     */
    Bitmap cropTransparentBorders(Bitmap source) {
        int minX = source.getWidth(), minY = source.getHeight(), maxX = -1, maxY = -1;
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                // Colours are packed as ARGB ints, so alpha is the top byte; the mask removes sign
                // bits carried in by the shift.
                int alpha = (source.getPixel(x, y) >> 24) & 255;
                if (alpha > 0)   // pixel is not 100% transparent
                {
                    if (x < minX)
                        minX = x;
                    if (x > maxX)
                        maxX = x;
                    if (y < minY)
                        minY = y;
                    if (y > maxY)
                        maxY = y;
                }
            }
        }
        // The start values (width, height, -1, -1) are only overtaken when some pixel is visible.
        // If none is, max stays below min.
        if ((maxX < minX) || (maxY < minY))
            return null; // Bitmap is entirely transparent

        // crop bitmap to non-transparent area and return:
        return Bitmap.createBitmap(source, minX, minY, (maxX - minX) + 1, (maxY - minY) + 1);
    }

    @Override
    public void onBackPressed() {
        // Deletes the last export made on this screen. Before any export, outputFileName is null,
        // so the path ends in "null" and delete just returns false.
        File file = new File(outputDir + "/" + outputFileName);
        file.delete();
        setResult(RESULT_OK);
        finish();
    }
    /**
     * Points the player at the video and starts it at once. videoSize is read from the file length
     * only the first time; File.length returns 0 for a missing path, so a later call would read it
     * again.
     */
    public void loadVideo(Uri uri) {
        videoUri = uri;
        if (this.videoSize == 0) {
            this.videoSize = new File(videoUri.getPath()).length();
        }
        videoView.setVideoURI(videoUri);
        videoView.requestFocus();
        startPlayback();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 123 is the share screen started by executeFfmpeg. This screen closes too
        // only when ShareVideoActivity's static shouldFinish flag is set.
        if (requestCode == 123 && ShareVideoActivity.shouldFinish) {
            setResult(RESULT_OK);
            finish();
        }
    }
    /**
     * Copies the player's position and duration, both in milliseconds, into the seek bar and time
     * labels, then schedules itself again after 100 ms. It runs until removeCallbacks stops it in
     * the seek listener or onDestroy.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(videoView.getCurrentPosition());
            seekBar.setMax(videoView.getDuration());
            currentTimeText.setText(AppUtils.formatTime(seekBar.getProgress() + ""));
            endTimeText.setText(AppUtils.formatTime(videoView.getDuration() + ""));
            handler.postDelayed(this, 100);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: FFmpeg loads first so a failure dialog can show early. loadVideo posts
        // progressRunnable before seekBar is found, but the post runs only after onCreate returns
        // on this thread, by which time seekBar is assigned.
        setContentView(R.layout.activity_add_watermark_video);
        initFfmpeg();
        AppUtils.displayText = "";
        surfaceLayout = findViewById(R.id.afv_act_layout_surface_view);
        surfaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearStickerEdit();
            }
        });
        videoView = findViewById(R.id.afv_act_video_loader);
        stickerContainer = findViewById(R.id.sticker_view);
        playPauseButton = findViewById(R.id.afv_act_play_pause);
        cancelButton = findViewById(R.id.afv_act_video_cancel);
        doneButton = findViewById(R.id.afv_act_video_done);
        currentTimeText = findViewById(R.id.afv_act_current_time);
        endTimeText = findViewById(R.id.afv_act_end_time);
        stickerMenu = findViewById(R.id.ll_sticker);
        textMenu = findViewById(R.id.ll_text);
        filePath = getIntent().getStringExtra("filepath");
        AppUtils.videoPath = filePath;
        loadVideo(Uri.parse(filePath));
        formatDuration2(new File(filePath));
        // app has to be set before any export, because overlayStickerOnVideo stores and reads the
        // layer path through it.
        app = new MyApplication();
        duration=videoView.getDuration();
        seekBar = findViewById(R.id.afv_act_preview_seekbar);
        // Every entry is a "#rrggbb" string, the form Color.parseColor in applyTextStyle accepts.
        colors = new String[]{"#ffffff", "#000000", "#e60012", "#499157", "#f44444", "#d38f23",
                "#0099cc", "#f9d1fa", "#c3e2cc", "#50e3c2", "#f24c4c", "#ffa0f5", "#3ebde0", "#f8d9f7", "#e3ac55",
                "#00cc9e", "#cc5200", "#8b00cc", "#cc008b", "#a3cc00"};
        AssetManager assets = getAssets();
        try {
            // If the list fails, the exception is dropped and stickerFiles stays null.
            stickerFiles = assets.list("sticker");
        } catch (Exception e) {
        }
        textMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextDialog();
            }
        });
        // Exports go to a folder named after the app and the watermark label on external storage,
        // created here so the first export has a place to write.
        outputDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_name) + "/" + MyApplication.watermarkVideoLabel + "/");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Updates stop while the thumb is dragged, so the runnable does not pull the thumb
                // back to the playing position.
                handler.removeCallbacks(progressRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressRunnable);
                // The seek bar max is the duration in milliseconds, so its progress can be passed
                // straight to seekTo.
                videoView.seekTo(AddWaterMarkVideoActivity.this.seekBar.getProgress());
                startProgressUpdates();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearStickerEdit();
                // Edit mode is cleared first, so the snapshot of the container shows every sticker
                // out of edit mode. The snapshot is cut to the part that covers the video.
                overlayStickerOnVideo(Bitmap.createBitmap(layoutToBitmap(stickerContainer), videoView.getLeft(), videoView.getTop(), videoView.getWidth(), videoView.getHeight()));
            }
        });
        stickerMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback pauses while the sticker grid is open, so the user picks against a
                // still frame.
                videoView.pause();
                final Dialog dialog = new Dialog(AddWaterMarkVideoActivity.this,android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(R.layout.custom_dailog);
                GridView gridView = dialog.findViewById(R.id.s_grid);
                ImageView icBack = dialog.findViewById(R.id.btn_back);
                gridView.setAdapter(new StickerAdapter(AddWaterMarkVideoActivity.this, stickerFiles));
                dialog.show();
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        InputStream ims = null;
                        AssetManager assetManager = getAssets();
                        try {
                            // Grid positions line up with stickerFiles, the same array given to
                            // StickerAdapter, so position i opens the i-th sticker asset.
                            ims = assetManager.open("sticker/" + stickerFiles[i]);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Drawable d = Drawable.createFromStream(ims, null);
                        // The decoded asset is expected to be a bitmap image, since the Drawable
                        // is cast to BitmapDrawable.
                        stickerBitmap = ((BitmapDrawable) d).getBitmap();
                        addStickerView(stickerBitmap);
                        dialog.dismiss();
                    }
                });
                icBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes through the same path as the back key: it drops the last export and
                // closes with RESULT_OK.
                onBackPressed();
            }
        });


    }
    @Override
    protected void onPause() {
        super.onPause();
        // The position is saved before pausing so onResume can seek back to it.
        currentPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the background, playback goes on from currentPosition.
        videoView.seekTo(currentPosition);
    }

    /**
     * Stops the progress updates. The input at filePath is the trimmer's copy, kept for another
     * Done until this screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressRunnable);
        // isFinishing is false when the activity is destroyed for a configuration change such as
        // rotation, so the input file is deleted only when the screen really closes.
        if (isFinishing()) {
            new File(filePath).delete();
        }
    }

}
