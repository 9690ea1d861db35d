/*
 * Annotation overlay showing a part's length, number and colour in three text views styled with
 * the shared font. The public methods pack their arguments into a MsgData and send it to mHandler,
 * so the view changes run on the thread that created the box. Show clears the collected text and
 * asks ContentFragment to display the box. AddText feeds a parser that collects title lines, then
 * value lines, and fills the fields once both have the same count. Title, section and image
 * messages are accepted but change nothing.
 */
package com.evrinex.Fysc.contenview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrinex.Fysc.Util;
import com.evrinex.Fysc.fragment.ContentFragment;
import com.alnolin.mindstorms.dddbuilder.R;

public class AndroidTextBox extends FrameLayout
{

    private TextView mPartLength = null;
    private TextView mPartNumber = null;
    private TextView mPartColor = null;

    public AndroidTextBox(Context context)
    {
        super(context);
        initialise();
    }

    private void initialise()
    {
        // Wraps its content and asks a FrameLayout parent for the top-right corner; the box starts
        // invisible.
        setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.TOP));
        Activity activity = (Activity) getContext();
        activity.getLayoutInflater().inflate(R.layout.layout_annotation, this);
        mPartLength = (TextView) findViewById(R.id.PartLength);
        mPartNumber = (TextView) findViewById(R.id.PartNumer);
        mPartColor = (TextView) findViewById(R.id.PartColor);
        mPartLength.setTypeface(Util.getFont());
        mPartNumber.setTypeface(Util.getFont());
        mPartColor.setTypeface(Util.getFont());
                
        this.setVisibility(View.INVISIBLE);
    }

    private void initBarBackground()
    {
        RectShape backgroundShape = new RectShape();
        ShapeDrawable background = new ShapeDrawable(backgroundShape);
        Paint bgPaint = background.getPaint();
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.toolbarbackground);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT,
                Shader.TileMode.CLAMP);
        bgPaint.setShader(shader);
        bgPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Carries one message's arguments; fields default to empty strings and 0, so the handler never
     * reads null for a field the caller left unset.
     */
    static private class MsgData
    {
        public boolean show = false;
        public String title = "";
        public String section = "";
        public String text = "";
        public String filename = "";
        public String font = "";
        public int size = 0;
        public int x = 0;
        public int y = 0;
    };

    /**
     * Values of Message.what that handleMessage matches to pick the UI method.
     */
    private static final int UISHOW = 1;
    private static final int UIADDTITLE = 2;
    private static final int UIADDTEXT = 3;
    private static final int UIADDSECTION = 4;
    private static final int UIADDIMAGE = 5;

    /**
     * Title lines are compared with these keys ignoring case; the part-number key also marks the
     * end of the title block.
     */
    private static final String LegoPartLength = "legolength";
    private static final String LegoPartNumber = "legopartnumber";
    private static final String LegoPartColor = "legopartcolor";

    private int counter = 0;
    /**
     * Every Message carries in obj a MsgData built by the public methods below.
     */
    final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            MsgData data = (MsgData) msg.obj;
            switch (msg.what)
            {
            case UISHOW:
                UIShow(data.show, data.x, data.y);
                break;
            case UIADDTITLE:
                UIAddTitle(data.title, data.font, data.size);
                break;
            case UIADDTEXT:
                UIAddText(data.text, data.font, data.size, data.x, data.y);
                break;
            case UIADDSECTION:
                UIAddSection(data.section, data.font, data.size);
                break;
            case UIADDIMAGE:
                UIAddImage(data.filename, data.x, data.y);
                break;
            default:
                break;

            }
        }
    };
    private String mTitle = null;
    private String mValue = null;

    /**
     * True while AddText collects title lines, false while it collects values.
     */
    private boolean mIsTitle = true;

    /**
     * Clears the collected title and value and the length and number fields, and collects titles
     * again, so the next AddText calls start a new annotation.
     */
    private void UIShow(boolean show, int x, int y)
    {
        ContentFragment.Singleton().showTextBox(show, x, y);
        mTitle = null;
        mValue=null;
        mIsTitle = true;
        mPartLength.setText("");
        mPartNumber.setText("");
        counter = 0;
    }

    private void UIAddTitle(String title, String font, int size)
    {

    }

    /**
     * Example: "legolength\nlegopartnumber" contains the part-number key and ends the title block.
     * The value "5\n" splits into one line against two titles, so the parser waits, because split
     * drops trailing empty strings. Adding "3001" gives "5\n3001", two lines each, so length shows
     * 5, number shows 3001 and title mode resumes.
     */
    private void UIAddText(String text, String font, int size, int x, int y)
    {
        if (mIsTitle)
        {
            if (mTitle == null)
            {
                mTitle = text;
            }
            else
            {
                mTitle += text;
            }

            if (mTitle.contains(LegoPartNumber))
            {
                mIsTitle = false;

            }
        }
        else
        {
            if (mValue == null)
            {
                mValue = text;
            }
            else
            {
                mValue += text;
            }

            String[] titles = mTitle.split("\n");
            String[] values = mValue.split("\n");
            // Lines are paired by position, so values must arrive in the same order as their
            // titles.
            if (titles.length == values.length)
            {
                mIsTitle = true;
                for (int i = 0; i < titles.length; i++)
                {

                    if (titles[i].equalsIgnoreCase(LegoPartLength))
                    {
                        mPartLength.setText(values[i]);
                    }
                    else if (titles[i].equalsIgnoreCase(LegoPartNumber))
                    {
                        mPartNumber.setText(values[i]);
                    }
                    else if (titles[i].equalsIgnoreCase(LegoPartColor))
                    {
                        // A braced colour such as "{255, 0, 0}" loses its first and last
                        // characters and its spaces, becoming "255,0,0". An unbraced value is
                        // split on commas as given, and its three parts set the red, green and
                        // blue of the background.
                        String value=values[i];
                        if(value.contains("{"))
                        {
                            value=value.substring(1);
                            value=value.substring(0,value.length()-1);
                            value = value.replace(" ", "");
                        }
                        
                        String[] rgb=value.split(",");
                        int r=Integer.parseInt(rgb[0]);
                        int g=Integer.parseInt(rgb[1]);
                        int b=Integer.parseInt(rgb[2]);
                        mPartColor.setBackgroundColor(Color.rgb(r, g, b));
                    }
                }
            }
        }
    }

    private void UIAddSection(String section, String font, int size)
    {

    }

    private void UIAddImage(String filename, int x, int y)
    {

    }

    /**
     * Always reports 0, as GetHeight does.
     */
    public int GetTextEdge()
    {
        return 0;
    }

    public int GetHeight()
    {
        return 0;

    }

    /**
     * Only posts to mHandler, so the reset and display happen later, in order with the other
     * posted calls.
     */
    public void Show(boolean show, int x, int y)
    {
        MsgData callback = new MsgData();
        callback.show = show;
        callback.x = x;
        callback.y = y;
        Message msg = new Message();
        msg.what = UISHOW;
        msg.obj = callback;
        mHandler.sendMessage(msg);
    }

    /**
     * Posted like the others, but the handler's title, section and image targets are empty, so
     * AddTitle, AddSection and AddImage have no visible effect.
     */
    public void AddTitle(String title, String font, int size)
    {
        MsgData callback = new MsgData();
        callback.title = title;
        callback.font = font;
        callback.size = size;
        Message msg = new Message();
        msg.what = UIADDTITLE;
        msg.obj = callback;
        mHandler.sendMessage(msg);
    }

    public void AddText(String text, String font, int size, int x, int y)
    {
        MsgData callback = new MsgData();
        callback.text = text;
        callback.font = font;
        callback.size = size;
        callback.x = x;
        callback.y = y;
        Message msg = new Message();
        msg.what = UIADDTEXT;
        msg.obj = callback;
        mHandler.sendMessage(msg);
    }

    public void AddSection(String section, String font, int size)
    {
        MsgData callback = new MsgData();
        callback.section = section;
        callback.font = font;
        callback.size = size;
        Message msg = new Message();
        msg.what = UIADDSECTION;
        msg.obj = callback;
        mHandler.sendMessage(msg);
    }

    public void AddImage(String filename, int x, int y)
    {
        MsgData callback = new MsgData();
        callback.filename = filename;
        callback.x = x;
        callback.y = y;
        Message msg = new Message();
        msg.what = UIADDIMAGE;
        msg.obj = callback;
        mHandler.sendMessage(msg);
    }
}
