package org.elnenor.token.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import androidx.core.content.ContextCompat;
import masking.TextMasker;
import qr.QrBitmapRenderer;
import analytics.AnalyticsEvent;
import analytics.AnalyticsTracker;
import app.qrcode.QrPayload;
import app.network.model.AccountHolder;
import app.network.model.TransactionRecord;
import app.network.model.TspConfig;
import app.network.model.WalletDetails;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.ResultCallback;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.network.model.AccountDetails;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.utils.model.Token;

/**
 * One shared instance, so loadingDialog and analytics persist across all callers.
 */
public class AppUtils {

    /**
     * Created by the first getInstance call and then returned to every later caller, so fields
     * such as loadingDialog are seen by all screens.
     */
    private static AppUtils instance;

    /**
     * Each showLoader call replaces this with a new Dialog, so dismissLoader can only reach the
     * most recently shown loader. An earlier one that is still showing is no longer referenced
     * here.
     */
    public Dialog loadingDialog;

    /**
     * Set by initAnalytics, or created on first use in registerScreen with whatever context
     * reaches it first. That context then stays reachable through this singleton.
     */
    private org.elnenor.token.common.Analytics analytics;

    /**
     * Attach to an EditText's filters to reject any typed or pasted chunk that contains a space.
     * See filterSpaces for which characters count.
     */
    public InputFilter spaceFilter = (source, start, end, dest, dstart, dend) -> filterSpaces(source, start, end, dest, dstart, dend);

    private AppUtils() {
    }

    // making instance of AppUtils class
    public static AppUtils getInstance() {

        // No locking, so the null check and the assignment are not atomic; callers are expected to
        // reach this from the main thread.
        if (instance == null) {
            instance = new AppUtils();
        }
        return instance;
    }

    // Format date to desired format
    public String formatDate(Date date, String format) {
        // Formats in the device's default time zone. The Date must not be null, and getTime()
        // passes epoch milliseconds, which DateFormat.format(Object) accepts as a Number.
        SimpleDateFormat sdf = dateFormat(format);
        return sdf.format(date.getTime());
    }

    public void popTwoFragments(Context context) {
        // The cast throws ClassCastException unless the context is an AppCompatActivity.
        // popBackStack only queues each pop, so both run later on the fragment manager's next
        // pass.
        FragmentManager manager = ((AppCompatActivity) context).getSupportFragmentManager();
        // Does nothing unless the back stack holds at least 2 entries; then pops exactly twice.
        if (manager.getBackStackEntryCount() >= 2) {
            for (int i = 0; i < 2; i++) {
                manager.popBackStack();
            }
        }
    }

    // Clear light status bar icons and set status bar color
    public void unsetLightStatusBar(Activity activity, int statusBarColor) {
        // Light status bar flags exist only from API 23; on older devices nothing changes,
        // including the status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
//set icons color to white
            int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
            // When no UI-visibility flag is set, the light flag cannot be set either, so nothing
            // is cleared, and the color passed in is not applied in that case.
            if ((flags) != 0) {
                // Clears only the light-status-bar bit and keeps the other visibility flags, which
                // turns the icons white.
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                activity.getWindow().getDecorView().setSystemUiVisibility(flags);
//set status bar color
                activity.getWindow().setStatusBarColor(statusBarColor);
            }

        }
    }

    // Round to two decimal places
    public Double roundTwoDecimals(double d) {
        // Rounds by formatting to text and parsing it back. DecimalFormat rounds half-even, so
        // 3.14159 gives 3.14 and 1.125 (exact in binary) gives 1.12. US symbols keep "." as the
        // separator, so parseDouble works on any device locale.
        DecimalFormat twoDForm = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.parseDouble(twoDForm.format(d));
    }

    /**
     * A new instance on each call, because SimpleDateFormat keeps mutable parse state. Locale.US
     * keeps digits and month names in ASCII and English whatever the device language.
     */
    private SimpleDateFormat dateFormat(String format) {
        return new SimpleDateFormat(format, Locale.US);
    }

    /**
     * A non-empty title shows the bar with white text and a white back arrow; a null or empty
     * title hides the bar. A missing view throws inside the try and is only logged.
     */
    public void setTitleBar(Context context, String titleName) {
        AppCompatActivity activity = (AppCompatActivity) context;
        try {
            AppCompatTextView tv_title = activity.findViewById(R.id.tv_title);
            AppCompatImageView iv_title_back = activity.findViewById(R.id.iv_title_back);

            if (tv_title != null && titleName != null && !titleName.isEmpty()) {
                activity.findViewById(R.id.rl_title_bar).setVisibility(View.VISIBLE);
                tv_title.setText(titleName);
                tv_title.setTextColor(ContextCompat.getColor(context, R.color.white));
                iv_title_back.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_back_arrow_white));
            } else {
                activity.findViewById(R.id.rl_title_bar).setVisibility(View.GONE);
            }

        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
    }

    // Format amount string
    public String formatAmountString(String s) {
        // A null or non-numeric string throws here, because nothing catches it. "12.5" gives
        // "12.50" and "3" gives "3.00", using the same half-even rounding as roundTwoDecimals.
        double value = Double.parseDouble(s);
        DecimalFormat formatter = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return formatter.format(value);
    }

    /**
     * Color arguments are resource ids resolved through ContextCompat, and the action only
     * dismisses the snackbar.
     */
    public void showSnackbar(Context context, View rootView, String msg, String bttntitle, int textColor, int bgcolor, int buttonTextColor) {
        // Shown for Snackbar.LENGTH_LONG; rootView must be attached to a window so the snackbar
        // can find a parent to show in.
        final Snackbar snackbar = Snackbar.make(rootView, msg, Snackbar.LENGTH_LONG).setTextColor(ContextCompat.getColor(context, textColor));
        snackbar.setActionTextColor(ContextCompat.getColor(context, buttonTextColor));
        snackbar.setBackgroundTint(ContextCompat.getColor(context, bgcolor));
        snackbar.setAction(bttntitle, (View v) -> dismissSnackbar(snackbar, v));
        snackbar.show();
    }

    private static void dismissSnackbar(Snackbar snackbar, View view) {
        snackbar.dismiss();
    }

    /**
     * The id is a drawable resource id, not a color value.
     */
    public void setWindowBackground(Activity activity, int id) {
        activity.getWindow().setBackgroundDrawableResource(id);
    }

    /**
     * Always uses "." and exactly two fraction digits, for example 7 becomes "7.00". roundChange
     * relies on this shape when it splits the text.
     */
    public String formatTwoDecimals(double value) {
        final DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return decimalFormat.format(value);
    }

    // set secure flag on activity
    public void setSecureFlag(boolean isRecent, AppCompatActivity activity) {
        // FLAG_SECURE stops screenshots and screen recording of this window and blanks its
        // thumbnail in the recent-apps list; false removes that protection again.
        if (isRecent) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Greedy split from the largest denomination down. Each step divides the current remainder and
     * then keeps amount % denomination. The (int) cast truncates, and all ten Token entries are
     * added even when their count is 0. Example 2637.5: 2000×1 leaves 637.5, 500×1 leaves 137.5,
     * 100×1 leaves 37.5, 50×0, 20×1 leaves 17.5, 10×1 leaves 7.5, 5×1 leaves 2.5, 2×1 leaves 0.5,
     * 1×0, 0.5×1.
     */
    public List<Token> splitAmountIntoTokens(double amount) {
        List<Token> dtList = new ArrayList<>();

        double RS_2000 = amount / 2000;
        double remainingAmount = amount % 2000;
        dtList.add(new Token(2000, (int) RS_2000));

        double RS_500 = remainingAmount / 500;
        remainingAmount = remainingAmount % 500;
        dtList.add(new Token(500, (int) RS_500));

        double RS_100 = remainingAmount / 100;
        remainingAmount = remainingAmount % 100;
        dtList.add(new Token(100, (int) RS_100));

        double RS_50 = remainingAmount / 50;
        remainingAmount = remainingAmount % 50;
        dtList.add(new Token(50, (int) RS_50));

        double RS_20 = remainingAmount / 20;
        remainingAmount = remainingAmount % 20;
        dtList.add(new Token(20, (int) RS_20));

        double RS_10 = remainingAmount / 10;
        remainingAmount = remainingAmount % 10;
        dtList.add(new Token(10, (int) RS_10));

        double RS_5 = remainingAmount / 5;
        remainingAmount = remainingAmount % 5;
        dtList.add(new Token(5, (int) RS_5));

        double RS_2 = remainingAmount / 2;
        remainingAmount = remainingAmount % 2;
        dtList.add(new Token(2, (int) RS_2));

        double RS_1 = remainingAmount / 1;
        remainingAmount = remainingAmount % 1;
        dtList.add(new Token(1, (int) RS_1));

        // Any remainder below 0.5 is dropped by the truncating cast: 0.75 gives one 0.5 token, and
        // the 0.25 is lost.
        double fifty_paise = remainingAmount / .5;
        dtList.add(new Token(0.5, (int) fifty_paise));

        // The logs show the raw double quotients (such as 1.31875 for 2637.5 / 2000) rather than
        // the truncated counts placed in the Token list.
        AppLogger.getInstance()
                .logInfo("Amount to be change  : ", String.valueOf(amount));
        AppLogger.getInstance()
                .logInfo("Rs 2000 token in change : ", String.valueOf(RS_2000));
        AppLogger.getInstance()
                .logInfo("Rs 500 token in change : ", String.valueOf(RS_500));
        AppLogger.getInstance()
                .logInfo("Rs 100 token in change : ", String.valueOf(RS_100));
        AppLogger.getInstance()
                .logInfo("Rs 50 token in change : ", String.valueOf(RS_50));
        AppLogger.getInstance()
                .logInfo("Rs 20 token in change : ", String.valueOf(RS_20));
        AppLogger.getInstance()
                .logInfo("Rs 10 token in change : ", String.valueOf(RS_10));
        AppLogger.getInstance()
                .logInfo("Rs 5 token in change : ", String.valueOf(RS_5));
        AppLogger.getInstance()
                .logInfo("Rs 2 token in change : ", String.valueOf(RS_2));
        AppLogger.getInstance()
                .logInfo("Rs 1 token in change : ", String.valueOf(RS_1));
        AppLogger.getInstance()
                .logInfo("Total of token amount is  : ", String.valueOf(RS_500 * 500 +
                        RS_100 * 100 + RS_50 * 50 + RS_20 * 20 + RS_10 * 10 +
                        RS_5 * 5 + RS_2 * 2 + RS_1 * 1 + fifty_paise * .5));

        return dtList;
    }

    /**
     * The switch matches exact densityDpi constants, so only 320, 480 and 640 dpi get text_high.
     * In-between densities such as 400 or 560 dpi fall to text_common.
     */
    public String getDensityLabel(Context context) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        String densityLabel;

        switch (density) {
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_XXHIGH:
            case DisplayMetrics.DENSITY_XXXHIGH:
                densityLabel = context.getString(R.string.text_high);
                break;

            default:
                densityLabel = context.getString(R.string.text_common);
                break;
        }

        return densityLabel;
    }

    // Format masked email
    public String maskEmail(String email) {
        // Only the part before "@" is masked. Its last four characters are passed to maskString
        // along with its full length, so the masked part can keep the original width. The domain
        // is appended unchanged.
        if (!TextUtils.isEmpty(email) && email.contains("@")) {
            List<String> emailPartList = Arrays.asList(email.split("@"));
            // An address whose local part is empty, such as "@x" (split gives "" and "x"), or one
            // that splits into more than two parts, is returned as given.
            if (emailPartList.size() == 2 && emailPartList.get(0) != null && emailPartList.get(0) != null && emailPartList.get(0).length() > 0) {
                email = maskString(lastChars(4, emailPartList.get(0)), emailPartList.get(0).length(), "X") + "@"
                        + emailPartList.get(1);
            }
        }

        return email;
    }

    /**
     * Writes the bitmap as a full-quality JPEG and shares it as a FileProvider content URI through
     * a chooser. The ContentValues built here are not passed to any call.
     */
    public void shareQrBitmap(Context mInflaterContext, Bitmap bitmap) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_TEXT, mInflaterContext.getResources().getString(R.string.title_scan_qr_pay));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, mInflaterContext.getResources().getString(R.string.title_erupee_qr_code));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // The path is the external cache directory's path with "_QR.jpeg" appended to it.
        // getUriForFile below throws IllegalArgumentException unless the "<package>.provider"
        // FileProvider is configured with a root that covers this location.
        final File file = new File(mInflaterContext.getExternalCacheDir() + "_QR.jpeg");
        try {
            // A write failure is only logged, and sharing still goes ahead with whatever file is
            // at that path.
            FileOutputStream out = new FileOutputStream(String.valueOf(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (FileNotFoundException e) {
            AppLogger.getInstance().logInfo("Error", "Error Msg:" + e.getLocalizedMessage());
        } catch (IOException e) {
            AppLogger.getInstance().logInfo("Error", "Error Msg: " + e.getLocalizedMessage());
        }
        Uri contentUri = FileProvider.getUriForFile(mInflaterContext, mInflaterContext.getApplicationContext().getPackageName() + ".provider", file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        mInflaterContext.startActivity(
                Intent.createChooser(shareIntent, mInflaterContext.getResources().getString(R.string.title_erupee_qr_code)));
    }

    // Absolute number of hours between the given date and now
    public int hoursBetween(String datePassed, String dateFormat) {
        // Both times pass through the same pattern text, so precision is limited to what the
        // pattern keeps. If either parse fails, diff stays 0 and the result is 0 hours.
        String todayDate = formatNow(dateFormat);
        long diff = 0;
        Date todayDates = parseDate(todayDate, dateFormat), datePassedDate = parseDate(datePassed, dateFormat);

        if (todayDates != null && datePassedDate != null) {
            diff = datePassedDate.getTime() - todayDates.getTime();
        }

        // Integer division truncates: a 90-minute gap gives 1, and 59 minutes gives 0. The sign is
        // then removed, so past and future dates are treated alike.
        int hours = (int) (diff / 3600000);

        if (hours < 0) {
            hours = hours * -1;
        }

        return hours;
    }

    /**
     * All masking in this class goes through TextMasker.mask, with the visible text, the total
     * length and the mask string passed straight through.
     */
    public String maskString(String str, int num, String regex) {
        return TextMasker.mask(str, num, regex);
    }

    /**
     * Captures the activity's decor view into a JPEG in the app-specific Downloads directory and
     * passes it to shareFile. Any failure inside the try is logged, not thrown. Only a failing
     * close in the finally block can throw IOException.
     */
    public void saveScreenshot(Activity mContext) throws IOException {
        Date now = new Date();
        android.text.format.DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
        FileOutputStream fos = null;
        boolean isClosed = false;
        try {
            ContextWrapper cw = new ContextWrapper(mContext);
            // getExternalFilesDir can return null when shared storage is unavailable. The
            // resulting exception is caught by the catch below.
            File directory = cw.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            directory.setExecutable(false);
            directory.setReadable(true);
            directory.setWritable(true);
            // The name comes from Date.toString(), so it has spaces and colons in it. The
            // DateFormat.format result just above is not used for the name.
            File mypath = new File(directory, now + ".jpg");

            View view = mContext.getWindow().getDecorView().getRootView();
            view.setDrawingCacheEnabled(true);
            // createBitmap copies the drawing cache before the next line disables it, which frees
            // the cache; without the copy the bitmap would be lost.
            Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            fos = new FileOutputStream(mypath);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // isClosed stops the finally block from closing the stream a second time after a
            // normal run. The finally close only happens when an exception struck between opening
            // and closing.
            isClosed = true;

            shareFile(mypath, mContext);

        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        } finally {
            if (fos != null && !isClosed) {
                fos.close();
            }
        }

    }

    /**
     * Returns end minus start, so the result is positive when currentTimeText is later. parseDate
     * returns null on bad input, and the getTime calls then throw; parseUpiUri catches that.
     * toMinutes truncates toward zero: 90 s gives 1 and −90 s gives −1.
     */
    public int minutesBetween(String timeForMinute, String currentTimeText, String dateFormat) {
        Date startDate = parseDate(timeForMinute, dateFormat), endDate = parseDate(currentTimeText, dateFormat);
        long different = endDate.getTime() - startDate.getTime();

        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(different);
        AppLogger.getInstance().logInfo("Minutes :", "" + minutes);
        return minutes;
    }

    // Pick a random color from the mdcolor_300 array
    public int randomMaterialColor(Context context) {
        // The array is looked up by name at run time. 0 means no resource called mdcolor_300
        // exists, and black is returned.
        int arrayId = context.getResources()
                .getIdentifier("mdcolor_300", "array",
                        context.getApplicationContext()
                                .getPackageName());
        int returnColor = Color.BLACK;

        if (arrayId != 0) {
            TypedArray colors = context.getResources()
                    .obtainTypedArray(arrayId);
            // nextFloat is in [0, 1), so the index runs from 0 to length − 1. With 10 colors a
            // draw of 0.73 picks index 7. An empty array gives index 0 and getColor falls back to
            // black.
            int index = (int) (new SecureRandom().nextFloat() * colors.length());
            returnColor = colors.getColor(index, Color.BLACK);
            // TypedArray is a pooled resource and must be recycled once its values have been read.
            colors.recycle();
        }
        return returnColor;
    }

    /**
     * Inserts the image into the device's shared MediaStore images collection with no title or
     * description, and returns the string URI of the new row. The JPEG written into bytes just
     * above is not used.
     */
    public Uri saveBitmapToUri(Context context, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), inImage, null, null);

        return Uri.parse(path);
    }

    // Vibrate for the given duration
    public void vibrate(Context context, long milliSeconds) {
        // Needs the VIBRATE permission. API 26 and later use a one-shot VibrationEffect at the
        // default amplitude; older releases fall back to the long-millisecond overload.
        Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mVibrator.vibrate(VibrationEffect.createOneShot(milliSeconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            mVibrator.vibrate(milliSeconds);
        }
    }

    public QrPayload parseUpiUri(String query) {
        QrPayload qrPayload = new QrPayload();
        if (!TextUtils.isEmpty(query) && query.startsWith("upi") || query.startsWith("DigitalRupee")) {
            // These replacements decode only what later steps need: %20 becomes a space and %40
            // becomes "@", then any other "%" becomes a space. Example: "pa=a%40b&pn=A%20B" yields
            // pa "a@b" and pn "A B".
            query = query.replace("%20", " ");
            query = query.replace("%40", "@");
            query = query.replace("%", " ");
            // getQueryParameter decodes "+" as a space, so a literal plus is re-escaped first.
            // This step must come after the "%" replacements; otherwise the "%" in "%2B" would
            // itself turn into a space.
            query = query.replace("+", "%2B");

            // isUpi separates "upi" URIs from "DigitalRupee" ones; both are parsed with the same
            // parameter names below.
            qrPayload.setUpi(query.startsWith("upi"));

            Uri uri = Uri.parse(query);

            qrPayload.setPayeeVpa(uri.getQueryParameter("pa"));
            qrPayload.setPayeeName(uri.getQueryParameter("pn"));
            qrPayload.setAmount(uri.getQueryParameter("am"));
            qrPayload.setCurrency(uri.getQueryParameter("cu"));
            qrPayload.setOrgId(uri.getQueryParameter("orgid"));
            qrPayload.setQrTimestamp(uri.getQueryParameter("QRts"));
            qrPayload.setQrExpiry(uri.getQueryParameter("QRexpire"));

            try {
                // Expiry is checked only when both pa and QRexpire are present; otherwise expired
                // keeps its default (a QR without an amount carries no QRexpire).
                if (qrPayload.getPayeeVpa() != null && !qrPayload.getPayeeVpa().isEmpty() && qrPayload.getQrExpiry() != null && !qrPayload.getQrExpiry().isEmpty()) {
                    // Expired once a whole minute has passed since QRexpire (buildQrUri sets it
                    // 15 minutes after QRts). "+05:30" in the pattern is literal text, not a zone
                    // offset, so both times are read in the device's default time zone.
                    qrPayload.setExpired(minutesBetween(qrPayload.getQrExpiry(), formatNow("yyyy-MM-dd'T'HH:mm:ss+05:30"), "yyyy-MM-dd'T'HH:mm:ss+05:30") > 0);
                }
            } catch (Exception e) {
                AppLogger.getInstance().logException(e);
            }

            return qrPayload;
        }
        return null;
    }

    /**
     * Each character is drawn uniformly from the 62 digits and ASCII letters by SecureRandom. A
     * length of 0 gives "", and a negative length makes the StringBuilder constructor throw.
     */
    public String generateRandomString(int length) {
        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder(length);
        char[] characters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
        for (int i = 0; i < length; ++i) {
            sb.append(characters[rnd.nextInt(characters.length)]);
        }

        return sb.toString();
    }

    // Round amount to the nearest half unit
    public double roundChange(double amount) {
        // Rounds to whole or half units by the two-digit fraction read as a number from 0 to 99.
        // Up to 25 gives the floor, 26 to 75 gives the whole part plus 0.5, and above 75 gives the
        // ceiling. Examples: 12.20 gives 12.0, 12.30 gives 12.5, 12.75 gives 12.5, 12.80 gives
        // 13.0.
        double rounded = 0f;
        double paise = 0f;
        String amt = formatTwoDecimals(amount);
        String seperator;
        // formatTwoDecimals always writes "."; a "," separator is handled as well.
        if (amt.contains(".")) {
            seperator = "\\.";
        } else {
            seperator = Pattern.quote(",");
        }
        // The separator is a regex, so "." has to be escaped; splitting on a bare "." would match
        // every character.
        String[] value = amt.split(seperator);
        switch (value.length) {
            case 1:
                paise = Double.parseDouble(value[1]);
                rounded = 0;
                break;
            case 2:
                rounded = Double.parseDouble(value[0]);
                paise = Double.parseDouble(value[1]);
                break;
            default:
                break;
        }
        if (value.length > 0) {
            if (paise <= 25) {
                rounded = Math.floor(amount);
            } else if (paise <= 50) {
                rounded = 0.5 + rounded;
            } else if (paise <= 75) {
                rounded = 0.5 + rounded;
            } else {
                rounded = Math.ceil(amount);
            }
        }
        return rounded;

    }

    /**
     * Sorts the list passed in, ascending by denomination value, and returns that same list rather
     * than a copy. Collections.sort is stable, so entries with equal values keep their order.
     */
    public List<Token> sortedTokens(List<Token> tokens) {

        Collections.sort(tokens, new Comparator<Token>() {
            @Override
            public int compare(Token o1, Token o2) {
                return Double.compare(o1.getValue(), o2.getValue());
            }
        });
        return tokens;

    }

    /**
     * Same ascending order as sortedTokens, applied in place with no return value. The list must
     * be mutable.
     */
    public void sortTokens(List<Token> tokens) {
        Collections.sort(tokens, new Comparator<Token>() {
            @Override
            public int compare(Token o1, Token o2) {
                return Double.valueOf(o1.getValue()).compareTo(Double.valueOf(o2.getValue()));
            }
        });
    }

    /**
     * Colors the text from first (inclusive) to second (exclusive). Both must satisfy 0 ≤ first ≤
     * second ≤ length, or setSpan throws. StyleSpan NORMAL adds no bold or italic, and
     * EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge uncolored.
     */
    public SpannableString styleRange(int first, int second, int color, String text) {
        SpannableString spannableString = new SpannableString(text);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        StyleSpan styleSpan = new StyleSpan(Typeface.NORMAL);
        spannableString.setSpan(foregroundColorSpan, first, second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(styleSpan, first, second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;

    }


    /**
     * Converts dt from the fromDate pattern to the toDate pattern. Any failure, including the null
     * returned by parseDate on bad input, leaves dt returned as given.
     */
    public String formatDateSafe(String dt, String fromDate, String toDate) {
        String formatedDate = dt;
        try {
            formatedDate = formatDate(parseDate(dt, fromDate), toDate);
        } catch (Exception e) {

        }
        return formatedDate;

    }

    /**
     * HashMap iteration order is unspecified, so the Tokens come out in arbitrary order;
     * sortTokens can order them afterwards.
     */
    public List<Token> mapToTokens(HashMap<Double, Integer> dtList) {
        List<Token> list = new ArrayList<>();
        for (Map.Entry<Double, Integer> set :
                dtList.entrySet()) {
            list.add(new Token(set.getKey(), set.getValue()));
        }
        return list;
    }

    /**
     * Reverses the list in place: it removes the head, reverses the rest, then appends the head.
     * [1,2,3] → remove 1, reverse [2,3] → [3,2] → add 1 → [3,2,1]. The list must support remove
     * and add, and recursion depth grows with its size.
     */
    public static <T> List<T> reverseList(List<T> dtList) {
        if (dtList.size() > 1) {
            T value = dtList.remove(0);
            reverseList(dtList);
            dtList.add(value);
        }
        return dtList;

    }

    // generating transaction id
    public String generateTransactionId() {
        // The result has the "001" prefix followed by NetworkConstants.keyLength random
        // alphanumerics, for 3 + keyLength characters in all.
        return "001" + generateRandomString(NetworkConstants.keyLength);
    }

    // hiding bottom menu
    public void hideBottomMenu(Context context) {
        AppCompatActivity activity = (AppCompatActivity) context;
        try {
            RelativeLayout bottomMenu = activity.findViewById(R.id.rl_bottom_menu);
            if (bottomMenu != null) {
                bottomMenu.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
    }

    // To show small layout loader
    public void showLoader(Context context, String message) {
        // Inflating and binding happen outside the try, so a context that is not an
        // AppCompatActivity, or a layout without these ids, throws to the caller.
        View loaderView = ((AppCompatActivity) context).getLayoutInflater().inflate(R.layout.small_layout_loader, null);
        AppCompatTextView tv_progress_message = loaderView.findViewById(R.id.tv_progress_message);
        AppCompatImageView iv_loader_powered_by = loaderView.findViewById(R.id.iv_loader_powered_by);
        tv_progress_message.setText(message);
        iv_loader_powered_by.setImageDrawable(CLUtilities.getInstance().getPoweredByLogo(context));
        try {
            // A new Dialog is made on each call and stored in the shared field. It is not
            // cancelable, so the back key cannot close it; only dismissLoader or a direct dismiss
            // can.
            loadingDialog = new Dialog(context);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (loadingDialog.getWindow() != null) {
                try {
                    // The transparent window background lets only the loader layout's own shape
                    // show, without the default dialog frame.
                    loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    loadingDialog.setContentView(loaderView);
                    loadingDialog.setCancelable(false);
                    if (context != null && !loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                } catch (Exception e) {
                    AppLogger.getInstance().logException(e);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
    }

    // To dismiss small layout loader
    public void dismissLoader(Context context) {
        // The dialog is dismissed only while its activity is alive. Dismissing a dialog whose
        // window has already been torn down with the activity raises an exception. The field is
        // not cleared afterwards.
        AppCompatActivity activity = (AppCompatActivity) context;
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                if (activity != null && !activity.isDestroyed()) {
                    loadingDialog.dismiss();
                    loadingDialog.cancel();
                }
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
    }

    // hiding titlebar
    public void hideTitleBar(Context context) {
        AppCompatActivity activity = (AppCompatActivity) context;
        try {
            RelativeLayout rl_title_bar = activity.findViewById(R.id.rl_title_bar);

            if (rl_title_bar != null) {
                rl_title_bar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
    }

    // To set title bar background and text colors
    public void setTitleBarColors(Context context, int backgroundColor, int textColor) {
        // Both colors are resolved color ints, not resource ids. Only an exact match with the
        // resolved black switches to the dark back-arrow drawable. Any other text color leaves the
        // arrow as set earlier, for example the white arrow from setTitleBar.
        AppCompatActivity activity = (AppCompatActivity) context;
        try {
            RelativeLayout rl_title_bar = activity.findViewById(R.id.rl_title_bar);
            TextView tv_title = activity.findViewById(R.id.tv_title);
            AppCompatImageView iv_title_back = activity.findViewById(R.id.iv_title_back);
            if (rl_title_bar != null) {
                rl_title_bar.setBackgroundColor(backgroundColor);
                if (textColor == ContextCompat.getColor(context, R.color.black)) {
                    tv_title.setTextColor(textColor);
                    iv_title_back.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_back_arrow));
                } else {
                    tv_title.setTextColor(textColor);
                }
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
    }

    /**
     * Above API 23 the single LOCATION_MODE setting is read, and a missing setting counts as
     * disabled. On API 23 and below, any non-empty list of allowed providers counts as enabled.
     */
    public boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT > 23) {
            int locationMode;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    // To check internet connectivity
    public boolean isNetworkConnected(Context context) {
        // Needs ACCESS_NETWORK_STATE. True only when an active network exists and reports itself
        // connected, not merely available or connecting.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return null != activeNetwork && activeNetwork.isConnected();
    }

    /**
     * Shares a content URI through a chooser with empty subject and text. When no activity can
     * handle the intent, a toast is shown instead of throwing.
     */
    private void shareImage(Context context, Uri uri) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            context.startActivity(Intent.createChooser(sendIntent, "Share Screenshot"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Failed to Share!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same "<package>.provider" authority as shareQrBitmap. Unlike shareImage, an
     * ActivityNotFoundException from startActivity is not caught here; saveScreenshot's catch logs
     * it.
     */
    private void shareFile(File imagePath, Activity mInflaterContext) {
        Uri contentUri = FileProvider.getUriForFile(mInflaterContext, mInflaterContext.getApplicationContext().getPackageName() + ".provider", imagePath);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "");
        sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        mInflaterContext.startActivity(Intent.createChooser(sendIntent, ""));
    }

    // Share a snapshot of the given view
    public void shareViewScreenshot(Activity activity, View view) {
        // The view must already be laid out: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException. The snapshot goes into MediaStore and is then shared through
        // shareImage.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        shareImage(activity, saveBitmapToUri(activity, bitmap));
    }

    // Add minutes to date according to date format
    public String addMinutes(String dateString, int minutes, String dateFormat) {
        // Parses, adds on a Calendar and formats back with the same pattern, so overflow carries
        // into hours and days: "23:50:00" with pattern HH:mm:ss plus 15 gives "00:05:00".
        // Unparseable input leaves dt null, which Calendar.setTime rejects with an exception.
        SimpleDateFormat sdf = dateFormat(dateFormat);

        Date dt = parseDate(dateString, dateFormat);
        Calendar c = Calendar.getInstance();
        c.setTime(dt);
        c.add(Calendar.MINUTE, minutes);

        return sdf.format(c.getTime());
    }

    /**
     * Returns null on a ParseException after logging it. The parser is lenient by default and
     * reads only from the start of the string, so trailing text after a full match is ignored.
     */
    public Date parseDate(String dateString, String fromDate) {
        Date date = null;
        SimpleDateFormat sdf = dateFormat(fromDate);
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            AppLogger.getInstance().logException(e);
        }
        return date;
    }

    public boolean isValidUpi(String upiVpa) {
        final String VPA_ADDRESS_VALID_REGEX = "^[a-zA-Z0-9_+&*-]+(?:\\." + "[a-zA-Z0-9_+&*-]+)*@" + "(?:[a-zA-Z0-9-]+\\.)+[a-z" + "A-Z]{2,7}$";

        Pattern vpaPattern = Pattern.compile(VPA_ADDRESS_VALID_REGEX);
        if (upiVpa == null) {
            return false;
        }
        return vpaPattern.matcher(upiVpa).matches();
    }

    /**
     * Unlike the dateFormat helper, these formatters use the device's default locale, so month
     * names and the AM/PM marker follow the device language. The shape is "hh:mm a on dd MMMM
     * yyyy".
     */
    public String currentDateTimeText() {
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
        String time = timeFormat.format(currentTime);
        String date = dateFormat.format(currentTime);
        String currentDateAndTime = time + " on " + date;
        return currentDateAndTime;
    }

    /**
     * Picks "an" only for a lowercase a, e, i, o or u first letter, so "Apple" gets "a". Word
     * "orange" with text "Buy %s" gives "Buy an orange". An empty or null word leaves finalWord
     * null, which String.format renders as "null".
     */
    public String formatWithArticle(String word, String text) {
        String finalWord = null;
        if (!TextUtils.isEmpty(word)) {
            if (word.charAt(0) == 'a'
                    || word.charAt(0) == 'e'
                    || word.charAt(0) == 'i'
                    || word.charAt(0) == 'o'
                    || word.charAt(0) == 'u') {
                finalWord = "an " + word;
            } else {
                finalWord = "a " + word;
            }
        }
        return String.format(text, finalWord);
    }

    // Show popup message
    public Dialog showPopup(Context mInflaterContext, String title, String subTitle, String okTxt, String cancelTxt, boolean isCancelable, DialogCallback callback) {
        // Same popup with no icon; the icon view is hidden.
        return showPopup(mInflaterContext, null, title, subTitle, okTxt, cancelTxt, isCancelable, callback);
    }

    // Show popup message with an optional icon above the title; returns the shown dialog
    public Dialog showPopup(Context mInflaterContext, Drawable icon, String title, String subTitle, String okTxt, String cancelTxt, boolean isCancelable, DialogCallback callback) {
        // Builds, configures and shows the dialog, then returns it so the caller can dismiss it.
        // An outside touch never closes it; the back key does so only when isCancelable is true.
        // Empty text for a title, message or button hides that view.
        final LayoutInflater inflater = LayoutInflater.from(mInflaterContext);
        final View popupView = inflater.inflate(R.layout.popup_ok_cancel_title_sub_message, null, false);
        final Dialog dialog = new Dialog(mInflaterContext);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(isCancelable);
        // requestFeature must come before setContentView; a window feature requested after content
        // is added makes the framework throw.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(popupView);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        DisplayMetrics metrics = mInflaterContext.getResources().getDisplayMetrics();
        TextView tv_popup_title = popupView.findViewById(R.id.tv_popup_title);
        TextView tv_popup_message = popupView.findViewById(R.id.tv_popup_message);
        Button btn_popup_ok = popupView.findViewById(R.id.btn_popup_ok);
        Button btn_popup_cancel = popupView.findViewById(R.id.btn_popup_cancel);
        ImageView iv_popup_icon = popupView.findViewById(R.id.iv_popup_icon);

        if (icon == null) {
            iv_popup_icon.setVisibility(View.GONE);
        } else {
            iv_popup_icon.setImageDrawable(icon);
            iv_popup_icon.setVisibility(View.VISIBLE);
        }

        if (title == null || title.isEmpty()) {
            tv_popup_title.setVisibility(View.GONE);
        } else {
            tv_popup_title.setText(title);
        }

        if (subTitle == null || subTitle.isEmpty()) {
            tv_popup_message.setVisibility(View.GONE);
        } else {
            tv_popup_message.setText(subTitle);
        }

        // The dialog takes 92% of the screen width, truncated: 1080 px gives 993 px. lp is a copy
        // of the window attributes, so it only takes effect when setAttributes is called below.
        lp.width = (int) (metrics.widthPixels * 0.92f);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        lp.dimAmount = 0.5f;

        if (okTxt == null || okTxt.isEmpty()) {
            btn_popup_ok.setVisibility(View.GONE);
        } else {
            btn_popup_ok.setText(okTxt);
        }

        if (cancelTxt == null || cancelTxt.isEmpty()) {
            btn_popup_cancel.setVisibility(View.GONE);
        } else {
            btn_popup_cancel.setText(cancelTxt);
        }

        // Each button dismisses first and then notifies the callback, which may be null. Hidden
        // buttons keep their listeners but cannot be tapped.
        btn_popup_ok.setOnClickListener((View view) -> dismissAndConfirm(dialog, callback, view));
        btn_popup_cancel.setOnClickListener((View view) -> dismissAndCancel(dialog, callback, view));

        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();
        return dialog;
    }

    private static void dismissAndConfirm(Dialog dialog, DialogCallback callback, View view) {
        dialog.dismiss();
        if (callback != null) {
            callback.onConfirm();
        }
    }

    private static void dismissAndCancel(Dialog dialog, DialogCallback callback, View view) {
        dialog.dismiss();
        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * True when the text is exactly 10 characters and is not made up only of ASCII letters, so
     * "12345abcde" also passes; isTenDigits accepts digits only. A null argument throws.
     */
    public boolean isValidPhoneNumber(String seqStr) {
        boolean isString = Pattern.matches("[a-zA-Z]+", seqStr);

        if (!isString && seqStr.length() == 10) {
            return true;
        }

        return false;
    }

    // To get last characters of string
    public String lastChars(int count, String string) {
        // Returns the whole string when it is no longer than count: lastChars(4, "12345678") is
        // "5678", and lastChars(4, "12") is "12".
        return string.length() > count ? string.substring(string.length() - count) : string;
    }

    // To calculate percentage
    public double percentage(int s, int e) {
        // Integer division runs before widening to double: percentage(1, 3) is 100 / 3 = 33, so
        // 33.0. Zero in either argument gives 0, and s above about 21 million overflows s * 100.
        if (s != 0 && e != 0) {
            return (s * 100) / e;
        }
        return 0;
    }

    // Show fragment in the given container
    public void navigateToFragment(Context context, Fragment fragment, String tag, int id, boolean isAddToStack, boolean shouldNavigate) {
        // prepareScreen runs even when shouldNavigate is false. replace removes whatever fragments
        // are in container id before adding the new one. The animation pairs are enter/exit for
        // the forward move and popEnter/popExit for the back-stack return. Errors are logged, and
        // the finally block logs in every case.
        if (context != null) {
            try {
                try {
                    ScreenManager.getInstance().prepareScreen(context);
                    if (shouldNavigate) {
                        FragmentTransaction fragmentTransaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();

                        fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right);

                        if (isAddToStack) {
                            fragmentTransaction.addToBackStack(tag);
                        }
                        // The screen is reported to analytics under the fragment tag before the
                        // transaction is committed.
                        registerScreen(context, tag);

                        fragmentTransaction.replace(id, fragment, tag);
                        // Navigation also runs from async results and biometric callbacks, which
                        // may arrive after the state is saved.
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    AppLogger.getInstance().logException(e);
                }
            } finally {
                AppLogger.getInstance().logInfo("TAG_FINALLY", context.getResources().getString(R.string.str_desc_tag_finally));
            }
        }
    }

    /**
     * Uses the device's default time zone; formatNowGmt below produces the same pattern in GMT.
     */
    public String formatNow(String dateFormat) {
        SimpleDateFormat sdf = dateFormat(dateFormat);
        return sdf.format(new Date());
    }

    public String formatNowGmt(String dateFormat) {
        SimpleDateFormat sdf = dateFormat(dateFormat);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    // registering screen name
    private void registerScreen(Context context, String tag) {

        // The Analytics object built here keeps the first context that reaches it for as long as
        // the singleton holds it.
        if (context != null) {
            if (analytics == null) {
                analytics = new org.elnenor.token.common.Analytics(context);
            }
            analytics.setCurrentScreen((AppCompatActivity) context, tag);
        }
    }

    // To set status bar color
    public void setStatusBarColorRes(Activity activity, int statusBarColor) {
        // Takes a color resource id and resolves it, unlike setLightStatusBar and
        // unsetLightStatusBar, which take an already resolved color int.
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, statusBarColor));
    }

    // To set light status bar with desired color
    public void setLightStatusBar(Activity activity, int statusBarColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //set icons color to black
            int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
            // Setting the light flag makes the status bar icons dark, for use on light
            // backgrounds; unsetLightStatusBar reverses this.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            activity.getWindow().getDecorView().setSystemUiVisibility(flags);
            //set status bar color
            activity.getWindow().setStatusBarColor(statusBarColor);
        }
    }

    // To pop number of fragments from stack
    public void popFragments(Context context, int count) {
        // For example, a count of 3 queues two pops. Any exception other than
        // IllegalStateException propagates, and the finally block logs in every case.
        try {
            AppCompatActivity activity = (AppCompatActivity) context;
            FragmentManager manager = activity.getSupportFragmentManager();

            // Pops count - 1 times, or not at all for a count of 1 or less, then commits an empty
            // transaction. Only IllegalStateException is caught.
            for (int i = 1; i < count; i++) {
                manager.popBackStack();
            }
            manager.beginTransaction().commitAllowingStateLoss();
        } catch (IllegalStateException es) {
            AppLogger.getInstance().logException(es);
        } finally {
            AppLogger.getInstance().logInfo("TAG_FINALLY", context.getResources().getString(R.string.str_desc_tag_finally));
        }
    }

    // To pop number of fragments from stack
    public void popFragmentsIfAbove(Context context, int count) {
        FragmentManager manager = ((AppCompatActivity) context).getSupportFragmentManager();
        // Pops count times, and only when the back stack holds at least count entries.
        if (manager.getBackStackEntryCount() >= count) {
            for (int i = 0; i < count; i++) {
                manager.popBackStack();
            }
        }
    }

    // showing back button
    private void showBackArrow(Context context) {
        AppCompatActivity activity = (AppCompatActivity) context;
        try {
            // A missing view makes setVisibility throw, and the exception is only logged.
            ImageView iv_title_back = activity.findViewById(R.id.iv_title_back);
            iv_title_back.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
    }

    // hiding back button
    private void hideBackArrow(Context context) {
        AppCompatActivity activity = (AppCompatActivity) context;
        try {
            ImageView iv_title_back = activity.findViewById(R.id.iv_title_back);
            iv_title_back.setVisibility(View.GONE);
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
    }

    // showing bottom menu
    public void showBottomMenu(Context context) {
        AppCompatActivity activity = (AppCompatActivity) context;
        try {
            // No null check: when the activity has no rl_bottom_menu, the exception is caught and
            // logged.
            activity.findViewById(R.id.rl_bottom_menu).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
    }

    // To check if the string is exactly ten digits
    public boolean isTenDigits(String number) {
        // Java's \d matches only ASCII 0–9 by default. "0123456789" passes, while "12345 6789" and
        // "98765432100" fail. A null argument throws.
        final String TEN_DIGIT_REGEX = "^\\d{10}$";

        Pattern tenDigit = Pattern.compile(TEN_DIGIT_REGEX);
        Matcher m = tenDigit.matcher(number);

        return (m.find() && m.group().equals(number));
    }

    // To check if the handle before '@' is a ten digit number
    public boolean isDigitHandle(CharSequence upiVpa) {
        // Character.isDigit also accepts non-ASCII digits, unlike isTenDigits. "9876543210@x" is
        // true, "98765@x" is false, and an empty part before "@" ends with length 0 and false.
        if (!TextUtils.isEmpty(upiVpa) && upiVpa.toString().contains("@")) {
            List<String> emailPartList = Arrays.asList(upiVpa.toString().split("@"));
            if (emailPartList.size() == 2 && emailPartList.get(0) != null) {
                for (int i = 0; i < emailPartList.get(0).length(); i++) {
                    if (!Character.isDigit(emailPartList.get(0).charAt(i))) {
                        return false;
                    }
                }
                return emailPartList.get(0) != null && emailPartList.get(0).length() == 10;
            }
        }

        return false;
    }

    // used to filter input string
    private static CharSequence filterSpaces(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
        // One space is enough to reject the whole inserted chunk, because returning "" drops it;
        // returning src keeps it unchanged. Both checks must hold, so a no-break space (a space
        // char that isWhitespace rejects) still gets through.
        for (int i = start; i < end; i++) {
            if (!Character.isAlphabetic(src.charAt(i))
                    && (Character.isSpaceChar(src.charAt(i)) && Character.isWhitespace(src.charAt(i)))) {
                return "";
            }
        }
        return src;
    }

    // filtering transaction history
    public List<TransactionRecord> filterTransactions(List<TransactionRecord> transactionlist) {
        // Keeps input order and drops every entry whose type is RECEIVE or whose status is FAILURE
        // or FAILED, ignoring case. An entry with a null type, or a null status on a non-RECEIVE
        // entry, throws.
        List<TransactionRecord> list = new ArrayList<>();
        if (transactionlist.size() > 0) {
            for (int i = 0; i < transactionlist.size(); i++) {
                if (transactionlist.get(i).getTxnType().equalsIgnoreCase("RECEIVE")) {

                } else if (transactionlist.get(i).getTxnStatus().equalsIgnoreCase("FAILURE") || transactionlist.get(i).getTxnStatus().equalsIgnoreCase("FAILED")) {

                } else {
                    list.add(transactionlist.get(i));
                }
            }
        }
        return list;
    }

    // getting bank name from VPA
    public String bankNameFromVpa(String upiVpa) {

        // Only the text after "@" matters, matched against a fixed list of handles ignoring case.
        // "x@bankd" gives "BANK_D", and any other handle or malformed address gives "".
        if (!TextUtils.isEmpty(upiVpa) && upiVpa.contains("@")) {
            List<String> emailPartList = Arrays.asList(upiVpa.split("@"));
            if (emailPartList.size() == 2 && emailPartList.get(0) != null && emailPartList.get(1) != null) {
                if (emailPartList.get(1) != null && emailPartList.get(1).equalsIgnoreCase("dricici")) {
                    return "ICICI BANK";
                } else if (emailPartList.get(1) != null && emailPartList.get(1).equalsIgnoreCase("dridfc")) {
                    return "IDFC FIRST BANK";
                } else if (emailPartList.get(1) != null && emailPartList.get(1).equalsIgnoreCase("drsbi")) {
                    return "STATE BANK OF INDIA";
                } else if (emailPartList.get(1) != null && emailPartList.get(1).equalsIgnoreCase("dryesb")) {
                    return "YES BANK";
                } else if (emailPartList.get(1) != null && emailPartList.get(1).equalsIgnoreCase("bankd")) {
                    return "BANK_D";
                }
            }
        }
        return "";
    }

    // To check if location permission is granted
    public boolean hasLocationPermission(Context context) {
        // Requires both fine and coarse location; holding only one returns false.
        if (PermissionManager.getInstance().hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                && PermissionManager.getInstance().hasPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return true;
        }
        return false;
    }

    /**
     * The phone number is read from SecureStorage under PHONE_NUMBER, with "" when absent.
     * AsyncTask.execute must be called on the main thread, and the callback later runs there from
     * onPostExecute.
     */
    public void fetchAccounts(Context context, ResultCallback<Void> metaFetchCallback) {
        new AccountFetchTask(SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", ""), metaFetchCallback).execute();
    }

    public String stripHtml(Context context, String html) {
        // Removes every <...> run. Entities such as &amp; stay as written, and a "<" without a
        // closing ">" is kept.
        return html.replaceAll("<[^>]*>", "");
    }

    /**
     * The intent targets this app's package through a "package:" data URI, as settings actions
     * such as app-details expect. NEW_TASK lets a non-activity context start it.
     */
    public void openAppSettings(Context context, String action) {
        Intent intent = new Intent(action);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Every match of pattern must begin with leftTag and end with rightTag, because those lengths
     * are cut off its ends; a shorter match makes substring throw. Example: "pay <b>now</b>" with
     * "<b>.*?</b>" gives "pay now" with "now" bold.
     */
    public SpannableStringBuilder boldMatches(String query, String pattern, String leftTag, String rightTag) {
        Matcher matcher;
        StringBuffer sb = new StringBuffer();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        matcher = Pattern.compile(pattern).matcher(query);
        while (matcher.find()) {
            String match = matcher.group();
            String replaceWith = match.substring(leftTag.length(), match.length() - rightTag.length());
            // appendReplacement reads "$" and "\" in the replacement as group references and
            // escapes, so matched text that contains them is not copied literally.
            matcher.appendReplacement(sb, replaceWith);
            builder.append(sb.toString());
            // sb holds the text before the match plus the replacement, so the replacement is the
            // tail of builder. In the example, builder is "pay now" (length 7), so the bold span
            // runs from 4 to 7. sb is cleared so the next round appends only new text.
            int start = builder.length() - replaceWith.length();
            StyleSpan bsStyle = new StyleSpan(Typeface.BOLD);
            builder.setSpan(bsStyle, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setLength(0);
        }
        matcher.appendTail(sb);
        builder.append(sb.toString());

        return builder;
    }

    public void checkConnectionAndFetchMeta(Context context) {
        // Starts a MetaFetchTask only when connected; otherwise only the no-internet alert is
        // shown and nothing is retried.
        if (getInstance().isNetworkConnected(context)) {
            MetaFetchTask metaFetchTask = new MetaFetchTask(context);
            metaFetchTask.execute();
        } else {
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
            alertDialogHelper.showAlert(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.message_no_internet));
        }
    }

    /**
     * A later Token with the same value overwrites the earlier count rather than adding to it.
     */
    public HashMap<Double, Integer> tokensToMap(List<Token> tokenList) {
        HashMap<Double, Integer> map = new HashMap<>();
        for (int i = 0; i < tokenList.size(); i++) {
            map.put(tokenList.get(i).getValue(), tokenList.get(i).getCount());
        }
        return map;
    }

    public String decodeBase64(String str) {
        // Decodes as UTF-8 with no line wrapping; "aGk=" gives "hi". Input that is not valid
        // Base64 makes Base64.decode throw IllegalArgumentException. Null or empty gives "".
        byte[] data = new byte[0];
        String text;
        if (str != null && !TextUtils.isEmpty(str)) {
            data = Base64.decode(str, Base64.NO_WRAP);
            text = new String(data, StandardCharsets.UTF_8);
        } else {
            text = "";
        }
        return text;
    }

    public String encodeBase64(String str) {
        if (str != null && !TextUtils.isEmpty(str)) {
            // getBytes uses the default charset, which is UTF-8 on Android, so this round-trips
            // with decodeBase64: "hi" gives "aGk=".
            return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
        }
        return "";
    }

    // Random number of the given length whose first digit is never zero
    public static long randomNumber(int length) {
        // The first digit comes from 1–9, so length 4 yields 1000–9999. Up to 18 digits always fit
        // a long; 19 digits can exceed Long.MAX_VALUE and throw, and a length of 0 fails on
        // digits[0].
        SecureRandom rnd = new SecureRandom();
        char[] digits = new char[length];
        digits[0] = (char) (rnd.nextInt(9) + '1');
        for (int i = 1; i < length; i++) {
            digits[i] = (char) (rnd.nextInt(10) + '0');
        }
        return Long.parseLong(new String(digits));
    }

    public String formatGrouped(double value) {
        // The pattern has no fraction digits, so the value is rounded half-even to a whole number:
        // 1234567.5 gives "1,234,568" and 2.5 gives "2". Locale.ROOT fixes the grouping separator
        // as ",".
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.ROOT);
        formatter.applyPattern("#,###,###,###");
        return formatter.format(value);
    }

    /**
     * Commas are dropped before parsing: "1,234.50" gives 1234.5. A lone "." splits into no parts
     * and is parsed as "0.", which is 0.0; ".5" splits into two parts and parses directly to 0.5.
     */
    public double parseAmount(String amount) {
        if (amount.contains(",")) {
            String plainAmount = amount.replace(",", "");
            return Double.parseDouble(plainAmount.contains(".") && plainAmount.split("\\.").length == 0 ? "0" + amount : plainAmount);
        }
        if (amount.contains(".")) {
            return amount.split("\\.").length == 0 ? Double.parseDouble("0" + amount) : Double.parseDouble(amount);
        }
        return Double.parseDouble(amount);
    }

    /**
     * The org id defaults to "000000" and changes only for the three bank names compared here.
     * Unlike buildQrUri, the encoded URI carries no QRts or QRexpire, so parseUpiUri never marks
     * these codes expired. Any failure, including a null bank name, is logged and returns null.
     */
    public Bitmap buildQrBitmap(Context context, String payeeName, String payeeAddress, String amount) {
        Bitmap qrBitmap = null;
        try {
            String orgId = "000000";
            String bankName = CLUtilities.getInstance().getBankName();

            if (bankName.equalsIgnoreCase("ICICI")) {
                orgId = "400014";
            } else if (bankName.equalsIgnoreCase("IDFC")) {
                orgId = "400054";
            } else if (bankName.equalsIgnoreCase("SBI")) {
                orgId = "159002";
            }

            String textToEncode;
            // With an amount, the "collect" form with mode 22 and currency is used; without one,
            // the "pay" form with mode 19. Only spaces in the payee name are escaped, as %20,
            // which parseUpiUri turns back into spaces.
            if (amount != null && !amount.isEmpty()) {
                //QR with DR and amount
                textToEncode = "DigitalRupee://ver=01&collect?pa=" + payeeAddress + "&am=" + amount + "&pn=" + payeeName.replace(" ", "%20") + "&cu=INR&mode=22&orgid=" + orgId + "&qrMedium=02";
            } else {
                //QR without amount
                textToEncode = "DigitalRupee://ver=01&pay" + "?pa=" + payeeAddress + "&pn=" + payeeName.replace(" ", "%20") + "&mode=19&orgid=" + orgId + "&qrMedium=02";
            }

            BitMatrix bitMatrix;
            // Encodes a 1000 × 1000 module matrix; QrBitmapRenderer turns it into the bitmap that
            // the icon is drawn over.
            bitMatrix = new MultiFormatWriter().encode(textToEncode, BarcodeFormat.QR_CODE, 1000, 1000);

            QrBitmapRenderer qrBitmapRenderer = new QrBitmapRenderer();
            qrBitmap = qrBitmapRenderer.render(bitMatrix);

            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.square_erupee);
            qrBitmap = overlayCentered(icon, qrBitmap);

        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
        return qrBitmap;
    }

    // Draw overlay centered on top of base; overlay must fit inside base
    private Bitmap overlayCentered(Bitmap overlay, Bitmap base) {
        // The result keeps the base's size and config. The overlay's top-left lands at half the
        // spare space, with integer division: base 1000, overlay 200 gives 400,400, and overlay
        // 201 gives 399,399. An overlay larger than the base throws, which buildQrBitmap turns
        // into null.
        int baseHeight = base.getHeight();
        Bitmap combined = Bitmap.createBitmap(base.getWidth(), baseHeight, base.getConfig());
        Canvas canvas = new Canvas(combined);
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        canvas.drawBitmap(base, new Matrix(), null);
        if (canvasWidth - overlay.getWidth() < 0 || canvasHeight - overlay.getHeight() < 0) {
            throw new RuntimeException("Integer overflow/underflow!");
        }
        canvas.drawBitmap(overlay, (canvasWidth - overlay.getWidth()) / 2, (canvasHeight - overlay.getHeight()) / 2, null);
        return combined;
    }

    /**
     * Renders the layout offscreen with the QR and a caption, then draws it into a new bitmap. On
     * xhigh density the given size is replaced with 800 × 1000. Both paths then add 25 px width
     * and 50 px height, so 800 × 1000 becomes 825 × 1050. The layout must contain
     * iv_qr_user_qr_code and tv_share_qr_info.
     */
    public Bitmap buildShareCard(Context context, int layout, int height, int width, Bitmap bitmap) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        int targetHeight = height;
        int targetWidth = width;

        if (density == DisplayMetrics.DENSITY_XHIGH) {
            targetHeight = 1000;
            targetWidth = 800;
        }

        targetWidth = targetWidth + 25;
        targetHeight = targetHeight + 50;

        Bitmap newBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layout, null);

        AppCompatImageView qrCodeImage = view.findViewById(R.id.iv_qr_user_qr_code);

        AppCompatTextView shareQrInfo = view.findViewById(R.id.tv_share_qr_info);
        String userName = SecureStorage.getInstance(context).getEncryptedString("USER_NAME", "");
        String message = context.getResources().getString(R.string.title_scan_qr_pay) + "\n to " + userName;
        // The highlight runs from the first occurrence of the user name to the end of the caption.
        // An empty stored name gives index 0, which colors the whole caption.
        int highlightStart = message.indexOf(userName);
        int highlightEnd = message.length();

        shareQrInfo.setText(AppUtils.getInstance().styleRange(highlightStart, highlightEnd, ContextCompat.getColor(context, R.color.primary_color), message));

        qrCodeImage.setImageBitmap(bitmap);

        view.setDrawingCacheEnabled(true);

        int specWidth = View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY);
        int specHeight = View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY);

        // The inflated view has no parent, so it is measured and laid out to exactly the canvas
        // size by hand before its drawing cache can be drawn.
        view.measure(specWidth, specHeight);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        canvas.drawBitmap(view.getDrawingCache(), 0, 0, new Paint());

        return newBitmap;
    }

    /**
     * Same rendering as buildShareCard, but the caption contains the amount and the colored span
     * is the amount rather than the name.
     */
    public Bitmap buildPaymentCard(Context context, int layout, int height, int width, Bitmap bitmap, String amount) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        int targetHeight = height;
        int targetWidth = width;

        if (density == DisplayMetrics.DENSITY_XHIGH) {
            targetHeight = 1000;
            targetWidth = 800;
        }

        targetWidth = targetWidth + 25;
        targetHeight = targetHeight + 50;

        Bitmap newBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layout, null);

        ImageView qrCodeImage = view.findViewById(R.id.iv_qr_user_qr_code);

        AppCompatTextView shareQrInfo = view.findViewById(R.id.tv_share_qr_info);

        String userName = SecureStorage.getInstance(context).getEncryptedString("USER_NAME", "");
        String message = "Scan this QR to pay e\u20b9" + amount + "\n to " + userName;
        // The span starts at "e₹" and ends just before "\n to". With amount "50" it covers exactly
        // "e₹50" and is drawn in red.
        int highlightStart = message.indexOf("e\u20b9");
        int highlightEnd = message.indexOf("\n to " + userName);

        shareQrInfo.setText(AppUtils.getInstance().styleRange(highlightStart, highlightEnd, ContextCompat.getColor(context, R.color.red), message));

        qrCodeImage.setImageBitmap(bitmap);

        view.setDrawingCacheEnabled(true);

        int specWidth = View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY);
        int specHeight = View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY);

        view.measure(specWidth, specHeight);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        canvas.drawBitmap(view.getDrawingCache(), 0, 0, new Paint());
        return newBitmap;
    }

    /**
     * The org id is chosen as in buildQrBitmap. Only the amount form carries QRexpire, which
     * parseUpiUri checks; the no-amount form calls formatNow a second time for its QRts.
     */
    public String buildQrUri(Context context, String payeeName, String payeeAddress, String amount) {

        String orgId = "000000";
        String bankName = CLUtilities.getInstance().getBankName();

        if (bankName.equalsIgnoreCase("ICICI")) {
            orgId = "400014";
        } else if (bankName.equalsIgnoreCase("IDFC")) {
            orgId = "400054";
        } else if (bankName.equalsIgnoreCase("SBI")) {
            orgId = "159002";
        }

        String textToEncode;

        // The local time is written with a literal "+05:30" suffix. QRexpire is then that same
        // text moved 15 minutes ahead by addMinutes, which wraps across midnight when needed.
        String qrGenTime = formatNow("yyyy-MM-dd'T'HH:mm:ss+05:30");
        if (amount != null && !amount.isEmpty()) {
            //QR with DR and amount
            textToEncode = "DigitalRupee://collect?pa=" + payeeAddress + "&am=" + amount + "&pn=" + payeeName.replace(" ", "%20") + "&cu=INR&mode=22&orgid=" + orgId + "&QRts=" + qrGenTime + "&QRexpire=" + addMinutes(qrGenTime, 15, "yyyy-MM-dd'T'HH:mm:ss+05:30") + "&ver=01&qrMedium=02";
        } else {
            //QR without amount
            textToEncode = "DigitalRupee://pay" + "?pa=" + payeeAddress + "&pn=" + payeeName.replace(" ", "%20") + "&mode=19&orgid=" + orgId + "&QRts=" + formatNow("yyyy-MM-dd'T'HH:mm:ss+05:30") + "&ver=01&qrMedium=02";
        }
        AppLogger.getInstance().logInfo("QR Uri", textToEncode);
        return textToEncode;
    }

    /**
     * Reads captures[0].data from JSON such as {"captures":[{"data":"abc"}]}. String.valueOf on a
     * JsonElement gives its JSON text, so a string value keeps its quotes ("\"abc\""). A missing
     * data key gives "null", and an empty captures array throws.
     */
    public String extractQrData(String qrCodejson) {
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = (JsonObject) parser.parse(qrCodejson);
        JsonArray barcodes = jsonObject.getAsJsonArray("captures");

        JsonObject barcode = barcodes.get(0).getAsJsonObject();
        return String.valueOf(barcode.get("data"));
    }

    // get bank code
    public String bankCode(String str) {
        // Accepts several spellings of three bank names, ignoring case, and returns the same short
        // codes that buildQrBitmap and buildQrUri compare getBankName against. Anything else gives
        // "", and null throws.
        String bankCode = "";
        if (str.equalsIgnoreCase("sbi") || str.equalsIgnoreCase("state bank of india")) {
            bankCode = "SBI";
        } else if (str.equalsIgnoreCase("idfc") || str.equalsIgnoreCase("idfc bank") || str.equalsIgnoreCase("idfc first bank") || str.equalsIgnoreCase("idfc first")) {
            bankCode = "IDFC";
        } else if (str.equalsIgnoreCase("icici") || str.equalsIgnoreCase("icici bank") || str.equalsIgnoreCase("icic")) {
            bankCode = "ICICI";
        } else {
            bankCode = "";
        }
        return bankCode;
    }

    // Starts analytics for the app (common.Analytics) and logs the given start event
    public void initAnalytics(AnalyticsEvent event, Activity activity) {
        // Replaces any Analytics object that registerScreen created lazily, so later screen
        // reports go through this one. A non-null start event is logged with an empty Bundle, and
        // failures are only logged.
        try {
            org.elnenor.token.common.Analytics analytics = org.elnenor.token.common.Analytics.initialize(activity);
            this.analytics = analytics;
            if (event != null) {
                analytics.logEvent(event.getName(), new Bundle());
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
    }

    // Registers MainActivity's networkCallback for changes of the default network
    public void registerNetworkCallback(Activity activity) {
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Nothing is registered for activities other than MainActivity.
            // registerDefaultNetworkCallback exists from API 24, and this method does not
            // unregister the callback.
            if (cm != null && activity instanceof MainActivity) {
                cm.registerDefaultNetworkCallback(((MainActivity) activity).networkCallback);
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
    }

    // Callers that catch IOException around sharing use these names
    public void shareViewAsImage(Activity activity, View view) throws IOException {
        // Both names run shareViewScreenshot unchanged; their throws clause lets callers keep a
        // catch of IOException.
        shareViewScreenshot(activity, view);
    }

    public void shareView(Activity activity, View view) throws IOException {
        shareViewScreenshot(activity, view);
    }

    // Opens the dashboard, not on the back stack
    public void navigateToHome(Context context) {
        // isAddToStack is false, so back navigation does not return to the screen the dashboard
        // replaced.
        navigateToFragment(context, DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT", R.id.fl_main_activity, false, true);
    }

    // Shows only the last keep characters of the account number, the rest as "X"
    public String maskAccountNumber(int keep, String accountNumber) {
        // Delegates to maskString exactly as maskEmail does for the local part; a null account
        // number throws.
        return maskString(lastChars(keep, accountNumber), accountNumber.length(), "X");
    }

    /**
     * Each method runs after the popup has been dismissed. onConfirm is tied to the OK button and
     * onCancel to the cancel button, not to a back-key dismiss.
     */
    public interface DialogCallback {
        void onCancel();

        void onConfirm();
    }

    // Asynctask to fetch meta data
    public final class MetaFetchTask extends AsyncTask<Void, Void, TspConfig> {

        public Context context;

        private TspInteractionManager interactionManager;

        public String transactionId;

        public MetaFetchTask(Context context) {
            this.context = context;
            // Obtained in the constructor, on the caller's thread, so it is ready before
            // doInBackground runs.
            interactionManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
        }

        @Override
        public TspConfig doInBackground(Void... voids) {
            // Runs on a background thread. The new id is kept in the field and also sent as the
            // wallet id, so both values are the same.
            transactionId = AppUtils.getInstance().generateTransactionId();

            WalletDetails walletDetails = new WalletDetails();
            // This request fills WalletDetails setters with non-wallet values: the phone number
            // goes in currency, the TSP code in KYC status and the timestamp in wallet status.
            walletDetails.setCurrency(SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", ""));

            walletDetails.setWalletId(transactionId);
            walletDetails.setOwnerId("META");
            walletDetails.setWalletType("META");

            walletDetails.setWalletName("0");
            walletDetails.setWalletVpa("http://upi");
            walletDetails.setKycStatus(CLUtilities.getInstance().getTspCode());
            walletDetails.setWalletStatus(CLUtilities.getInstance().getTimestamp());
            walletDetails.setBankCode("56");

            return interactionManager.getMeta(transactionId, walletDetails);
        }

        @Override
        public void onPostExecute(TspConfig tspConfig) {

            // Runs on the main thread. A null config or one that is not enabled shows the generic
            // error alert and stores nothing.
            if (tspConfig != null && tspConfig.isEnabled()) {

                AppLogger.getInstance().logInfo("Meta Response", new Gson().toJson(tspConfig));

                // Name, VPA and wallet address are written on every success even when null, while
                // the two token limits below overwrite earlier values only when they are
                // non-empty.
                SecureStorage.getInstance(context).putEncryptedString("PF_META_TSP_NAME", tspConfig.getTspName());
                SecureStorage.getInstance(context).putEncryptedString("PF_META_TSP_VPA", tspConfig.getTspVpa());
                SecureStorage.getInstance(context).putEncryptedString("PF_META_TSP_WALLET_ADDRESS", tspConfig.getTspWalletAddress());

                if (tspConfig.getMaxTokenSdk() != null && !tspConfig.getMaxTokenSdk().isEmpty()) {
                    SecureStorage.getInstance(context).putEncryptedString("PF_META_MAX_TOKEN_IN_SDK", tspConfig.getMaxTokenSdk());
                }

                if (tspConfig.getMaxTokenTxn() != null && !tspConfig.getMaxTokenTxn().isEmpty()) {
                    SecureStorage.getInstance(context).putEncryptedString("PF_META_MAX_TOKEN_PER_TRANSACTION", tspConfig.getMaxTokenTxn());
                }

                if (tspConfig.getTspVpa() != null && tspConfig.getTspVpa() != "" && tspConfig.getTspVpa().contains("@")) {
                    // The handle stored is the text after the first "@": "a@b" gives "b", and
                    // "a@b@c" also gives "b".
                    String vpaDetails[] = tspConfig.getTspVpa().split("@");

                    if (vpaDetails.length > 1) {
                        SecureStorage.getInstance(context).putEncryptedString("PF_META_TSP_HANDLE", vpaDetails[1]);
                    }
                }

                // Set only on the success path, so a failed fetch leaves the earlier flag as it
                // was.
                AnalyticsTracker.getInstance().setMetaLoaded(true);

            } else {
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                alertDialogHelper.showAlert(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.message_generic_error));

            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    // AsyncTask to fetch linked accounts
    public final class AccountFetchTask extends AsyncTask<Void, Void, AccountHolder> {

        /**
         * phoneNumber is captured when the task is built; interactionManager stays null until
         * onPreExecute runs.
         */
        private String phoneNumber;
        private TspInteractionManager interactionManager;
        private ResultCallback<Void> callback;

        public AccountFetchTask(String phoneNumber, ResultCallback<Void> callback) {
            this.phoneNumber = phoneNumber;
            this.callback = callback;
        }

        @Override
        public AccountHolder doInBackground(Void... voids) {
            // Each request gets a fresh 32-character random id from generateRandomString.
            return interactionManager.getLinkedAccounts(AppUtils.getInstance().generateRandomString(32),
                    DeviceInfoHelper.getInstance().getDeviceInfo(), phoneNumber);
        }

        @Override
        public void onPostExecute(AccountHolder accountHolder) {
            // Accounts are copied into a new list. setAccounts runs on failure too, with an empty
            // list, replacing what was stored. The callback always receives null, so only
            // setAccountsFetched(true), set for a non-empty result, separates success from an
            // empty or failed fetch.
            List<AccountDetails> accountDetailsList = new ArrayList<>();

            if (accountHolder != null && accountHolder.isActive()) {
                if (accountHolder.getAccounts() != null && accountHolder.getAccounts().size() > 0) {
                    for (int i = 0; i < accountHolder.getAccounts()
                            .size(); i++) {
                        accountDetailsList.add(accountHolder.getAccounts()
                                .get(i));
                    }
                    AnalyticsTracker.getInstance().setAccountsFetched(true);
                }
            }
            AnalyticsTracker.getInstance().setAccounts(accountDetailsList);
            if (callback != null) {
                callback.onResult(null);
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground starts, so the manager is
            // in place before getLinkedAccounts uses it.
            interactionManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
        }
    }
}
