/*
 * Formats calendar values into short display strings and shows an alert for a clashing date and
 * time. The time-of-day formatter checks the system 12/24-hour setting through is24HourFormat on
 * every call. formatDateTime joins a date with that time text, so both follow the device setting
 * at the moment they run. Dates use String.format with the default locale. The alert builds a
 * styled dialog whose title gets the shared text appearance.
 */
package gmin.app.reservations.servant.free;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import gmin.app.lib.modcsappcommon.StyledDialog;

public class DateTimeFormats {
    /**
     * Builds "H:MM" without padding the hour, so 9 and 5 give "9:05" in 24-hour mode. In 12-hour
     * mode 13:05 gives "1:05 p" and 0:30 gives "12:30" plus two spaces, so AM and PM strings end
     * with two characters.
     */
    public static String formatTimeOfDay ( Context context, int hourOfDay, int minute ) {
        String  retVal;

        if ( is24HourFormat( context ) ) {
            if ( minute < 10 )
                retVal = hourOfDay + ":0" + minute;
            else
                retVal = hourOfDay + ":" + minute;
        } else {
            String  hht;

            retVal = null;
            // The calendar starts at the current instant and only hour and minute are overwritten;
            // only HOUR and AM_PM are read back, so the date part does not affect the result.
            Calendar cal = Calendar.getInstance( );
            cal.set( Calendar.HOUR_OF_DAY, hourOfDay );
            cal.set( Calendar.MINUTE, minute );
            // Calendar.HOUR is 0 at noon and midnight, so 12 is printed directly.
            if ( cal.get( Calendar.HOUR ) != 0 )
                hht = cal.get( Calendar.HOUR ) + ":";
            else
                hht = "12:";
            if ( minute < 10 )
                hht += "0" + minute;
            else
                hht += minute;

            if ( cal.get( Calendar.AM_PM ) == Calendar.AM )
                hht += "  ";
            else
                hht += " p";

            retVal = hht;
        }
        return retVal;
    }


    /**
     * Only HOUR_OF_DAY and MINUTE are taken from cal, so seconds and the date are ignored.
     */
    public static String formatTimeOfDay ( Context context, Calendar cal ) {
        return formatTimeOfDay( context, cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ) );
    }


    public static String formatMonthAbbrev ( Calendar cal ) {
        String      retVal;

        // "MMM" yields the locale's abbreviated month name; only its first character is
        // upper-cased with the default locale, and a name of one character or less is returned as
        // produced.
        retVal = (String) DateFormat.format( "MMM", cal );
        if ( 1 < retVal.length( ) ) {
            retVal = retVal.substring( 0, 1 ).toUpperCase( Locale.getDefault( ) ) + retVal.substring( 1 );
        }
        return retVal;
    }

    public static void applyTitleStyle ( Dialog dialog ) {
        // Returns without effect when the dialog has no title view.
        if ( dialog.findViewById( android.R.id.title ) == null )
            return;
        // Below API 23 only the setTextAppearance overload taking a Context exists; from 23 on the
        // single-argument form is used.
        if ( Build.VERSION.SDK_INT < 23 )
            ( (TextView) dialog.findViewById( android.R.id.title ) ).setTextAppearance( dialog.getContext( ), R.style.dialog_menu_item_style );
        else
            ( (TextView) dialog.findViewById( android.R.id.title ) ).setTextAppearance( R.style.dialog_menu_item_style );
    }

    /**
     * month is zero-based as Calendar.set expects, and seconds are forced to 0. The text shows the
     * clashing moment through formatDateTime, and the dialog closes through its cancel button or,
     * being cancelable, the back key.
     */
    public static void showCollisionAlert ( final Context ctx, int year, int month, int dayOfMonth, int hourOfDay, int minute ) {
        final StyledDialog dialog;
        String             txt;

        dialog = new StyledDialog( ctx, R.style.custom_dialog_style );
        dialog.setContentView( R.layout.alert_dialog );
        txt = ctx.getResources( ).getString( R.string.alert_reservations_colision );
        dialog.setTitle( txt );
        applyTitleStyle( dialog );
        dialog.setCancelable( true );

        Calendar cal = Calendar.getInstance();
        cal.set( year, month, dayOfMonth, hourOfDay, minute, 0 );
        txt = formatDateTime( ctx, cal );
        ( (TextView) dialog.findViewById( R.id.alert_text1 ) ).setText( txt );
        dialog.findViewById( R.id.cancel_btn ).setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick(View v) {
                dialog.cancel( );
            }
        } );
        dialog.show( );
    }

    /**
     * Starts from true, so a missing setting means 24-hour; only a stored value of exactly 12
     * switches to 12-hour, and Settings.System.getInt throwing for an unset key is swallowed to
     * keep that default.
     */
    public static boolean is24HourFormat ( Context ctx ) {
        boolean     retVal;

        retVal = true;
        try {
            int dateTimeFormat = android.provider.Settings.System.getInt( ctx.getContentResolver( ), Settings.System.TIME_12_24 );
            if ( dateTimeFormat == 12 )
                retVal = false;
        } catch ( Settings.SettingNotFoundException e ) {
        }
        return retVal;
    }


    public static String formatFullDate ( Context ctx, Calendar cal ) {
        String      retVal;

        // Gives the day of month without a leading zero, the locale's abbreviated month and the
        // four-digit year, separated by single spaces.
        retVal = String.format( Locale.getDefault( ), "%te %tb %tY", cal, cal, cal );
        return retVal;
    }


    public static String formatShortDate ( Context ctx, Calendar cal ) {
        String      retVal;

        // Same as formatFullDate without the year; ctx is not used.
        retVal = String.format( Locale.getDefault( ), "%te %tb", cal, cal );
        return retVal;
    }


    public static String formatDateTime ( Context ctx, Calendar cal ) {
        String  dateFormat;
        String  retVal;

        // Each branch yields the full date followed by two spaces that separate it from the time
        // appended below.
        if ( is24HourFormat( ctx ) )
            dateFormat = String.format( Locale.getDefault( ), "%te %tb %tY  ", cal, cal, cal );
        else if ( cal.get( Calendar.AM_PM ) == Calendar.AM )
            dateFormat = String.format( Locale.getDefault( ), "%te %tb %tY  ", cal, cal, cal );
        else
            dateFormat = String.format( Locale.getDefault( ), "%te %tb %tY  ", cal, cal, cal );

        dateFormat = dateFormat + formatTimeOfDay( ctx, cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ) );
        retVal = dateFormat;
        return retVal;
    }

    public static String formatDayOfWeek ( Context context, Calendar cal ) {
        String              retVal;

        // Keeps two letters of the locale's short weekday name, the first upper-case and the
        // second lower-case; a one-letter name yields just that letter.
        retVal = String.format( Locale.getDefault( ), "%ta", cal, cal ).substring( 0, 1 ).toUpperCase( );
        if (String.format( Locale.getDefault( ), "%ta", cal, cal ).length() > 1 ) {
            retVal += String.format( Locale.getDefault( ), "%ta", cal, cal ).substring( 1, 2 ).toLowerCase( );
        }
        return retVal;
    }

    /**
     * Whole hours come first, then leftover minutes: 90 gives "1 <hours> 30 <minutes>" and 60
     * gives "1 <hours>". Under 60 the initial single space stays as a prefix, so 30 gives " 30
     * <minutes>" and 0 gives a lone space.
     */
    public static String formatDuration ( Context context, int durationInMinutes ) {
        String      retVal;

        retVal = " ";
        if ( 60 <= durationInMinutes ) {
            retVal = (durationInMinutes / 60) + " " + context.getString( R.string.text_unit_hours );
        }
        if ( 0 < ( durationInMinutes % 60 ) ) {
            // Above 60 with a nonzero remainder an hour part was always written, so the separator
            // only goes between the two parts.
            if ( 60 < durationInMinutes )
                retVal += " ";
            retVal += ( durationInMinutes % 60 ) + " " + context.getString( R.string.text_unit_minutes );
        }
        return retVal;
    }
}
