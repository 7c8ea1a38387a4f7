package app.ui.views;

import style.BackgroundStyle;
import style.RgbColor;
import style.TextStyle;

import app.sensors.LayoutHelper;
import app.sensors.ViewIdAssigner;
import utils.StringUtils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Defines the view of a command row
 */
public class CommandRow extends BaseCommandRow implements CommandIdProvider {
  /**
   * Rows have rounded corners of radius 4 and a stroke in the given color.
   */
  private int commandId;
  private static int spacing = 8;
  private int imageSize;
  private int cellHeight;

  /**
   * Create a command
   * 
   * @param context
   *            the application context
   * @param commandId
   *            the id of the command
   * @param imageName
   *            the path of the image for the command
   * @param commandText
   *            the command description
   * @param commandTextStyle
   *            the command description text style
   * @param margin
   *            the margin to apply around the command
   * @param padding
   *            the padding to apply inside the command
   * @param imagePadding
   *            the padding to apply around the image
   * @param assets
   *            the applicative assets
   * @param description
   *            the description of the command
   * @param commandDescriptionTextStyle
   *            the text style of description
   * @param commandCell
   *            the command cell style
   * @param strokeColor 
   *            the border color
   * @param displayMetrics
   *            the metrics of the device
   */
  public CommandRow(final Context context, final int commandId, final String imageName, final String commandText, final TextStyle commandTextStyle,
      final Padding margin, final Padding padding, final Padding imagePadding, final AssetManager assets, final String description,
      final TextStyle commandDescriptionTextStyle, final BackgroundStyle commandCell, final RgbColor strokeColor, final DisplayMetrics displayMetrics) {
    // create the table layout with the given corner radius
    super(context, 4, strokeColor);
    this.commandId = commandId;
    setGravity(Gravity.CENTER_VERTICAL);
    Padding rowPadding = padding;
    // if no image, increase top and bottom padding to keep command height
    if (StringUtils.isEmpty(imageName)) {
      try {
        // Padding implements Cloneable, so this clone does not throw.
        rowPadding = padding.clone();
        rowPadding.setTop(rowPadding.getTop() * 3);
        rowPadding.setBottom(rowPadding.getBottom() * 3);
      } catch (final CloneNotSupportedException e) {
        // will never happen
      }
    }
    // apply the padding to the table
    setPaddingWithSpacing(rowPadding);
    // set the cell background
    setBackground(createStateBackground(commandCell));
    setFocusable(true);
    setClickable(true);
    // Selected from the start, while focus by touch is disabled.
    setSelected(true);
    setFocusableInTouchMode(false);
    // set the margins on the table
    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(margin.getLeft(), margin.getTop(), margin.getRight(), margin.getBottom());
    setLayoutParams(params);

    // create the row
    final TableRow internalRow = new TableRow(context);
    internalRow.setGravity(Gravity.CENTER_VERTICAL);
    final LinearLayout.LayoutParams tableRowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    internalRow.setLayoutParams(tableRowParams);
    // Column 0 holds the image at its natural width; column 1 holds the text and takes the
    // remaining space.
    setColumnStretchable(0, false);
    setColumnStretchable(1, true);

    // create a layout for the image (surround the image with padding)
    ViewGroup paddedLayout = null;
    if (!StringUtils.isEmpty(imageName)) {
      paddedLayout = new LinearLayout(context);
      final ImageView image = new ImageView(context);
      InputStream imageInputStream;
      try {
        // A missing image file is caught below and the row shows text only.
        imageInputStream = assets.open("images/" + imageName);
        final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), imageInputStream);
        // compute the image size from the screen metrics
        computeSizes(displayMetrics);
        final Bitmap img = drawable.getBitmap();
        // The bitmap is scaled to a square of imageSize on each side.
        final Bitmap scaledImg = Bitmap.createScaledBitmap(img, imageSize, imageSize, true);
        image.setImageBitmap(scaledImg);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        paddedLayout.addView(image);
        applyPadding(paddedLayout, imagePadding);
      } catch (final IOException e) {
        // If image is not found then no image is displayed
      }

    }
    // create text view by command text style
    View child = null;
    final LinearLayout textLayout = new LinearLayout(context);
    textLayout.setOrientation(LinearLayout.VERTICAL);
    // Without a text style, no title view is added.
    if (commandTextStyle != null) {
      child = ViewFactory.createTextView(context, commandText, commandTextStyle, null);
    }
    if (child != null) {
      child.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      textLayout.addView(child);
    }

    // create command description
    TextView commandDescription = null;
    if (description != null) {
      commandDescription = ViewFactory.createTextView(context, description, commandDescriptionTextStyle, null);
    }

    if (paddedLayout != null) {
      internalRow.addView(paddedLayout);
    }
    if (commandDescription != null) {
      textLayout.addView(commandDescription);
    }

    // set layout params for the row
    final TableRow.LayoutParams rowParam = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
    // set the command id
    ViewIdAssigner.setViewId(internalRow, commandId);
    // add the text layout to the row
    internalRow.addView(textLayout, rowParam);
    // add the row to the main layout
    addView(internalRow);
  }

  /**
   * Computes the size to allow maximizing the number of buttons on a screen.
   * The number of line depends on the orientation: 4 if landscape else 6
   * 
   * @param displayMetrics
   *            metrics for a screen
   */
  public void computeSizes(final DisplayMetrics displayMetrics) {
    // Cells fit 4 rows in landscape and 6 in portrait. For example, a 1920 pixel portrait screen
    // with 35 scaling to 70 and spacing to 16 gives (1920 - 70) / 6 - 16 = 292, capped to 96.
    cellHeight = 0;
    final int menuDecorationsHeight = LayoutHelper.scaleToScreen(35);
    final float orientation;
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      orientation = 4.0f;
    } else {
      orientation = 6.0f;
    }
    cellHeight = (int) ((displayMetrics.heightPixels - menuDecorationsHeight) / orientation) - LayoutHelper.scaleToScreen(spacing);
    imageSize = cellHeight;
    // Below 30, both image and cell are raised to 30; above 96 only the image is capped, so the
    // cell can stay taller.
    if (imageSize < 30) {
      imageSize = 30;
      cellHeight = 30;
    } else if (imageSize > 96) {
      imageSize = 96;
    }
  }

  @Override
  public int getCommandId() {
    return commandId;
  }
}
