/*
 * Gathers UI helpers around one stored theme index, plus several small dialogs. The index lives in
 * the "athp" preferences under "ati". applyThemeFromPrefs and applyDialogThemeFromPrefs map its
 * values 0 to 6 to activity and dialog styles, and setThemeNameOnButton shows the matching name.
 * restartWithNextTheme advances the index and relaunches the activity. The dialog helpers report
 * button presses to a Handler.Callback through Messages whose arg1 holds the pressed view's id or,
 * for the usage hint, 1.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.lib.modcsappcommon.StyledDialog;

public class UiHelper {
    /**
     * Resolves an attribute against the context's current theme and returns the resource id it
     * points to, or 0 when the attribute is unset or anything throws. The TypedArray is recycled
     * after reading, as the platform requires.
     */
    public static int getResourceIdFromAttr ( Context context, int resAttribute ) {
        int retVal = 0;

        try {
            TypedArray      a;
            int[]           attrs;
            int             cti;

            cti = context.getSharedPreferences( "athp", 0 ).getInt( "ati", 0 );
            attrs = new int[] { resAttribute };
            a = context.getTheme( ).obtainStyledAttributes( attrs );
            retVal = a.getResourceId( 0,  0);
            a.recycle( );

        } catch ( Exception e ) {
        }
        return retVal;
    }

    /**
     * Returns the stored index, 0 when the key is missing, and -1 only when reading the
     * preferences throws.
     */
    public static int getThemeIndex ( Context context ) {
        int                 csi;
        SharedPreferences   appPrefs;

        csi = -1;
        try {
            appPrefs = context.getSharedPreferences( "athp",  0 );
            csi = appPrefs.getInt( "ati", 0 );
        } catch (Exception e) {
        }
        return csi;
    }

    /**
     * Returns the attribute's color from the current theme, or 0 (fully transparent black) when it
     * is missing or not a color. The inner try lets recycle still run when getColor throws.
     */
    public static int getColorFromAttr ( Context context, int resAttribute ) {
        int retVal = 0;

        try {
            TypedArray a;
            int[]      attrs;
            int        cti;

            cti = context.getSharedPreferences( "athp", 0 ).getInt( "ati", 0 );
            attrs = new int[] { resAttribute };
            a = context.getTheme( ).obtainStyledAttributes( attrs );
            try {
                retVal = a.getColor( 0,  0);
            } catch ( Exception e ) {
            }
            a.recycle( );
        } catch ( Exception e ) {
        }
        return retVal;
    }

    public static void applyThemeFromPrefs ( Activity context ) {
        int                 theme;
        int                 cti;
        SharedPreferences   appPrefs;

        try {
            appPrefs = context.getSharedPreferences( "athp",  0 );
            // -1 marks a first run: the index is then set to 4 and saved with commit, so later
            // reads, including those that default to 0, see 4.
            cti = appPrefs.getInt( "ati", -1 );
            if ( cti == -1 ) {
                cti = 4;
                SharedPreferences.Editor edp = appPrefs.edit( );
                edp.putInt( "ati", cti );
                edp.commit( );
            }

            // Values outside 0..6 leave the activity's theme unchanged. setTheme affects only
            // views inflated afterwards, so this must run before the activity sets its content
            // view.
            switch ( cti ) {
                case 0:
                    theme = R.style.Theme_CUSTOM_BLACK;
                    break;
                case 1:
                    theme = R.style.Theme_CUSTOM_DARK_BLUE;
                    break;
                case 2:
                    theme = R.style.Theme_CUSTOM_DARK_GREEN;
                    break;
                case 3:
                    theme = R.style.Theme_CUSTOM_DARK_PURPLE;
                    break;
                case 4:
                    theme = R.style.Theme_CUSTOM_LIGHT_BLUE;
                    break;
                case 5:
                    theme = R.style.Theme_CUSTOM_LIGHT_BLUE2;
                    break;
                case 6:
                    theme = R.style.Theme_CUSTOM_LIGHT_BLUE3;
                    break;
                default:
                    return;
            }
            context.setTheme( theme );
        } catch (Exception e) {
        }
    }

    /**
     * Same mapping as applyThemeFromPrefs but to the dialog styles. A missing index is read as 0
     * here and is not stored, so before applyThemeFromPrefs has run once this picks the black
     * dialog style.
     */
    public static void applyDialogThemeFromPrefs ( Activity context ) {
        int                 theme;
        int                 cti;
        SharedPreferences   appPrefs;

        try {
            appPrefs = context.getSharedPreferences( "athp",  0 );
            cti = appPrefs.getInt( "ati", 0 );

            switch ( cti ) {
                case 0:
                    theme = R.style.Theme_CUSTOM_BLACK_DLG;
                    break;
                case 1:
                    theme = R.style.Theme_CUSTOM_DARK_BLUE_DLG;
                    break;
                case 2:
                    theme = R.style.Theme_CUSTOM_DARK_GREEN_DLG;
                    break;
                case 3:
                    theme = R.style.Theme_CUSTOM_DARK_PURPLE_DLG;
                    break;
                case 4:
                    theme = R.style.Theme_CUSTOM_LIGHT_BLUE_DLG;
                    break;
                case 5:
                    theme = R.style.Theme_CUSTOM_LIGHT_BLUE2_DLG;
                    break;
                case 6:
                    theme = R.style.Theme_CUSTOM_LIGHT_BLUE3_DLG;
                    break;
                default:
                    return;
            }
            context.setTheme( theme );
        } catch (Exception e) {
        }
    }

    /**
     * Picks the setTextAppearance overload by API level, since before 23 only the Context-taking
     * form exists.
     */
    public static void setButtonTextAppearance ( Context context, Button buton, int resource ) {
        if ( Build.VERSION.SDK_INT < 23  )
            buton.setTextAppearance( context, resource );
        else
            buton.setTextAppearance( resource );
    }

    public static void setTextViewAppearance (Context context, TextView tv, int resource) {
        if ( Build.VERSION.SDK_INT < 23  )
            tv.setTextAppearance( context, resource );
        else
            tv.setTextAppearance( resource );
    }

    /**
     * Shows an untitled hint with up to two texts; a null or empty text hides its view. The OK
     * button posts arg1 = 1 only when a callback is given, then dismisses, while closing by back
     * sends nothing.
     */
    public static void showUsageHint ( Context context, String whiteText, String blueText, final Handler.Callback messageHandler ) {
        final StyledDialog dialog;

        dialog = new StyledDialog( context, R.style.notitle_dialog_style );
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        dialog.setContentView( R.layout.usage_hint_dlg );
        // dnsa_rl is always hidden in this dialog.
        dialog.findViewById( R.id.dnsa_rl ).setVisibility( View.GONE );
        dialog.setCancelable( true );

        if ( ( whiteText == null )  ||  whiteText.isEmpty( ) )
            dialog.findViewById( R.id.hint_tv_white ).setVisibility( View.GONE );
        else
            ( (TextView) dialog.findViewById( R.id.hint_tv_white ) ).setText( whiteText );

        if ( ( blueText == null )  ||  blueText.isEmpty( ) ) {
            dialog.findViewById( R.id.hint_tv_blue ).setVisibility( View.GONE );
        } else {
            ( (TextView) dialog.findViewById( R.id.hint_tv_blue ) ).setText( blueText );
            dialog.findViewById( R.id.hint_tv_blue ).setVisibility( View.VISIBLE );
        }

        dialog.findViewById( R.id.ok_btn ).setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick(View v) {
                if ( messageHandler != null ) {
                    Handler     msgHandler = new Handler( messageHandler );
                    Message     msg = new Message( );
                    msg.arg1 = 1;
                    msgHandler.sendMessage( msg );
                }
                dialog.dismiss( );
            }
        } );
        dialog.show( );
    }

    public static void showEmailSmsDialog ( Activity context, String dlgTitle, final Handler.Callback messageHandler ) {
        final StyledDialog  dialog;

        dialog = new StyledDialog( context, R.style.custom_dialog_style );
        dialog.setContentView( R.layout.dlg_email_sms );
        applyTitleStyle( dialog );
        dialog.setCancelable( true );
        // dlgTitle must not be null, since isEmpty is called on it. An empty title hides the
        // platform title view, and the try absorbs the failure when the window has none.
        if ( dlgTitle.isEmpty( ) ) {
            try {
                dialog.findViewById( android.R.id.title ).setVisibility( View.GONE );
            } catch (Exception e) {
            }
        } else {
            dialog.setTitle( dlgTitle );
        }

        // The email and SMS buttons each post their own view id in arg1, so the callback tells
        // them apart by id.
        dialog.findViewById( R.id.email_btn ).setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick(View v) {
                Handler     msgHandler = new Handler( messageHandler );
                Message     msg = new Message( );
                msg.arg1 = v.getId( );
                msgHandler.sendMessage( msg );
                dialog.dismiss( );
            }
        } );
        dialog.findViewById( R.id.sms_btn ).setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick(View v) {
                Handler     msgHandler = new Handler( messageHandler );
                Message     msg = new Message( );
                msg.arg1 = v.getId( );
                msgHandler.sendMessage( msg );
                dialog.dismiss( );
            }
        } );
        dialog.findViewById( R.id.cancel_btn ).setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick(View v) {
                dialog.dismiss( );
            }
        } );
        dialog.show( );
    }

    /**
     * Like DateTimeFormats.applyTitleStyle, it does nothing without a title view and otherwise
     * applies the dialog menu item style through the overload matching the API level.
     */
    public static void applyTitleStyle ( Dialog dialog ) {
    if ( dialog.findViewById( android.R.id.title ) == null )
        return;
    if ( Build.VERSION.SDK_INT < 23 )
        ( (TextView) dialog.findViewById( android.R.id.title ) ).setTextAppearance( dialog.getContext( ), R.style.dialog_menu_item_style );
    else
        ( (TextView) dialog.findViewById( android.R.id.title ) ).setTextAppearance( R.style.dialog_menu_item_style );
 }

    /**
     * context must be an Activity or the cast throws. The keyboard is hidden only while an
     * EditText or AutoCompleteTextView has focus. view supplies the window token and is the view
     * whose focus is cleared, and it need not be the focused one.
     */
    public static void hideKeyboard ( Context context, View view) {
        Activity        a = (Activity) context;
        if ( a.getCurrentFocus( ) != null ) {
            if ( a.getCurrentFocus( ) instanceof EditText || a.getCurrentFocus( ) instanceof  AutoCompleteTextView) {
                InputMethodManager  imm = (InputMethodManager) context.getApplicationContext( ).getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow( view.getWindowToken( ), 0 );
                view.clearFocus( );
            }
        }
    }

    public static Bitmap getBitmapFromDrawable ( Context mContext, int drawableId ) {
        Bitmap bitmap;

        Drawable drawable = mContext.getResources( ).getDrawable( drawableId );
        // A BitmapDrawable's own bitmap is returned at once, skipping the mutable copy made for
        // other drawables.
        if ( drawable instanceof BitmapDrawable) {
            return ( (BitmapDrawable) drawable ).getBitmap( );
        } else {
            // Other drawables are drawn at their intrinsic size, so a 48 by 48 drawable becomes a
            // 48 by 48 ARGB_8888 bitmap. One without an intrinsic size reports -1, which
            // createBitmap rejects.
            bitmap = Bitmap.createBitmap( drawable.getIntrinsicWidth( ), drawable.getIntrinsicHeight( ), Bitmap.Config.ARGB_8888 );
            Canvas canvas = new Canvas( bitmap );
            drawable.setBounds( 0, 0, canvas.getWidth( ), canvas.getHeight( ) );
            drawable.draw( canvas );
        }
        if ( bitmap != null )
            bitmap = bitmap.copy( Bitmap.Config.ARGB_8888, true );
        return bitmap;
    }

    /**
     * Advances the index with wrap-around, so 4 becomes 5 and 6 becomes 0. It then shows the
     * progress overlay and, after 300 ms, finishes and restarts the same activity class with a
     * fade. The activity layout must contain both progress views.
     */
    public static void restartWithNextTheme ( final Activity context ) {
        int     cti;
        SharedPreferences   appPrefs;

        try {
            appPrefs = context.getSharedPreferences( "athp", 0 );
            cti = appPrefs.getInt( "ati", 0 );
            SharedPreferences.Editor edp = appPrefs.edit( );
            // cycle through the themes 0..6
            cti += 1;
            if ( 6 < cti )
                cti = 0;
            edp.putInt( "ati", cti );
            // commit writes synchronously, so the new index is stored before the delayed restart
            // begins.
            edp.commit( );
        } catch ( Exception e ) {
        }
        context.findViewById( R.id.running_circle_progress_rl ).setVisibility( View.VISIBLE );
        context.findViewById( R.id.progress_spinner_tv ).setVisibility( View.GONE );
        new Handler( ).postDelayed( new Runnable( ) {
            @Override
            public void run( ) {
                // RESULT_OK is set before finish so that a caller which started this activity for
                // a result receives it.
                context.setResult( Activity.RESULT_OK );
                context.finish( );
                context.startActivity( new Intent( context, context.getClass() ) );
                context.overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
            }
        }, 300 );
    }

    /**
     * Indices outside 0..6 return early and leave the button's text unchanged.
     */
    public static void setThemeNameOnButton ( Activity context, Button button ) {
        int                 cti;
        SharedPreferences   appPrefs;
        String              btTxt;

        try {
            btTxt = null;
            appPrefs = context.getSharedPreferences( "athp",  0 );
            cti = appPrefs.getInt( "ati", 0 );
            switch ( cti ) {
                case 0:
                    btTxt = context.getString( R.string.text_uiTheme0_name );
                    break;
                case 1:
                    btTxt = context.getString( R.string.text_uiTheme1_name );
                    break;
                case 2:
                    btTxt = context.getString( R.string.text_uiTheme2_name );
                    break;
                case 3:
                    btTxt = context.getString( R.string.text_uiTheme3_name );
                    break;
                case 4:
                    btTxt = context.getString( R.string.text_uiTheme4_name);
                    break;
                case 5:
                    btTxt = context.getString( R.string.text_uiTheme5_name );
                    break;
                case 6:
                    btTxt = context.getString( R.string.text_uiTheme6_name );
                    break;
                default:
                    return;
            }
            button.setText( btTxt );
    } catch (Exception e) {
        }
    }

    /**
     * Shows a non-cancelable message that closes itself after 1200 ms; the returned dialog lets
     * the caller close it sooner. The delayed cancel runs on the calling thread's looper and is
     * skipped once the dialog is no longer showing.
     */
    public static Dialog showTemporaryMessage( final Context context, String  text ) {
        final Dialog      dialog;

        dialog = new Dialog( context );
        dialog.setContentView( R.layout.tmessage );

        // The try absorbs the failure when this plain dialog has no title view to hide.
        try {
            ( (TextView) dialog.findViewById( android.R.id.title ) ).setVisibility( View.GONE );
        } catch ( Exception e ) {
        }
        applyTitleStyle( dialog );
        dialog.setCancelable( false );
        ( (TextView) dialog.findViewById( R.id.alert_text1 ) ).setText( text );
        dialog.show( );
        new Handler( ).postDelayed( new Runnable( ) {
            public void run( ) {
                if ( dialog != null  &&  dialog.isShowing( ) ) {
                    try {
                        dialog.cancel( );
                    } catch (Exception e) {
                    }
                }
            }
        }, 1200 );

        return dialog;
    }
}
