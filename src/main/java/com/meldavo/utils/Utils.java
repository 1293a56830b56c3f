/*
 * Static helpers for an Android events app. They cover HTML descriptions rendered into TextViews
 * with in-app link handling, and intents for dialling, email, sharing, maps and the address book.
 * They also cover reflective resource and typeface lookup, image placeholders for list cells, JSON
 * and comma-list conversions, survey preferences, and progress and pager-dot styling. Rendering an
 * HTML description runs in a fixed order: font and selector rewriting, then removal of the style
 * block, then parsing with an image getter and tag handler, then replacement of every URL span
 * with a click handler. The only shared state is the typeface cache and the survey keys stored in
 * one SharedPreferences file.
 */
package com.meldavo.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.graphics.FitWidthBitmapDrawable;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Email;
import com.meldavo.database.MySurveyState;
import com.meldavo.database.Phone;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.widget.HtmlToTextViewTagHandler;
import com.meldavo.widget.TextDrawable;
import com.meldavo.widget.URLImageParser;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Every member is static, so the only state shared between callers is the typeface cache and what
 * is written to SharedPreferences.
 */
public class Utils {
    /**
     * Maps an asset path to the Typeface created from it, so each font file is loaded once per
     * process. Hashtable synchronizes each call and rejects null keys and values.
     */
    private static Hashtable<String, Typeface> typeFaceTable = new Hashtable<>();

    /** Applies the font size of the current font style and replaces the first two '*' selectors with body. */
    public static String getDescriptionToSupportedHtmlFormat(Context context, String description) {
        // The integer resource is looked up by name, such as "xsmall" plus the current font style,
        // through the reflective search in getResourcesInteger.
        int xsmall = context.getResources().getInteger(getResourcesInteger("xsmall" + ApplicationManager.getInstance(context).getFontStyle()));
        System.out.println("Description text font size:" + xsmall);
        // replaceFirst takes a regular expression, and '*' is a regex metacharacter, so every
        // pattern is quoted to match the literal text. Only the first occurrence of each pattern
        // is rewritten.
        return description.replaceFirst(Pattern.quote("font-size: 11pt;"), "font-size: " + xsmall + "pt;").
                replaceFirst(Pattern.quote("*"), "body").replaceFirst(Pattern.quote("*"), "body");
    }

    public static String removeStyleFromDescription(String description) {
        String styleStartTag = "<style>";
        String styleEndTag = "</style>";
        // The end tag is searched from the start tag onward. Both indexes must be found before
        // anything is removed, and the match is case-sensitive.
        int styleStartIndex = description.indexOf(styleStartTag);
        int styleEndIndex = description.indexOf(styleEndTag, styleStartIndex);
        if (styleStartIndex != -1 && styleEndIndex != -1) {
            // The 8 added here is the length of "</style>", so the substring includes the closing
            // tag. For "a<style>x</style>b", start is 1 and end is 9, which becomes 17, so
            // "<style>x</style>" is cut out and "ab" is left.
            styleEndIndex = styleEndIndex + 8;
            String styleTxt = description.substring(styleStartIndex, styleEndIndex);
            // replace removes every identical copy of the first style block's text, not only the
            // first copy.
            description = description.replace(styleTxt, "");
        }
        return description;
    }

    public static void bindHtmlToTextView(Context context, String description, TextView textView) {
        // The font-size and selector rewriting runs before the style block is stripped. Parsing
        // then sees the description with its first style element removed.
        description = getDescriptionToSupportedHtmlFormat(context, description);
        description = removeStyleFromDescription(description);

        SpannableStringBuilder span = getTextViewHTML(context, description, textView);
        // When parsing yields nothing, the TextView keeps whatever text it already had.
        if (!TextUtils.isEmpty(span)) {
            textView.setText(span, TextView.BufferType.SPANNABLE);
        }
    }

    public static SpannableStringBuilder getTextViewHTML(final Context context, String description, TextView textView) {
        // URLImageParser resolves img tags for this TextView, and HtmlToTextViewTagHandler handles
        // tags that Html.fromHtml does not support itself.
        CharSequence sequence = Html.fromHtml(description, new URLImageParser(context, textView), new HtmlToTextViewTagHandler());
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);

        // Every URLSpan in the full text is collected first, then each is swapped for an in-app
        // click handler.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (final URLSpan span : urls) {
            Utils.makeLinkClickable(context, strBuilder, span);
        }
        return strBuilder;
    }

    public static void makeLinkClickable(final Context context, SpannableStringBuilder strBuilder, final URLSpan span) {
        // The range and flags are read before the span is removed, because once a span is detached
        // its start and end report -1.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        // A click routes the link's URL through FragmentLauncher.handleMeglink instead of the
        // default browser action. This requires the context to be a FragmentActivity, or the cast
        // fails at click time.
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                String url = span.getURL();
                FragmentLauncher.handleMeglink((FragmentActivity) context, "", url, 0, null);
            }
        };
        // The replacement span covers exactly the same characters with the same flags, and then
        // the original URLSpan is dropped so only one handler reacts.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    public static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel for positive values. With dp 3
        // and density 2.625, 7.875 + 0.5 = 8.375 gives 8 px.
        return (int) ((dp * density) + 0.5);
    }

    public static int pxToDp(int px, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest dp in the same way. With 100 px at density 2.625, 38.09 + 0.5
        // gives 38 dp.
        return (int) ((px / density) + 0.5);
    }

    public static boolean isAnyActivityVisible(Context context) {
        // Requires the application object to be a MultiEventsApplication, otherwise the cast
        // throws.
        return ((MultiEventsApplication) context.getApplicationContext()).isActivityVisible();
    }

    public static String getDeviceDefaultLanguage() {
        // Returns the language part of the default locale, such as "en", with no country.
        return Locale.getDefault().getLanguage();
    }

    public static Typeface getTypeFaceForPath(String path, Context context) {

        // A cache hit skips asset loading entirely.
        Typeface typeface = typeFaceTable.get(path);

        if (typeface == null) {
            try {

                // If creation throws, null is returned and nothing is cached, so a later call for
                // the same path tries again.
                typeface = Typeface.createFromAsset(context.getAssets(), path);
            } catch (Exception e) {
                return typeface;
            }
            try {
                typeFaceTable.put(path, typeface);
            } catch (Exception e) {
            }
        }
        return typeface;
    }

    public static int getResourcesInteger(String name) {
        // Resolves an integer resource ID from its name by scanning the generated R.integer
        // constants with reflection.
        Class<?> res = R.integer.class;

        Field field = null;
        try {
            // This is a linear scan over every public field, and the first field whose name equals
            // the argument wins.
            for (Field field1 : res.getFields()) {
                if (name.equals(field1.getName())) {
                    field = field1;
                    break;
                }
            }
            if (field != null)
                try {
                    // The fields are static, so the object passed to getInt is ignored.
                    return field.getInt(res);
                } catch (Exception e) {
                    e.printStackTrace();
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // A name that is missing or unreadable yields 0 rather than an exception.
        return 0;
    }

    private static boolean isValidPhoneNumber(String number) {
        // Empty or null input is rejected before the regex runs. Otherwise the whole string must
        // match the platform's phone pattern.
        return !TextUtils.isEmpty(number) && Patterns.PHONE.matcher(number).matches();
    }

    public static String getPhoneNumber(String number) {
        boolean isValidPhoneNumber = isValidPhoneNumber(number);
        if (isValidPhoneNumber) {
            return number;
        } else {
            // A number that fails the pattern is passed through the platform formatter instead of
            // being returned unchanged.
            return PhoneNumberUtils.formatNumber(number);

        }
    }

    public static void callNumber(Context context, String number) {
        if (getPhoneNumber(number) != null) {
            // ACTION_DIAL only opens the dialer with the number filled in, and the user still has
            // to place the call.
            Intent dial = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + getPhoneNumber(number)));
            context.startActivity(dial);
        }
    }

    public static void sendEmail(final Context context, String sendTo, String subject, String body) {
        // Sends with no attachment and request code 0.
        sendEmail(context, sendTo, subject, body, null, 0);
    }

    public static void sendEmail(final Context context, String sendTo, String subject, String body, Uri uri, int requestId) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // EXTRA_EMAIL expects an array, so the single recipient is wrapped in one.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{sendTo});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // The body is treated as HTML and converted to styled text. A null body leaves the text
        // extra unset.
        if (body != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));

        if (uri != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        try {
            ((FragmentActivity) context).startActivityForResult(emailIntent, requestId);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the send, a localized toast is shown instead of crashing.
            Toast.makeText(context, LocalizationManager.getString("compatible_application_not_found"), Toast.LENGTH_SHORT).show();
        }
    }

    public static void showMultiEmailsDialog(final Context context, ContactDetail contactDetail, final String subject, final String body) {

        // Each Email of the contact is one row of the built-in two-line list item. The type goes
        // in the first line and the address in the second, both in black.
        final ArrayAdapter emailAdapter = new ArrayAdapter<Email>(context, android.R.layout.simple_list_item_2, android.R.id.text1, contactDetail.getEmail()) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Email contactEmail = getItem(position);

                ((TextView) view.findViewById(android.R.id.text1)).setText("" + contactEmail.getType());
                ((TextView) view.findViewById(android.R.id.text2)).setText("" + contactEmail.getAddress());
                ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
                ((TextView) view.findViewById(android.R.id.text2)).setTextColor(Color.BLACK);
                return view;
            }
        };
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(LocalizationManager.getString("email"))
                .setAdapter(emailAdapter, new DialogInterface.OnClickListener() {
                    // The tapped row's address becomes the single recipient, and subject and body
                    // are forwarded unchanged.
                    public void onClick(final DialogInterface dialog, final int which) {
                        Email contactEmail = (Email) emailAdapter.getItem(which);
                        String sendTo = contactEmail.getAddress();
                        sendEmail(context, sendTo, subject, body);

                    }
                }).create();
        dialog.show();
    }

    public static void openAddressInMap(Context context, ContactDetail contactDetail) {
        String address = "";
        // Each non-empty part is followed by ", " and the country is appended last. Address "Main
        // St 1", empty city, zip "1000" and country "BE" give "Main St 1, 1000, BE". Every getter
        // must return non-null, because length() is called on each.
        address += (contactDetail.getAddress().length() > 0 ? (contactDetail.getAddress() + ", ") : "");
        address += (contactDetail.getCity().length() > 0 ? (contactDetail.getCity() + ", ") : "");
        address += (contactDetail.getZip().length() > 0 ? (contactDetail.getZip() + ", ") : "");
        address += contactDetail.getCountry();
        // A geo URI with 0,0 coordinates and a q parameter asks the maps app to search for the
        // address text.
        final Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + address));
        context.startActivity(mapIntent);
    }

    public static void hideKeyBoard(Context ctx, IBinder b) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) ctx.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard whether it was shown explicitly or implicitly, for the window
        // that owns the given token.
        inputMethodManager.hideSoftInputFromWindow(b, 0);
    }

    public static void showKeyBoard(Context ctx, View v) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) ctx.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may choose not to
        // show it.
        inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);

    }

    public static Typeface decodeTypeFace(Context context, String path) {
        Typeface typeFace = null;
        if (path != null) {
            try {
                // A value of the form "@string/name" is resolved by reflection to that string
                // resource, whose text is the asset path. Any other value is used as the path
                // directly.
                String path1 = path.startsWith("@string")
                        ? context.getResources().getString(R.string.class.getField(path.replace("@string/", "")).getInt(null))
                        : path;

                typeFace = Utils.getTypeFaceForPath(path1, context);
                return typeFace;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return typeFace;

    }

    /**
     * typefaceValue is the style passed to setTypeface, such as bold or italic. The view is left
     * untouched when no font can be loaded.
     */
    public static void setCustomTypeFace(Context context, TextView textView, String path, int typefaceValue) {
        if (path != null) {
            Typeface typeFace = decodeTypeFace(context, path);
            if (typeFace != null) {
                textView.setTypeface(typeFace, typefaceValue);
            }
        }
    }

    public static void share(Context context, String shareData, String subject) {
        if (shareData != null) {
            // Only a null subject is replaced: it becomes the current event's name, or "" when no
            // event is selected. An empty subject passed in is kept.
            if (subject == null) {
                Event event = EventsManager.getInstance().getCurrentEvent();
                if (event != null)
                    subject = event.getSelectedEvent(context).getAsString(EntityColumns.NAME);
                else
                    subject = "";
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, shareData);

            // Wrapping the intent in a chooser lets the user pick the target app each time.
            context.startActivity(Intent.createChooser(share, "Share via"));
        }
    }

    public static void exportToAddressBook(Context context, ContactDetail contactDetail) {
        ArrayList<ContentValues> contactData = new ArrayList<>();

        //intent to add to the contacts db
        Intent addContact = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        addContact.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        //set name
        if (!TextUtils.isEmpty(contactDetail.getTitle()))
            addContact.putExtra(ContactsContract.Intents.Insert.NAME, contactDetail.getTitle());
        if (!TextUtils.isEmpty(contactDetail.getCompany()))
            addContact.putExtra(ContactsContract.Intents.Insert.COMPANY, contactDetail.getCompany());

        //set phones
        if (contactDetail.getPhones() != null && contactDetail.getPhones().size() > 0) {
            for (Phone phone : contactDetail.getPhones()) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                // TYPE_CUSTOM makes the contacts app show the LABEL, so the phone's own type
                // string appears as the label instead of a fixed category.
                row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                row.put(ContactsContract.CommonDataKinds.Phone.LABEL, phone.getType());
                row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getNumber());
                contactData.add(row);
            }
        }

        //set emails
        if (contactDetail.getEmail() != null && contactDetail.getEmail().size() > 0) {
            for (Email email : contactDetail.getEmail()) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                // Every email and website is filed as a work entry, whatever type the
                // ContactDetail holds.
                row.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                row.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email.getAddress());
                contactData.add(row);
            }
        }

        // set websites
        if (contactDetail.getWebSites() != null && contactDetail.getWebSites().size() > 0) {
            for (String webSite : contactDetail.getWebSites()) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
                row.put(ContactsContract.CommonDataKinds.Website.URL, webSite);
                contactData.add(row);
            }
        }

        // set address
        ContentValues row4 = new ContentValues();
        row4.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        if (!TextUtils.isEmpty(contactDetail.getAddress()))
            row4.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, contactDetail.getAddress());
        if (!TextUtils.isEmpty(contactDetail.getCity()))
            row4.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, contactDetail.getCity());
        if (!TextUtils.isEmpty(contactDetail.getZip()))
            row4.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, contactDetail.getZip());
        if (!TextUtils.isEmpty(contactDetail.getCountry()))
            row4.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, contactDetail.getCountry());
        contactData.add(row4);

        //add contact data
        addContact.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);

        //start activity
        context.startActivity(addContact);
    }

    public static String getContactAddress(ContactDetail contactDetail) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(contactDetail.getAddress()))
            sb.append(contactDetail.getAddress());
        // Parts are joined as street, newline, city, comma, zip, newline, country, and empty parts
        // are skipped with their separators. "Main 1", "Paris", "75001", "FR" give "Main 1\nParis,
        // 75001\nFR".
        if (!TextUtils.isEmpty(contactDetail.getCity())) {
            if (!TextUtils.isEmpty(sb))
                sb.append("\n");
            sb.append(contactDetail.getCity());
        }
        if (!TextUtils.isEmpty(contactDetail.getZip())) {
            // The zip joins the city line with ", " only when a city exists. Without a city it
            // starts its own line, so "Main 1" and "75001" give "Main 1\n75001".
            if (!TextUtils.isEmpty(sb) && !TextUtils.isEmpty(contactDetail.getCity()))
                sb.append(", ");
            else if (!TextUtils.isEmpty(sb) && TextUtils.isEmpty(contactDetail.getCity()))
                sb.append("\n");
            sb.append(contactDetail.getZip());
        }
        if (!TextUtils.isEmpty(contactDetail.getCountry())) {
            if (!TextUtils.isEmpty(sb))
                sb.append("\n");
            sb.append(contactDetail.getCountry());
        }
        // Trimming removes any leading or trailing whitespace that came from the parts themselves.
        return sb.toString().trim();
    }

    public static void changeLayerTypeToSoftware(View view) {
        // Only views in hardware-accelerated windows, as reported by the application, are
        // switched.
        boolean hardwareAcceleration = MultiEventsApplication.getInstance().isHardwareAccelerated(view.getContext());
        if (hardwareAcceleration) {
            try {
                // LAYER_TYPE_SOFTWARE and setLayerType are reached through reflection. If lookup
                // or invocation fails, the stack trace is printed and the view keeps its current
                // layer type.
                Field field = View.class.getField("LAYER_TYPE_SOFTWARE");
                int layerType = field.getInt(null);
                Method setLayerTypeMethod = View.class.getMethod("setLayerType", int.class, Paint.class);
                setLayerTypeMethod.invoke(view, layerType, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String[] toSegmentsArray(String segments) {
        // Lowercases, removes space characters only (not tabs or other whitespace), then splits on
        // commas. " Foo, Bar" gives ["foo", "bar"], and an empty string gives one empty element.
        segments = segments.toLowerCase();
        segments = segments.replaceAll(" ", "");
        return segments.split(",");
    }

    public static int getMatchingForegroundColorForBackgroundColor(String bkgndColor) {
        int colorSelected;
        if (bkgndColor != null) {
            // A value without '#' is parsed as a decimal int color, so "-16777216" is opaque
            // black. Non-numeric text throws NumberFormatException to the caller.
            if (!bkgndColor.startsWith("#")) {
                colorSelected = Integer.parseInt(bkgndColor);
            } else {
                colorSelected = Color.parseColor(bkgndColor);
            }
            float red = (Color.red(colorSelected) / 255.0f);
            float green = (Color.green(colorSelected) / 255.0f);
            float blue = (Color.blue(colorSelected) / 255.0f);
            // The channels are weighted 0.2126, 0.7152 and 0.0722, the standard relative-luminance
            // coefficients, so green counts most toward perceived brightness.
            red = red * 0.2126f;
            green = green * 0.7152f;
            blue = blue * 0.0722f;
            float value = red + green + blue;
            // Very bright backgrounds get dark gray and bright ones get black, mid to dark ones
            // get white, and near-black ones get light gray. "#FFFFFF" scores 1.0 and gets DKGRAY,
            // "#808080" scores about 0.502 and gets WHITE, and "#000000" scores 0 and gets LTGRAY.
            if (value > 0.9f)
                return Color.DKGRAY;
            else if (value > 0.65f)
                return Color.BLACK;
            else if (value > 0.1f)
                return Color.WHITE;
            else
                return Color.LTGRAY;
        } else {
            // A null color string falls back to white text.
            return Color.WHITE;
        }
    }

    public static byte[] getAssetBinaryFromUrl(String url) {
        try {
            URL assetURL = new URL(url);
            // Opens whatever protocol the URL names and reads its whole body into memory.
            InputStream is = assetURL.openConnection().getInputStream();

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read reports end of stream with -1.
            while (true) {
                int len = is.read(buffer);
                if (len == -1) {
                    break;
                }
                bout.write(buffer, 0, len);
            }

            return bout.toByteArray();
        } catch (Exception e) {
            System.out.println("getAssetBinaryFromUrl Error: " + e.toString());
        }
        return null;
    }


    public static Bitmap getDecodedBitmapFromResources(Context context, int resId) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int i = 1;
        boolean flag = false;
        // After each OutOfMemoryError the decode is retried with a larger inSampleSize: 1, then 2,
        // then 3, and so on. The decoder rounds the sample size down to a power of two, so 3
        // behaves like 2. The loop stops at the first attempt that does not throw, even if it
        // returns null.
        while (!flag) {
            options.inSampleSize = i++;
            try {
                bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
                flag = true;
            } catch (OutOfMemoryError e) {

            }
        }
        return bitmap;
    }

    public static Bitmap getDecodedBitmapFromFile(String filePath) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int i = 1;
        boolean flag = false;
        // Uses the same growing-sample-size retry as getDecodedBitmapFromResources, but reads from
        // a file path.
        while (!flag) {
            options.inSampleSize = i++;
            try {
                bitmap = BitmapFactory.decodeFile(filePath, options);
                flag = true;
            } catch (OutOfMemoryError e) {

            }
        }
        return bitmap;
    }

    public static void setupItemImageUrlWithPlaceHolder(ImageLoader imageLoader, NetworkImageView imageView, String alias, String imageUrl, int imgTxtSize) {
        // Wraps the plain URL string in ImageLoader.ImageUrl and defers to the overload that takes
        // it, which skips rebinding the same URL and text.
        setupItemImageUrlWithPlaceHolder(imageLoader, imageView, alias, new ImageLoader.ImageUrl(imageUrl, true), imgTxtSize);
    }

    public static void setupItemImagePlaceHolder(NetworkImageView imageView, String alias, int imgTxtSize) {
        int whiteColor = ContextCompat.getColor(imageView.getContext(), android.R.color.black);
        imageView.setVisibility(View.VISIBLE);
        // This path changes only the default drawable shown while nothing has loaded, never the
        // loaded image, and it starts no request.
        Drawable drawable = imageView.getDefaultImageDrawable();
        if (!TextUtils.isEmpty(alias)) {
            // A new text placeholder is created only when there is no default drawable. An
            // existing TextDrawable is reused with the new text, and any other default drawable is
            // kept as it is. An empty alias changes nothing beyond visibility.
            if (drawable == null) {
                TextDrawable textDrawable = new TextDrawable(imageView.getContext(), alias, ContextCompat.getColor(imageView.getContext(), R.color.gray), null, imgTxtSize, whiteColor);
                imageView.setDefaultImageDrawable(textDrawable);
            } else if (drawable instanceof TextDrawable) {
                TextDrawable textDrawable = (TextDrawable) drawable;
                textDrawable.setText(alias);
            }
        }
    }

    public static void setupItemImagePlaceHolder(ImageView imageView, String alias, int imgTxtSize, boolean forceReplaceTextDrawable) {
        int whiteColor = ContextCompat.getColor(imageView.getContext(), android.R.color.black);
        imageView.setVisibility(View.VISIBLE);
        Drawable drawable = imageView.getDrawable();
        if (!TextUtils.isEmpty(alias)) {
            // forceReplaceTextDrawable replaces whatever drawable is showing, including a loaded
            // photo. Without it, only an empty view or an existing TextDrawable is updated.
            if (drawable == null || forceReplaceTextDrawable) {
                Drawable textDrawable = getPlaceholderImage(imageView.getContext(), alias, imgTxtSize);
                imageView.setImageDrawable(textDrawable);
            } else if (drawable instanceof TextDrawable) {
                TextDrawable textDrawable = (TextDrawable) drawable;
                textDrawable.setText(alias);
            }
        }
    }

    public static void setupItemImageWithPlaceholder(ImageView imageView, String alias, int imgTxtSize, String imageUrl) {
        imageView.setVisibility(View.VISIBLE);
        Drawable drawable = imageView.getDrawable();
        // Any drawable that is not a TextDrawable, such as a previously loaded photo, is discarded
        // in favour of a fresh text placeholder. An existing one is reused with its text changed.
        if (drawable == null || !(drawable instanceof TextDrawable)) {
            drawable = getPlaceholderImage(imageView.getContext(), alias, imgTxtSize);
        } else {
            TextDrawable textDrawable = (TextDrawable) drawable;
            textDrawable.setText(alias);
        }
        // Picasso shows the placeholder until the image at imageUrl loads into the view.
        Picasso.get().load(imageUrl).placeholder(drawable).into(imageView);
    }

    public static Drawable getPlaceholderImage(Context context, String alias, int imgTxtSize) {
        // Builds a text placeholder from the alias with the gray and black colors, the same colors
        // the NetworkImageView placeholders use.
        return new TextDrawable(context, alias, ContextCompat.getColor(context, R.color.gray), null, imgTxtSize, ContextCompat.getColor(context, android.R.color.black));
    }

    public static void setupItemImageUrlWithPlaceHolderForConversation(ImageLoader imageLoader, NetworkImageView imageView, String alias, String imageUrl, int imgTxtSize) {
        setupItemImageUrlWithPlaceHolderForConversation(imageLoader, imageView, alias, new ImageLoader.ImageUrl(imageUrl, true), imgTxtSize);
    }

    /**
     * Works like the list-cell version, but the placeholder uses the primary color and white, and
     * the tag-based skip check is not applied.
     */
    public static void setupItemImageUrlWithPlaceHolderForConversation(ImageLoader imageLoader, NetworkImageView imageView, String alias, ImageLoader.ImageUrl imageUrl, int imgTxtSize) {
        int whiteColor = ContextCompat.getColor(imageView.getContext(), android.R.color.white);
        imageView.setVisibility(View.VISIBLE);
        Drawable drawable = imageView.getDefaultImageDrawable();
        if (!TextUtils.isEmpty(alias)) {
            if (drawable == null) {
                TextDrawable textDrawable = new TextDrawable(imageView.getContext(), alias, ContextCompat.getColor(imageView.getContext(), R.color.colorPrimary), null, imgTxtSize, whiteColor);
                imageView.setDefaultImageDrawable(textDrawable);
            } else if (drawable instanceof TextDrawable) {
                TextDrawable textDrawable = (TextDrawable) drawable;
                textDrawable.setText(alias);
            }
        }
        // With a null loader, only the placeholder is set up and no request is made.
        if (imageLoader != null)
            imageView.setImageUrl(imageUrl, imageLoader);
    }

    /**
     * Skips all work when the view's tag already equals this URL's string and placeholder text, so
     * rebinding a recycled cell to the same image does not restart the load. The tag is written
     * before loading, so a later call with the same URL and text is also skipped. Images without
     * a URL share one URL string, so the text keeps a recycled cell from showing another row's
     * initials.
     */
    public static void setupItemImageUrlWithPlaceHolder(ImageLoader imageLoader, NetworkImageView imageView, String alias, ImageLoader.ImageUrl imageUrl, int imgTxtSize) {
        if (imageView.getTag() != null && imageView.getTag().equals(imageUrl.toString() + alias))
            return;

        int whiteColor = ContextCompat.getColor(imageView.getContext(), android.R.color.black);
        imageView.setVisibility(View.VISIBLE);

        imageView.setTag(imageUrl.toString() + alias);

        // The placeholder is applied as the view's default drawable, which shows whenever the URL
        // has no loaded image.
        Drawable drawable = imageView.getDefaultImageDrawable();
        if (!TextUtils.isEmpty(alias)) {
            if (drawable == null) {
                TextDrawable textDrawable = new TextDrawable(imageView.getContext(), alias, ContextCompat.getColor(imageView.getContext(), R.color.gray), null, imgTxtSize, whiteColor);
                imageView.setDefaultImageDrawable(textDrawable);
            } else if (drawable instanceof TextDrawable) {
                TextDrawable textDrawable = (TextDrawable) drawable;
                textDrawable.setText(alias);
            }
        }
        if (imageLoader != null)
            imageView.setImageUrl(imageUrl, imageLoader);
    }

    public static void setupItemImageBitmapWithPlaceHolder(Bitmap bitmap, NetworkImageView imageView, String alias, int imgTxtSize) {
        int whiteColor = ContextCompat.getColor(imageView.getContext(), android.R.color.black);
        imageView.setVisibility(View.VISIBLE);
        Drawable drawable = imageView.getDefaultImageDrawable();
        // A null bitmap falls back to a text placeholder. A new placeholder is set both as default
        // and as background, while an existing TextDrawable only gets its text updated.
        if (bitmap == null) {
            if (!TextUtils.isEmpty(alias)) {
                if (drawable == null) {
                    TextDrawable textDrawable = new TextDrawable(imageView.getContext(), alias, ContextCompat.getColor(imageView.getContext(), R.color.gray), null, imgTxtSize, whiteColor);
                    imageView.setDefaultImageDrawable(textDrawable);
                    imageView.setBackgroundDrawable(textDrawable);
                } else if (drawable instanceof TextDrawable) {
                    TextDrawable textDrawable = (TextDrawable) drawable;
                    textDrawable.setText(alias);
                }
            }
        } else {
            // A supplied bitmap is shown as the view's background, not through the network image
            // path.
            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
            imageView.setBackgroundDrawable(bitmapDrawable);

        }
    }

    public static String getStringFromJSON(JSONObject json, String name) {
        String result = null;
        if (json != null) {
            // The result is null when json is null, when the key is missing or holds JSON null, or
            // when the value renders as an empty string. Non-string values come back as their
            // text, so 5 becomes "5".
            if (!json.isNull(name)) {
                String optString = json.optString(name);
                if (!TextUtils.isEmpty(optString)) {
                    result = optString;
                }
            }

        }
        return result;
    }

    public static Integer getIntegerFromJSON(JSONObject json, String name) {
        // Null is returned only for a null object or a missing or null key. A value that cannot be
        // coerced, such as "abc", becomes 0.
        return json != null && !json.isNull(name)
                ? json.optInt(name)
                : null;
    }

    public static String splitAndGetLast(String completeName, String seperator) {
        // StringUtils.split treats every character of the separator as a delimiter and drops empty
        // tokens, so "a..b" with "." gives ["a", "b"] and "b" is returned. The input must be
        // non-null and contain at least one non-separator character, otherwise indexing the
        // resulting empty array throws.
        String[] fullName = StringUtils.split(completeName, seperator);
        return fullName[fullName.length - 1];
    }

    public static void closeNavigationDrawer(FragmentActivity context) {
        DrawerLayout drawer = (DrawerLayout) context.findViewById(R.id.drawer_layout);
        // Does nothing when the activity's layout has no drawer_layout view or the start drawer is
        // already closed.
        if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawers();
        }
    }

    public static String getCommaSeparatedListString(ArrayList<String> categories) {
        StringBuilder sb = new StringBuilder();
        // Every item is followed by a comma, and the one trailing comma is removed afterwards.
        // ["a", "b"] gives "a,b", and an empty list gives "".
        for (String category : categories) {
            sb.append(category);
            sb.append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public static ArrayList<String> getArrayListFromString(String listString) {
        if (listString != null) {
            ArrayList<String> list = new ArrayList<>();
            // String.split drops trailing empty pieces, so "a,b," gives [a, b], while "" gives one
            // empty string. The pieces are copied into an ArrayList because Arrays.asList is
            // fixed-size.
            List<String> asList = Arrays.asList(listString.split(","));
            for (String string : asList) {
                list.add(string);
            }
            return list;
        } else {
            // A null input yields a new empty list rather than null.
            return new ArrayList<>();
        }
    }

    public static Point getDisplaySize(WindowManager windowManager) {
        try {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            // Reports the default display's metrics in pixels. Any failure yields the point (0,
            // 0).
            display.getMetrics(outMetrics);
            return new Point(outMetrics.widthPixels, outMetrics.heightPixels);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Point(0, 0);
        }
    }

    public static int dpToPx(int dp) {
        // Unlike the Context overload, this uses the system resources and truncates without
        // rounding. With 3 dp at density 2.625, 7.875 gives 7 px.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density));
        return px;
    }

    public static void showPermissionMissingError(Context context, String permission) {
        String error = LocalizationManager.getString("permission_missing");
        // The application context is used so the toast does not keep a reference to the calling
        // activity.
        Toast.makeText(context.getApplicationContext(), error + " " + permission, Toast.LENGTH_SHORT).show();
    }

    public static void setEventBlurredBackgroundImageToView(View v) {
        if (v == null) return;

        // A null view is ignored. Otherwise the view's background is replaced by the event's
        // loading-screen drawable.
        Drawable gradientDrawable = CurrentEventConfigurationProvider.getLoadingScreenImage(v.getContext());
        v.setBackground(gradientDrawable);
    }

    public static void setEventBackgroundImageToView(View v) {
        if (v == null) return;
        // FitWidthBitmapDrawable scales the loading background bitmap to the view's width.
        FitWidthBitmapDrawable d = new FitWidthBitmapDrawable();
        Bitmap bitmap = ApplicationManager.getLoadingBackgroundImage(v.getContext());
        d.setBitmap(bitmap);
        v.setBackground(d);
    }

    public static void setSelectedDot(ImageView dot) {
        // The selected dot is 12 dp square and unvisited or visited dots are 8 dp, so the current
        // page stands out. The margins are raw pixels, not dp.
        int widthHeightDp = 12;
        int widthHeightPx = Utils.dpToPx(widthHeightDp, dot.getContext());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(widthHeightPx, widthHeightPx);
        llp.setMargins(10, 0, 10, 0);
        dot.setLayoutParams(llp);
        dot.setImageResource(R.drawable.dot_selected);
        // Context.getDrawable exists only from API 21, so older devices get no primary-color
        // filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable dotDrawable = dot.getContext().getDrawable(R.drawable.dot_selected);
            if (dotDrawable != null)
                dotDrawable.setColorFilter(EventsManager.getInstance().getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        }
    }

    public static void setNotVisitedDot(ImageView dot) {
        int widthHeightDp = 8;
        int widthHeightPx = Utils.dpToPx(widthHeightDp, dot.getContext());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(widthHeightPx, widthHeightPx);
        llp.setMargins(8, 0, 8, 0);
        dot.setLayoutParams(llp);
        dot.setImageResource(R.drawable.dot_gray);
    }

    public static void setVisitedDot(ImageView dot) {
        int widthHeightDp = 8;
        int widthHeightPx = Utils.dpToPx(widthHeightDp, dot.getContext());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(widthHeightPx, widthHeightPx);
        llp.setMargins(8, 0, 8, 0);
        dot.setLayoutParams(llp);
        dot.setImageResource(R.drawable.dot_green);
    }

    public static boolean isUUIDFormat(String answerType) {
        try {
            // Returns true exactly when UUID.fromString parses the text. A null argument throws
            // NullPointerException, which is not caught here.
            UUID uuid = UUID.fromString(answerType);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean showMapsImages() {
        return false;
    }

    public static void setSurveyProgress(ProgressBar matchingExerciseProgress, TextView percentProgress, int percentage) {
        matchingExerciseProgress.setProgress(percentage);
        // The same value drives the bar and the label, such as 42 giving "42%". The bar's range
        // must be 0 to 100, which setProgressBarStyle sets.
        percentProgress.setText(Integer.toString(percentage) + "%");
    }

    public static void setProgressBarStyle(ProgressBar progressBar) {
        if (progressBar == null) return;
        // Eight values give an x and y radius of 5 px for each of the four corners.
        float[] outerR = new float[]{5, 5, 5, 5, 5, 5, 5, 5};
        ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        sd.getPaint().setColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        // A horizontal ClipDrawable anchored at START reveals the rounded fill in proportion to
        // its level, and ProgressBar sets that level from its progress.
        ClipDrawable rd = new ClipDrawable(sd, Gravity.START, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(rd);
        // A maximum of 100 makes progress values percentages, matching setSurveyProgress.
        progressBar.setMax(100);
    }

    /**
     * Key under which the default survey's UUID is stored in the survey SharedPreferences file.
     */
    private static final String DEFAULT_SURVEY = "DEFAULT_SURVEY";

    public static void saveSurveyAsDefault(Context context, String uuid) {
        // apply writes asynchronously, and later reads in this process see the new value at once.
        context.getSharedPreferences(MySurveyState.SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE)
                .edit()
                .putString(DEFAULT_SURVEY, uuid)
                .apply();
    }

    public static String getDefaultSurveyUUID(Context context) {
        // Returns null when no default survey has been saved, or after clearMatchingDisplayed has
        // removed it.
        return context.getSharedPreferences(MySurveyState.SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE)
                .getString(DEFAULT_SURVEY, null);
    }

    public static void clearMatchingDisplayed(FragmentActivity context) {
        SharedPreferences pref = context.getSharedPreferences(MySurveyState.SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Both entries are removed in one editor, so the default survey and the
        // "matching_displayed" flag are cleared together.
        editor.remove(DEFAULT_SURVEY);
        editor.remove("matching_displayed");
        editor.apply();
    }

    public static String getTruncatedString(AppCompatTextView tvEvent, String text) {
        // The session_cell_height dimension, in pixels, is used as the maximum text width. Text
        // wider than that, measured with the view's paint, is cut with an ellipsis at the end.
        float standardNumber = tvEvent.getContext().getResources().getDimension(R.dimen.session_cell_height);

        text = TextUtils.ellipsize(text, tvEvent.getPaint(), standardNumber, TextUtils.TruncateAt.END).toString();

        return text;
    }

    public static String getNonNullString(String value) {
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    public static String getTruncatedString(AppCompatTextView departmentTextView, String departmentNames, int standardNumber) {
        // The maximum width comes from the standard_145 dimension. Text wider than that, measured
        // with the view's paint, ends in an ellipsis.
        float screenWidth = departmentTextView.getContext().getResources().getDimension(R.dimen.standard_145);

        departmentNames = TextUtils.ellipsize(departmentNames, departmentTextView.getPaint(), screenWidth, TextUtils.TruncateAt.END).toString();

        return departmentNames;
    }
}
