/*
 * Shows at most one blocking progress dialog at a time, held in a static field shared by all
 * callers: either a spinner built from a custom layout or a horizontal percentage bar. Callers
 * show one, may then read or set its progress, and must dismiss it before showing another. The
 * show methods assert that nothing is showing, and dismiss clears the field.
 */
package com.evrinex.Fysc.fyscbrowser;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.alnolin.mindstorms.dddbuilder.R;

import junit.framework.Assert;

public class ProgressBarHelper
{
    // members
    private static Dialog mProgressDlg = null;       

    /**
     * bInverse picks between two spinner layouts; the progress accessors expect whichever layout
     * is used to contain a ProgressBar with id progressbar.
     */
    public static void showSpinnerProgressBar(Context context, boolean bInverse)
    {
        Assert.assertNull(mProgressDlg);
        
        mProgressDlg = new Dialog(context, R.style.progress_dialog);
        
        mProgressDlg.setContentView( bInverse ? R.layout.inverse_spinner_progress_dlg : R.layout.spinner_progress_dlg );
        mProgressDlg.setCancelable(false);
        mProgressDlg.show();
    }

    public static void showHorizontalProgressBar(Context context, int msgID)
    {
        Assert.assertNull(mProgressDlg);

        ProgressDialog progressDlg = new ProgressDialog(context);

        progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDlg.setMessage( context.getResources().getString(msgID) );
        progressDlg.setIcon(null);
        progressDlg.show();
        // The bar runs from 0 to 100, and null number and percent formats hide the text under it,
        // so only the message and the bar show.
        progressDlg.setMax(100);
        progressDlg.setCancelable(false);
        progressDlg.setProgress(0);
        progressDlg.setProgressNumberFormat(null);
        progressDlg.setProgressPercentFormat(null);

        mProgressDlg = progressDlg;
        mProgressDlg.show();
    }

    
    public static int getProgress()
    {
        int nProgress = 0;
        
        // The field holds one of two kinds: a ProgressDialog keeps its own progress, while the
        // spinner Dialog's value lives in the ProgressBar inside its layout.
        if ( mProgressDlg instanceof ProgressDialog )
        {
            nProgress = ((ProgressDialog)mProgressDlg).getProgress();
        }
        else
        {
            ProgressBar pb = (ProgressBar)mProgressDlg.findViewById(R.id.progressbar);
            nProgress = pb.getProgress();
        }
        
        return nProgress;
    }
    
    
    public static void setProgress(int nProgress)
    {
        if ( mProgressDlg instanceof ProgressDialog )
        {
            ((ProgressDialog)mProgressDlg).setProgress(nProgress);
        }
        else
        {
            ProgressBar pb = (ProgressBar)mProgressDlg.findViewById(R.id.progressbar);
            pb.setProgress(nProgress);
        }
    }
    
    public static void dismissProgressBar()
    {
        Assert.assertNotNull(mProgressDlg);
        if ( mProgressDlg != null )
        {
            mProgressDlg.hide();
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }
    
    public static boolean isShowing()
    {
        return mProgressDlg != null;
    }
}
