/*
 * Builds Android views for app screens from model objects such as editable fields, column pairs,
 * card sections, OTP rows, clipboard labels, dialog titles and a splash screen. Most add methods
 * create a LinearLayout, fill it with views from createTextView, createEditText or createLabel,
 * append it to the given parent and, when addToList is set, also record it in the caller's list.
 * Styled text goes through applyTextStyle, which uses loadTypeface for asset fonts and
 * applyGravity for alignment. Clicks and long presses are routed to the AbstractFlowManager
 * singleton, and the padding and toast helpers choose values from
 * DPMobileApplication.getDensityDpi().
 */
package app.ui.views;

import style.BackgroundStyle;
import model.OtpDetails;
import style.RgbColor;
import style.TextStyle;

import app.resources.LayoutIds;
import com.cyvevex.obneza.mobile.android.R;

import ui.ErrorHandler;

import model.CardSection;
import model.ClipboardItem;
import model.ColumnPair;
import model.DialogMessage;
import model.EditableField;
import model.OtpEntry;
import model.TwoColumnRow;

import app.obneza.AbstractStaticProperties;

import app.sensors.LayoutHelper;
import app.sensors.ViewIdAssigner;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import utils.StringUtils;
import exceptions.ManagerException;
import w1.ColorParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Factory to build different Views.
 * @see Padding, CardSection, EditableField, TextStyle, BackgroundStyle classes.
 */
public abstract class ViewFactory implements ErrorHandler {
    /**
     * Used only as a width percentage in addPercentWidthView: the inflated view gets this share of
     * the display width, for example 1080 px times 85 over 100 gives 918 px.
     */
    private static int baseAlpha = 85;
    /**
     * Corner radius in pixels that applyBackground gives every PaintDrawable it creates.
     */
    private static int cornerRadius = 4;

    /**
     * Alignment 1 maps to Gravity.CENTER (17) and alignment 8 maps to Gravity.RIGHT (5). Any other
     * value maps to Gravity.LEFT (3). The right-aligned case replaces all four paddings with a
     * single small right inset, so a caller that wants its own padding must set it after this
     * call, as applyTextStyle does.
     */
    private static void applyGravity(TextStyle style, TextView view) {
        if (style.getAlignment() == 1) {
            view.setGravity(17);
        } else if (style.getAlignment() == 8) {
            view.setPadding(0, 0, LayoutHelper.scaleToScreen(2), 0);
            view.setGravity(5);
        } else {
            view.setGravity(3);
        }
    }

    /**
     * Gives the builder a custom 20 sp title view with 10 px padding and makes it non-cancelable.
     * Callers still add the message body and buttons themselves.
     */
    public static AlertDialog.Builder createDialogBuilder(Context context, DialogMessage message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView titleView = new TextView(context);
        titleView.setTextSize(20.0f);
        titleView.setText(message.getTitle());
        titleView.setPadding(10, 10, 10, 10);
        builder.setCustomTitle(titleView);
        builder.setCancelable(false);
        return builder;
    }

    /**
     * Builds a horizontal, transparent row holding two label buttons that split the width equally
     * through weight 0.5 each out of a weight sum of 1. Both buttons send their clicks to the flow
     * manager, which must implement View.OnClickListener or the cast throws. addToList and
     * arrayList are accepted, but this method never adds the row to the list.
     */
    public static void addTwoColumnRow(Context context, TwoColumnRow row, LinearLayout linearLayout, boolean addToList, ArrayList<View> arrayList, TextStyle style) {
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(0);
        rowLayout.setBackgroundColor(0);
        rowLayout.setHorizontalGravity(7);
        Padding.applyPadding(rowLayout, ErrorHandler.CONTENT_PADDING);
        rowLayout.setWeightSum(1.0f);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 0.5f);
        // The two buttons share one LayoutParams instance, so both get zero width with weight 0.5
        // and wrap their height.
        CommandButton leftButton = createLabel(context, row.getLeftId(), row.getLeftButton().getText(), params, style);
        CommandButton rightButton = createLabel(context, row.getRightId(), row.getRightButton().getText(), params, style);
        rowLayout.addView(leftButton);
        leftButton.setOnClickListener((View.OnClickListener) AbstractFlowManager.getInstance());
        rowLayout.addView(rightButton);
        rightButton.setOnClickListener((View.OnClickListener) AbstractFlowManager.getInstance());
        linearLayout.addView(rowLayout);
    }

    /**
     * The id is passed both to the CommandButton constructor and to ViewIdAssigner. Without a
     * style, the button keeps the platform's default text look and gets no font, gravity or color
     * from this class.
     */
    public static CommandButton createLabel(Context context, int id, String text, LinearLayout.LayoutParams layoutParams, TextStyle style) {
        CommandButton button = new CommandButton(context, id);
        ViewIdAssigner.setViewId(button, id);
        button.setText(text);
        button.setLayoutParams(layoutParams);
        if (style != null) {
            applyTextStyle(context, button, style, null);
        }
        return button;
    }

    /**
     * A maxLength of -1 means no length filter and an id of -1 means no Android view id is set. A
     * null value leaves the field empty and a null hintText leaves it without a hint. The style is
     * used only for the hint font and the gravity; the typed text keeps the default font.
     */
    private static EditText createEditText(final Context context, int id, String value, String hintText, boolean numeric, int maxLength, final boolean password, boolean readOnly, boolean numericUnmasked, final TextStyle style) {
        final EditText editText = new EditText(context) {
            @Override
            protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                // Every keystroke counts as user activity, so typing resets the flow manager's
                // idle timer before the normal change handling runs.
                AbstractFlowManager.resetIdleTimer();
                super.onTextChanged(text, start, lengthBefore, lengthAfter);
            }
        };
        // Touches are discarded while another window covers this field.
        editText.setFilterTouchesWhenObscured(true);
        // no fullscreen extract UI for the soft keyboard
        editText.setImeOptions(268435456);
        editText.setHorizontallyScrolling(false);
        ViewIdAssigner.setEditTextId(editText, id);
        if (id != -1) {
            editText.setId(id);
        }
        // Numeric fields get the number input class (2) and a digits-only key listener without
        // sign or decimal point. The dots are hidden only when the field is a password and
        // numericUnmasked is false.
        if (numeric) {
            editText.setInputType(2);
            if (password && !numericUnmasked) {
                editText.setTransformationMethod(new PasswordTransformationMethod());
            }
            editText.setKeyListener(new DigitsKeyListener(false, false));
        } else {
            if (password) {
                editText.setTransformationMethod(new PasswordTransformationMethod());
            }
            editText.setInputType(655505);
        }
        // The field starts multi-line so that a long hint can wrap while it is empty; the focus
        // listener below switches it to a single line during editing.
        editText.setSingleLine(false);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus, the soft keyboard is shown and the field becomes single-line. On blur,
                // the keyboard is hidden, and the field goes back to multi-line only when it is
                // empty, so that entered text stays on one line.
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService("input_method");
                if (hasFocus) {
                    inputManager.showSoftInput(editText, 1);
                    editText.setSingleLine(true);
                } else {
                    inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 1);
                    if (editText.getText().length() == 0) {
                        editText.setSingleLine(false);
                    }
                }
                // setSingleLine replaces the TextView's transformation method, so a password field
                // needs the masking set again after each focus change or it would show plain text.
                if (password) {
                    editText.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });
        editText.setEllipsize(TextUtils.TruncateAt.END);
        if (hintText != null) {
            if (style == null) {
                editText.setHint(hintText);
            } else {
                Typeface loadTypeface = loadTypeface(context, style);
                // The style size is in scaled pixels and the span needs real pixels, so it is
                // multiplied by scaledDensity; for example, a size of 14 at scaledDensity 2.0
                // gives 28 px.
                float textSize = style.getSize() * context.getResources().getDisplayMetrics().scaledDensity;
                TypefaceSpannableString hint = new TypefaceSpannableString(loadTypeface, hintText, null, textSize);
                applyGravity(style, editText);
                editText.setHint(hint);
            }
        }
        if (maxLength != -1) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        if (value != null) {
            editText.setText(value);
        }
        // A read-only field still shows its value, but it cannot be clicked, focused or edited.
        if (readOnly) {
            editText.setClickable(false);
            editText.setFocusable(false);
            editText.setEnabled(false);
        }
        return editText;
    }

    /**
     * Returns the EditText so the caller can read the entered value later. Only the vertical
     * wrapper holding the label and the field is recorded in arrayList. The child views are built
     * with the current activity as their context, while the wrapper uses the context argument.
     */
    public static EditText addEditableField(Context context, EditableField editableField, LinearLayout linearLayout, boolean addToList, ArrayList<View> arrayList, TextStyle style) {
        LinearLayout fieldLayout = new LinearLayout(context);
        fieldLayout.setOrientation(1);
        fieldLayout.setHorizontalGravity(7);
        Padding.applyPadding(fieldLayout, ErrorHandler.CONTENT_PADDING);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        fieldLayout.setLayoutParams(params);
        // The label takes its own style from the field's label, but its hint text goes to the edit
        // field as that field's hint, styled with the style parameter.
        TextView createTextView = createTextView(DPMobileApplication.getCurrentActivity(), editableField.getLabel().getText(), editableField.getLabel().getStyle(), null);
        EditText createEditText = createEditText(DPMobileApplication.getCurrentActivity(), editableField.getId(), editableField.getValue(), editableField.getLabel().getHint(), editableField.isNumeric(), editableField.getMaxLength(), editableField.isPassword(), editableField.isReadOnly(), editableField.isNumericUnmasked(), style);
        // Both child views get ids through ViewIdAssigner from the same field id, so each view
        // type must keep its own id space there.
        ViewIdAssigner.setTextViewId(createTextView, editableField.getId());
        ViewIdAssigner.setEditTextId(createEditText, editableField.getId());
        fieldLayout.addView(createTextView);
        fieldLayout.addView(createEditText);
        linearLayout.addView(fieldLayout);
        if (addToList) {
            arrayList.add(fieldLayout);
        }
        return createEditText;
    }

    /**
     * Makes a horizontal row of two text views, each with weight 0.5, so the left and right texts
     * each take half the width. The row is added to the parent but never to arrayList, even when
     * addToList is true.
     */
    public static void addColumnPair(Context context, ColumnPair columnPair, LinearLayout linearLayout, boolean addToList, ArrayList<View> arrayList) {
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(0);
        rowLayout.setBackgroundColor(0);
        rowLayout.setHorizontalGravity(7);
        Padding.applyPadding(rowLayout, ErrorHandler.CONTENT_PADDING);
        rowLayout.setWeightSum(1.0f);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        TextView createTextView = createTextView(context, columnPair.getLeft().getText(), columnPair.getLeft().getStyle(), null);
        createTextView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 0.5f));
        TextView createTextView2 = createTextView(context, columnPair.getRight().getText(), columnPair.getRight().getStyle(), null);
        createTextView2.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 0.5f));
        rowLayout.addView(createTextView);
        rowLayout.addView(createTextView2);
        linearLayout.addView(rowLayout);
    }

    /**
     * Builds a styled label from the item and, when the item is copyable, lets a long press copy
     * the label text. The view is then given an id through the item's view key. The current
     * activity supplies the context and the clipboard service, so an activity must be showing when
     * this is called.
     */
    public static TextView createClipboardLabel(final ClipboardItem clipboardItem) {
        TextView createTextView;
        new TextView(DPMobileApplication.getCurrentActivity());
        createTextView = createTextView(DPMobileApplication.getCurrentActivity(), clipboardItem.getLabel().getText(), clipboardItem.getLabel().getStyle(), null);
        if (clipboardItem.isCopyable()) {
            DPMobileApplication.getCurrentActivity().registerForContextMenu(createTextView);
            // long press copies the label text to the clipboard
            createTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ((ClipboardManager) DPMobileApplication.getCurrentActivity().getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("OTP", clipboardItem.getLabel().getText()));
                    Toast makeText = Toast.makeText(DPMobileApplication.getCurrentActivity(), clipboardItem.getCopiedMessage(), Toast.LENGTH_LONG);
                    // Gravity 49 is TOP combined with CENTER_HORIZONTAL, so the toast appears at
                    // the top center, pushed down by a density-dependent offset from
                    // getToastOffset.
                    makeText.setGravity(49, 0, getToastOffset());
                    makeText.show();
                    return true;
                }
            });
        }
        ViewIdAssigner.setIdByKey(createTextView, clipboardItem.getViewKey());
        createTextView.setFilterTouchesWhenObscured(true);
        return createTextView;
    }

    /**
     * Returns an empty transparent horizontal row whose children are centered horizontally at the
     * top, with the shared row layout params and centered-row padding. The caller adds it to a
     * parent and fills it.
     */
    public static LinearLayout createRowLayout(Context context) {
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setLayoutParams(ErrorHandler.ROW_LAYOUT_PARAMS);
        rowLayout.setOrientation(0);
        rowLayout.setHorizontalGravity(49);
        rowLayout.setBackgroundColor(0);
        Padding.applyPadding(rowLayout, ErrorHandler.CENTERED_ROW_PADDING);
        return rowLayout;
    }

    /**
     * Builds a CommandRow from the OTP entry's value, name and styles, using the density-dependent
     * field, hint and button paddings. A tap sends the row's command to the flow manager. The
     * index argument is not used in the body.
     */
    public static void addOtpRow(OtpEntry otpEntry, LinearLayout linearLayout, int index, DisplayMetrics displayMetrics, boolean longClickable, boolean addToList, ArrayList<View> arrayList) {
        OtpDetails details = otpEntry.getDetails();
        CommandRow otpView = new CommandRow(linearLayout.getContext(), otpEntry.getCommandId(), details.getValue(), details.getName(), details.getStyle(), getFieldPadding(), getHintPadding(), getButtonPadding(), DPMobileApplication.getAssetManager(), null, null, otpEntry.getCodeStyle(), otpEntry.getLabelStyle(), displayMetrics);
        // The accessibility description is formatted from a string resource with the OTP name and
        // a second resource string that describes the action.
        otpView.setContentDescription(linearLayout.getContext().getString(R.string.otpContentDescription, details.getName(), linearLayout.getContext().getResources().getString(R.string.otpContentDescriptionAction)));
        linearLayout.addView(otpView);
        otpView.setOnClickListener((View.OnClickListener) AbstractFlowManager.getInstance());
        if (longClickable) {
            otpView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press sends the fixed event 20 to the flow manager.
                    // addPercentWidthView sends the same event on a long press.
                    AbstractFlowManager.getInstance().handleEvent(20);
                    return true;
                }
            });
        }
        if (addToList) {
            arrayList.add(otpView);
        }
    }

    /**
     * Underlining is applied only when the style is set, asks for underlining and the text is
     * non-null; otherwise a null text leaves the view empty. The style is applied after the text
     * is set, so the italic space prefix added by applyTextStyle lands in front of this text.
     */
    public static TextView createTextView(Context context, String text, TextStyle style, Padding padding) {
        TextView textView = new TextView(context);
        if (style == null || !style.isUnderlined() || text == null) {
            if (text != null) {
                textView.setText(text);
            }
        } else {
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            textView.setText(spannableString);
        }
        if (style != null) {
            applyTextStyle(context, textView, style, padding);
        }
        textView.setFilterTouchesWhenObscured(true);
        return textView;
    }

    /**
     * Builds a vertical section with a header label followed by one two-column row for each column
     * pair, in list order. An empty column list gives a section that holds only the header. Only
     * the section itself, not its rows, goes into arrayList. It is returned so the caller can add
     * more views to it.
     */
    public static ViewGroup addSection(Context context, CardSection cardSection, LinearLayout linearLayout, boolean addToList, ArrayList<View> arrayList) {
        LinearLayout sectionLayout = new LinearLayout(context);
        sectionLayout.setOrientation(1);
        sectionLayout.setHorizontalGravity(7);
        Padding.applyPadding(sectionLayout, ErrorHandler.CONTENT_PADDING);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        sectionLayout.setLayoutParams(params);
        TextView createClipboardLabel = createClipboardLabel(cardSection.getHeader());
        // Keeps the header's existing padding and adds five scaled units at the bottom to separate
        // the header from the first row.
        createClipboardLabel.setPadding(createClipboardLabel.getPaddingLeft(), createClipboardLabel.getPaddingTop(), createClipboardLabel.getPaddingRight(), createClipboardLabel.getPaddingBottom() + LayoutHelper.scaleToScreen(5));
        sectionLayout.addView(createClipboardLabel);
        List<ColumnPair> columns = cardSection.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            addColumnPair(context, columns.get(i), sectionLayout, addToList, arrayList);
        }
        linearLayout.addView(sectionLayout);
        if (addToList) {
            arrayList.add(sectionLayout);
        }
        return sectionLayout;
    }

    /**
     * Sets the image and makes a tap send the OTP entry's command id to the flow manager, the same
     * command that addOtpRow's row sends on a tap.
     */
    public static void bindImageButton(ImageButton imageButton, final OtpEntry otpEntry, BitmapDrawable bitmapDrawable) {
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AbstractFlowManager.getInstance().handleEvent(otpEntry.getCommandId());
            }
        });
        imageButton.setImageDrawable(bitmapDrawable);
    }

    public static void applyBackground(View view, BackgroundStyle backgroundStyle) {
        PaintDrawable paintDrawable = new PaintDrawable();
        // Color.rgb always yields an opaque color, so the alpha from the style is applied
        // separately on the paint afterwards; the order matters because setting the color again
        // would reset the alpha.
        paintDrawable.getPaint().setColor(Color.rgb(backgroundStyle.getRed(), backgroundStyle.getGreen(), backgroundStyle.getBlue()));
        paintDrawable.getPaint().setAlpha(backgroundStyle.getAlpha());
        paintDrawable.setCornerRadius(cornerRadius);
        view.setBackground(paintDrawable);
    }

    /**
     * Inflates the OTP digits layout at a fixed share of the display width, full parent height and
     * ten scaled units of top and bottom margin, then gives it the rounded background. The index
     * argument is not used.
     */
    public static void addPercentWidthView(BackgroundStyle backgroundStyle, LinearLayout linearLayout, int index, boolean longClickable, boolean addToList, ArrayList<View> arrayList) {
        int scaleToScreen = LayoutHelper.scaleToScreen(10);
        Display defaultDisplay = ((WindowManager) DPMobileApplication.getCurrentActivity().getSystemService("window")).getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        int width = (point.x * baseAlpha) / 100;
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(width, -1);
        params.setMargins(0, scaleToScreen, 0, scaleToScreen);
        View inflate = LayoutInflater.from(DPMobileApplication.getCurrentActivity()).inflate(LayoutIds.inapp_otp_digits, null, false);
        inflate.setLayoutParams(params);
        linearLayout.addView(inflate);
        applyBackground(inflate, backgroundStyle);
        if (longClickable) {
            inflate.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AbstractFlowManager.getInstance().handleEvent(20);
                    return true;
                }
            });
        }
        if (addToList) {
            arrayList.add(inflate);
        }
    }

    /**
     * A null or empty asset name draws nothing and does not throw. Otherwise the splash layout is
     * inflated straight into viewGroup and its image is loaded from that asset. The background is
     * set from the splashscreenBackgroundColor property, parsed into RGB.
     */
    public static void drawSplashScreen(Context context, ViewGroup viewGroup, String str) throws ManagerException {
        try {
            if (str != null && !str.equals("")) {
                LinearLayout linearLayout = (LinearLayout) ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(LayoutIds.splashscreen2, viewGroup);
                ImageView imageView = (ImageView) linearLayout.findViewById(R.id.splashScreenImage);
                InputStream open = DPMobileApplication.getAssetManager().open(str);
                imageView.setImageBitmap(Bitmap.createBitmap(new BitmapDrawable(context.getResources(), open).getBitmap()));
                String backgroundColor = AbstractStaticProperties.getProperty("splashscreenBackgroundColor");
                RgbColor color = new RgbColor();
                ColorParser.parseColor(backgroundColor, color);
                linearLayout.setBackgroundColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ManagerException("Unable to draw the splashscreen.", e);
        }
    }

    /**
     * Turns the style's font name into an asset file name by removing whitespace and adding "-",
     * "Bold" and "Italic" as needed; for example, "My Font" in bold italic becomes
     * "MyFont-BoldItalic". It looks in the assets fonts folder for .ttf first, then .otf. A null
     * result tells callers to fall back to a system family.
     */
    public static Typeface loadTypeface(Context context, TextStyle style) {
        String fontName = style.getFontName();
        if (StringUtils.isNullOrEmpty(fontName)) {
            return null;
        }
        boolean bold = style.isBold();
        boolean italic = style.isItalic();
        String fileName = fontName.replaceAll("\\s+", "");
        if (bold || italic) {
            fileName = fileName + "-";
        }
        if (bold) {
            fileName = fileName + "Bold";
        }
        if (italic) {
            fileName = fileName + "Italic";
        }
        try {
            AssetManager assets = context.getAssets();
            // Checking the folder listing first avoids the exception createFromAsset would raise
            // for a missing file; the name check is case-sensitive.
            List<String> fontFiles = Arrays.asList(assets.list("fonts"));
            if (fontFiles.contains(fileName + ".ttf")) {
                return Typeface.createFromAsset(assets, "fonts/" + fileName + ".ttf");
            } else if (fontFiles.contains(fileName + ".otf")) {
                return Typeface.createFromAsset(assets, "fonts/" + fileName + ".otf");
            } else {
                return null;
            }
        } catch (IOException e) {
            // font assets unavailable, fall back to the system font
            return null;
        }
    }

    /**
     * Picks the title padding for the screen density. Each listed density (120, 160, 213, 240,
     * 320, 480, 640) has its own constant, and any other value falls back to the MDPI padding.
     */
    public static Padding getTitlePadding() {
        int densityDpi = DPMobileApplication.getDensityDpi();
        if (densityDpi == 120) {
            return ErrorHandler.TITLE_PADDING_LDPI;
        }
        if (densityDpi == 160) {
            return ErrorHandler.TITLE_PADDING_MDPI;
        }
        if (densityDpi == 213) {
            return ErrorHandler.TITLE_PADDING_TVDPI;
        }
        if (densityDpi == 240) {
            return ErrorHandler.TITLE_PADDING_HDPI;
        }
        if (densityDpi == 320) {
            return ErrorHandler.TITLE_PADDING_XHDPI;
        }
        if (densityDpi == 480) {
            return ErrorHandler.TITLE_PADDING_XXHDPI;
        }
        if (densityDpi != 640) {
            return ErrorHandler.TITLE_PADDING_MDPI;
        }
        return ErrorHandler.TITLE_PADDING_XXXHDPI;
    }

    /**
     * Maps the density to button padding in the same way as getTitlePadding, except that an
     * unlisted density falls back to the HDPI padding instead of MDPI.
     */
    public static Padding getButtonPadding() {
        int densityDpi = DPMobileApplication.getDensityDpi();
        if (densityDpi == 120) {
            return ErrorHandler.BUTTON_PADDING_LDPI;
        }
        if (densityDpi == 160) {
            return ErrorHandler.BUTTON_PADDING_MDPI;
        }
        if (densityDpi == 213) {
            return ErrorHandler.BUTTON_PADDING_TVDPI;
        }
        if (densityDpi == 240) {
            return ErrorHandler.BUTTON_PADDING_HDPI;
        }
        if (densityDpi == 320) {
            return ErrorHandler.BUTTON_PADDING_XHDPI;
        }
        if (densityDpi == 480) {
            return ErrorHandler.BUTTON_PADDING_XXHDPI;
        }
        if (densityDpi != 640) {
            return ErrorHandler.BUTTON_PADDING_HDPI;
        }
        return ErrorHandler.BUTTON_PADDING_XXXHDPI;
    }

    /**
     * Maps the density to field padding; an unlisted density falls back to the HDPI padding.
     */
    public static Padding getFieldPadding() {
        int densityDpi = DPMobileApplication.getDensityDpi();
        if (densityDpi == 120) {
            return ErrorHandler.FIELD_PADDING_LDPI;
        }
        if (densityDpi == 160) {
            return ErrorHandler.FIELD_PADDING_MDPI;
        }
        if (densityDpi == 213) {
            return ErrorHandler.FIELD_PADDING_TVDPI;
        }
        if (densityDpi == 240) {
            return ErrorHandler.FIELD_PADDING_HDPI;
        }
        if (densityDpi == 320) {
            return ErrorHandler.FIELD_PADDING_XHDPI;
        }
        if (densityDpi == 480) {
            return ErrorHandler.FIELD_PADDING_XXHDPI;
        }
        if (densityDpi != 640) {
            return ErrorHandler.FIELD_PADDING_HDPI;
        }
        return ErrorHandler.FIELD_PADDING_XXXHDPI;
    }

    /**
     * Maps the density to hint padding; an unlisted density falls back to the HDPI padding.
     */
    public static Padding getHintPadding() {
        int densityDpi = DPMobileApplication.getDensityDpi();
        if (densityDpi == 120) {
            return ErrorHandler.HINT_PADDING_LDPI;
        }
        if (densityDpi == 160) {
            return ErrorHandler.HINT_PADDING_MDPI;
        }
        if (densityDpi == 213) {
            return ErrorHandler.HINT_PADDING_TVDPI;
        }
        if (densityDpi == 240) {
            return ErrorHandler.HINT_PADDING_HDPI;
        }
        if (densityDpi == 320) {
            return ErrorHandler.HINT_PADDING_XHDPI;
        }
        if (densityDpi == 480) {
            return ErrorHandler.HINT_PADDING_XXHDPI;
        }
        if (densityDpi != 640) {
            return ErrorHandler.HINT_PADDING_HDPI;
        }
        return ErrorHandler.HINT_PADDING_XXXHDPI;
    }

    /**
     * Maps the density to row padding; like the title padding, an unlisted density falls back to
     * MDPI.
     */
    public static Padding getRowPadding() {
        int densityDpi = DPMobileApplication.getDensityDpi();
        if (densityDpi == 120) {
            return ErrorHandler.ROW_PADDING_LDPI;
        }
        if (densityDpi == 160) {
            return ErrorHandler.ROW_PADDING_MDPI;
        }
        if (densityDpi == 213) {
            return ErrorHandler.ROW_PADDING_TVDPI;
        }
        if (densityDpi == 240) {
            return ErrorHandler.ROW_PADDING_HDPI;
        }
        if (densityDpi == 320) {
            return ErrorHandler.ROW_PADDING_XHDPI;
        }
        if (densityDpi == 480) {
            return ErrorHandler.ROW_PADDING_XXHDPI;
        }
        if (densityDpi != 640) {
            return ErrorHandler.ROW_PADDING_MDPI;
        }
        return ErrorHandler.ROW_PADDING_XXXHDPI;
    }

    /**
     * Returns the toast's vertical offset in pixels: 120 gives 20, 160 gives 40, 320 gives 70, 480
     * gives 80 and 640 gives 90. Any other density, including 213 and 240, gives 60.
     */
    public static int getToastOffset() {
        int densityDpi = DPMobileApplication.getDensityDpi();
        if (densityDpi != 120) {
            if (densityDpi != 160) {
                if (densityDpi != 320) {
                    if (densityDpi != 480) {
                        if (densityDpi != 640) {
                            return 60;
                        }
                        return 90;
                    }
                    return 80;
                }
                return 70;
            }
            return 40;
        }
        return 20;
    }

    /**
     * The returned values match Typeface.NORMAL (0), BOLD (1), ITALIC (2) and BOLD_ITALIC (3), so
     * the result can be passed directly as a Typeface style.
     */
    public static int getTextStyleIndex(TextStyle style) {
        if (style.isItalic() && style.isBold()) {
            return 3;
        }
        if (style.isItalic() && !style.isBold()) {
            return 2;
        }
        if (!style.isItalic() && style.isBold()) {
            return 1;
        }
        return 0;
    }

    /**
     * Gravity is applied before the optional padding so that a given padding replaces the inset
     * applyGravity may set. When no asset font is found, the style's font name is used as a system
     * family name, with the bold and italic flags passed as the style.
     */
    public static void applyTextStyle(Context context, TextView textView, TextStyle style, Padding padding) {
        Typeface typeface;
        Typeface loadTypeface = loadTypeface(context, style);
        applyGravity(style, textView);
        if (padding != null) {
            textView.setPadding(padding.getLeft(), padding.getTop(), padding.getRight(), padding.getBottom());
        }
        if (style.isItalic()) {
            // Italic text gets two leading spaces. Because this changes the view's text, calling
            // the method twice on the same view adds four spaces.
            textView.setText("  " + textView.getText());
        }
        int textStyleIndex = getTextStyleIndex(style);
        if (loadTypeface == null) {
            typeface = Typeface.create(style.getFontName(), textStyleIndex);
        } else {
            typeface = loadTypeface;
        }
        textView.setTypeface(typeface, textStyleIndex);
        RgbColor color = style.getColor();
        textView.setTextColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the size is treated as density-independent
        // pixels and not as scaled pixels.
        textView.setTextSize(1, style.getSize());
    }
}
