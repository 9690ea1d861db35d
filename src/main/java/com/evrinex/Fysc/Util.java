/*
 * Static helper bound to one Activity by init. It answers device questions (tablet flag,
 * orientation, a CPU-based memory budget), builds the tiled toolbar background and the cached
 * font, and keeps at most one popup view visible. It also tracks the path of the model being
 * edited, derives group and mission labels from that path, and copies assets or raw resources to
 * files. All state is static, so init must run before the methods that use activity without a null
 * check; the package, resource-ID, asset and unpack helpers instead fall back to a fixed string, 0
 * or false.
 */
package com.evrinex.Fysc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alnolin.mindstorms.dddbuilder.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class Util
{
    // activity：在 init 中赋值
    private static Activity activity = null;
    /**
     * Stays 0 until disableScreenOrientation first runs, and a second call without a restore in
     * between overwrites it with the already locked value.
     */
    private static int _oldScreenOrientation; // 用于在禁用屏幕旋转和恢复屏幕旋转两个函数中传递数据。
    private static boolean isTablet;

    private static Typeface font = null;

    private static View popupWindow = null; // 控制只能同时显示一个悬浮窗
    private static ViewGroup parentOfPopupwindow = null;

    private static String activeModel = null; // 当前正在编辑的作品所在的路径

    private static int MaxSizeOfHighEndDevice = 140 * 1000 * 1000; // 高端设备应该不低于140M
    /**
     * Cached result of getMaxSize; 0 means not computed yet or the probe failed, so the probe
     * reruns on the next call.
     */
    private static int maxSize = 0;

    /**
     * Must run first; the isTablet resource is read here once and cached, so isTablet() keeps this
     * first answer.
     */
    public static void init(Activity _activity)
    {
        activity = _activity;
        isTablet = activity.getResources().getBoolean(R.bool.isTablet);
    };

    public static boolean isTablet()
    {
        return isTablet;
    }

    public static boolean isLandscape()
    {
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // Compares the default display's current size, so a square display counts as portrait;
        // disableScreenOrientation relies on this answer.
        if (width > height)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static void setupBackground(View view)
    {
        RectShape backgroundshape = new RectShape();
        ShapeDrawable background = new ShapeDrawable(backgroundshape);
        Paint paint = background.getPaint();
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.toolbarbackground);
        // Repeats the bitmap horizontally and clamps it vertically, so a short strip fills any
        // toolbar width while its edge rows stretch to the height.
        BitmapShader bmshader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        paint.setShader(bmshader);
        paint.setStyle(Paint.Style.FILL);
        view.setBackgroundDrawable(background);
    }

    public static Typeface getFont()
    {
        // Loaded from assets on first use and cached, so every caller shares one Typeface.
        if (font == null)
        {
            font = Typeface.createFromAsset(activity.getAssets(), "Orbitron Bold.ttf");
            return font;
        }
        else
        {
            return font;
        }
    }

    public static void showAsPopupWindow(View view)
    {
        // Hiding the previous popup first keeps at most one on screen.
        dismisPopupWindow();
        view.setVisibility(View.VISIBLE);
        popupWindow = view;
    }

    public static void showAsPopupWindow(ViewGroup parent, View child)
    {
        showAsPopupWindow(child);
        parent.addView(child);
        parentOfPopupwindow = parent;
    }

    /**
     * Hides the current popup, removes it from its recorded parent if any, clears both fields, and
     * returns true only if a popup was showing.
     */
    public static boolean dismisPopupWindow()
    {
        if (popupWindow != null)
        {
            popupWindow.setVisibility(View.GONE);
            if (parentOfPopupwindow != null)
            {
                parentOfPopupwindow.removeView(popupWindow);
            }
            popupWindow = null;
            parentOfPopupwindow = null;
            return true;
        }
        else
            return false;
    }

    public static void setActiveModel(String model)
    {
        activeModel = model;
    }

    public static String getActiveModel()
    {
        return activeModel;
    }

    public static String getGroupName()
    {
        if (activeModel != null)
        {
            // Takes the second-to-last path segment, the folder holding the file:
            // "/x/group1/m.fysc" splits into ["", "x", "group1", "m.fysc"] and yields "group1".
            String groupName = activeModel.split("/")[activeModel.split("/").length - 2];
            return groupName;
        }
        else
        {
            return null;
        }
    }

    public static String getMissionName()
    {
        if (activeModel != null)
        {
            String missionName;
            // With an underscore in the file name, the text after the last underscore is used
            // ("/g/mission_3.fysc" gives "3.fysc"); otherwise the whole file name is used
            // ("/g_1/7.fysc" gives "7.fysc").
            // These become "Mission 03" and "Mission 07".
            if (activeModel.substring(activeModel.lastIndexOf('/') + 1).contains("_"))
            {
                missionName = activeModel.split("_")[activeModel.split("_").length - 1];
            }
            else
            {
                missionName = activeModel.split("/")[activeModel.split("/").length - 1];
            }
            missionName = missionName.replace(".fysc", "");
            missionName = "Mission " + normalString(missionName);
            return missionName;
        }
        else
        {
            return null;
        }
    }

    /**
     * Pads with a single zero only below two characters: "3" becomes "03", "" becomes "0", and
     * "12" or "123" stay unchanged.
     */
    public static String normalString(String source)
    {
        if (source.length() < 2)
        {
            source = "0" + source;
        }
        return source;
    }

    // 将屏幕方向锁定为当前方向，可用 restoreScreenOrientation 恢复
    public static void disableScreenOrientation()
    {
        // Saved before locking so restoreScreenOrientation can put it back; the sensor variants
        // still allow flipping within the locked landscape or portrait pair.
        _oldScreenOrientation = activity.getRequestedOrientation();
        if (Util.isLandscape())
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public static void restoreScreenOrientation()
    {
        activity.setRequestedOrientation(_oldScreenOrientation);
    }

    /**
     * Lets the view be added to another container, which the platform refuses while the view still
     * has a parent.
     */
    public static void detachView(View view)
    {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null)
        {
            parent.removeView(view);
        }
    }

    public static String getPackageName()
    {
        if (activity != null)
        {
            return activity.getPackageName();
        }
        else
        {
            return "com.alnolin.mindstorms";
        }
    }

    public static int getResourceID(String name, String loc)
    {
        if (activity != null)
        {
            // getIdentifier returns 0 when nothing matches, so 0 means either not found or init
            // not run; loc is passed as the resource type.
            return activity.getResources().getIdentifier(name, loc, getPackageName());
        }
        else
        {
            return 0;
        }
    }

    public static boolean isAssetExist(String filename)
    {
        boolean fileExists = false;
        if (activity == null)
        {
            return false;
        }
        Resources res = activity.getResources();
        InputStream inputStream = null;
        try
        {
            // Existence is tested by opening the asset; any exception, such as a missing file,
            // leaves the result false.
            inputStream = res.getAssets().open(filename);
            if (inputStream != null)
            {
                fileExists = true;
                inputStream.close();
            }
        }
        catch (Exception e)
        {
        }
        return fileExists;
    }

    /**
     * Deletes any existing file at path, then copies the input in 4096-byte chunks until read
     * returns -1 and closes both streams. Any exception, including a missing target directory,
     * returns false.
     */
    public static boolean saveStreamTo(InputStream inputStream, String path)
    {
        try
        {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            File file = new File(path);
            if (file.exists())
            {
                file.delete();
            }
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                    new FileOutputStream(path));
            byte[] bs = new byte[4096];
            int n;
            while ((n = bufferedInputStream.read(bs)) != -1)
            {
                bufferedOutputStream.write(bs, 0, n);
            }
            bufferedInputStream.close();
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Copies the named asset to path via saveStreamTo; returns false if init has not run or the
     * open or copy fails.
     */
    public static boolean unpackAsset(String filename, String path)
    {
        if (activity == null)
        {
            return false;
        }
        Resources res = activity.getResources();
        try
        {
            InputStream inputStream = res.getAssets().open(filename);
            return saveStreamTo(inputStream, path);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Same as unpackAsset for a raw resource ID; an unknown ID throws inside the try and returns
     * false.
     */
    public static boolean unpackRawResouce(int resource, String path)
    {
        if (activity == null)
        {
            return false;
        }
        Resources res = activity.getResources();
        try
        {
            InputStream inputStream = res.openRawResource(resource);
            return saveStreamTo(inputStream, path);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Chooses the budget once from the CPU's maximum frequency, which it reads by running cat on
     * cpu0's cpufreq file.
     */
    public static int getMaxSize()
    {
        if (maxSize == 0)
        {
            String[] args = { "/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
            ProcessBuilder builder = new ProcessBuilder(args);
            Process process = null;
            InputStream in = null;

            try
            {
                process = builder.start();
                in = process.getInputStream();

                if (in != null)
                {
                    Writer writer = new StringWriter();

                    char[] buffer = new char[1024];
                    try
                    {
                        Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                        int n;
                        while ((n = reader.read(buffer)) != -1)
                        {
                            writer.write(buffer, 0, n);
                        }
                    }
                    finally
                    {
                        in.close();
                    }

                    String maxSizeStr = writer.toString();
                    // Newlines are stripped because parseLong accepts only digits and a sign.
                    maxSizeStr = maxSizeStr.replace("\n", "");
                    long maxSizeNum = Long.parseLong(maxSizeStr);
                    // The value is in kHz, so the threshold is 1 GHz: "1500000" selects
                    // 140,000,000 and "800000" selects 10,000,000.
                    if (maxSizeNum >= 1000 * 1000) // kHz
                    {
                        maxSize = MaxSizeOfHighEndDevice;
                    }
                    else
                    {
                        maxSize = 10 * 1000 * 1000;
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }
        return maxSize;
    }

    public static boolean isManagedSize(long numProtoTriangles, long rawVertexDataSize)
    {
        // Estimate is the triangle count times 54 plus the raw vertex data size: 1,000,000
        // triangles with 20,000,000 raw give 74,000,000, which is within the high-end budget but
        // over the 10,000,000 one.
        long totalEstimatedMemory = numProtoTriangles * 54 + rawVertexDataSize;
        if (totalEstimatedMemory > getMaxSize())
        {
            Log.e("Fysc", String.valueOf(totalEstimatedMemory));
            return false;
        }
        return true;

    }

    public static boolean isHighEndDevice()
    {
        // True only when the probe chose the 140,000,000 budget; a failed probe leaves 0 and gives
        // false.
        return getMaxSize() >= MaxSizeOfHighEndDevice;
    }
}
