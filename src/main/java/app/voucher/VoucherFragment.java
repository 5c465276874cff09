/*
 * Shows one voucher as a screen: a heading, a code number, a list of labelled fields, an optional
 * note, up to two popup actions, and one row per voucher item with its texts, picture and, when
 * present, a QR code and a barcode. Everything is built in onCreateView from the voucher field,
 * which comes from the constructor or from the JSON string saved under "order" by
 * onSaveInstanceState. onCreateView settles the two colour fields first, and createQrBitmap and
 * createBarcodeBitmap then paint their pixels with those colours. Action taps post an OPEN_POPUP
 * event on the event bus rather than opening anything here.
 */
package app.voucher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import br.com.velox.core.BuildFlags;
import br.com.velox.core.R;
import br.com.velox.core.TextHelper;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.squareup.picasso.Picasso;

import event.BusEvent;
import event.EventBus;

import link.LinkUtils;

import model.Voucher;

import navigation.BackPressHandler;

import theme.ThemeColors;

import widget.ClickAction;

import java.util.Arrays;

public class VoucherFragment extends Fragment implements BackPressHandler {

    /**
     * Must be set, by the constructor or by restored state, before onCreateView runs, since the
     * view code reads it straight away.
     */
    public Voucher voucher;
    /**
     * Colour for empty modules of the generated codes; onCreateView overwrites it before any
     * bitmap is drawn.
     */
    public int backgroundColor = Color.WHITE;
    public int foregroundColor = Color.BLACK;

    /**
     * No-argument form used when the fragment is recreated; the voucher is then read back from the
     * saved state in onCreateView.
     */
    public VoucherFragment() {}

    public VoucherFragment(Voucher voucher) {
        this.voucher = voucher;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voucher, container, false);

        // The key must match the one written in onSaveInstanceState, so the voucher survives
        // recreation as a Gson round trip.
        if (savedInstanceState != null && savedInstanceState.containsKey("order")) {
            voucher = new Gson().fromJson(savedInstanceState.getString("order"), Voucher.class);
        }

        // Unless the flag forces white, the theme background is kept only when every channel is at
        // least 235: for example 240,240,240 is kept, while 224,240,240 fails on red and falls
        // back to white.
        if (!BuildFlags.whiteBackground) {
            int color = ThemeColors.getColor(R.color.screen_background);
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            // Only a very light theme color is used behind the codes, so they stay readable.
            if (red >= 235 && green >= 235 && blue >= 235) {
                backgroundColor = ThemeColors.getColor(R.color.screen_background);
            } else {
                backgroundColor = Color.WHITE;
            }
        } else {
            backgroundColor = Color.WHITE;
        }

        // Codes are always drawn black on the chosen background.
        foregroundColor = Color.BLACK;

        TextView typeLabel = view.findViewById(R.id.type_label);
        TextView barcodeNumber = view.findViewById(R.id.barcode_number);
        LinearLayout itemsList = view.findViewById(R.id.items_list);
        LinearLayout fieldsList = view.findViewById(R.id.fields_list);
        TextView voucherNoteText = view.findViewById(R.id.voucher_note);
        // Lets links in the note text respond to taps.
        voucherNoteText.setMovementMethod(LinkMovementMethod.getInstance());

        View closeButton = view.findViewById(R.id.close_button);
        Button primaryActionButton = view.findViewById(R.id.primary_action_button);
        View primaryActionOverlay = view.findViewById(R.id.primary_action_overlay);
        View primaryActionContainer = view.findViewById(R.id.primary_action_container);
        Button secondaryActionButton = view.findViewById(R.id.secondary_action_button);
        View secondaryActionOverlay = view.findViewById(R.id.secondary_action_overlay);
        View secondaryActionContainer = view.findViewById(R.id.secondary_action_container);

        closeButton.setOnClickListener(this::onBackClicked);
        // A cinema voucher shows a fixed heading here and moves its own title down to each item
        // row instead.
        typeLabel.setText(voucher.isCinema() ? "Compra de Vale Cinema" : voucher.getTitle());
        // Shows the barcode value when the voucher has one, otherwise its number text.
        barcodeNumber.setText(voucher.hasBarcode() ? voucher.getBarcodeValue() : voucher.getNumberText());

        for (Voucher.Field field : voucher.getFields()) {
            String key = field.getName();
            String value = field.getValue();
            String type = field.getType();

            // A field missing any of name, value or type, or having any of them empty, is skipped
            // rather than shown blank.
            if (key == null || value == null || type == null || key.isEmpty() || value.isEmpty() || type.isEmpty()) {
                continue;
            }

            switch (type) {
                // Currency values must parse as doubles; a non-numeric string throws
                // NumberFormatException out of onCreateView.
                case "currency":
                    value = TextHelper.formatCurrency(Double.parseDouble(value));
                    break;
                case "currency_extra": {
                    // The sign is written explicitly and the amount formatted from its absolute
                    // value: "-12.5" gives "-" plus the formatted 12.5, and zero gets "+".
                    double num = Double.parseDouble(value);
                    value = (num >= 0 ? "+" : "-")
                            + TextHelper.formatCurrency(Math.abs(num));
                    break;
                }
            }

            // Other types pass through unchanged; every value, formatted or not, gets one leading
            // space before display.
            value = " " + value;

            View fieldView = inflater.inflate(R.layout.item_voucher_field, fieldsList, false);

            TextView fieldKeyText = fieldView.findViewById(R.id.field_key);
            fieldKeyText.setText(key);

            TextView fieldValueText = fieldView.findViewById(R.id.field_value);
            fieldValueText.setText(value);

            fieldsList.addView(fieldView);
        }

        // A null or empty note hides the note view entirely, so it takes no space.
        if (voucher.getNote() == null || voucher.getNote().isEmpty()) {
            voucherNoteText.setVisibility(View.GONE);
        } else {
            voucherNoteText.setVisibility(View.VISIBLE);
            TextHelper.bindText(voucherNoteText, voucher.getNote());
        }

        int primaryActionBackground;
        if (voucher.hasPrimaryAction()) {
            primaryActionContainer.setVisibility(View.VISIBLE);

            // When the action is disabled the overlay is shown over it and the disabled drawable is
            // used. When enabled, the overlay is hidden so that taps reach the action.
            if (voucher.isPrimaryActionDisabled()) {
                primaryActionOverlay.setVisibility(View.VISIBLE);
                primaryActionBackground = R.drawable.action_button_disabled;
            } else {
                primaryActionOverlay.setVisibility(View.INVISIBLE);
                primaryActionBackground = R.drawable.action_button_enabled;
            }

            primaryActionButton.setBackgroundResource(primaryActionBackground);
        } else {
            // GONE removes the whole action area from the layout when the voucher has no such
            // action.
            primaryActionContainer.setVisibility(View.GONE);
        }

        int secondaryActionBackground;
        if (voucher.hasSecondaryAction()) {
            secondaryActionContainer.setVisibility(View.VISIBLE);

            // Same scheme as the primary action: a visible overlay and the disabled drawable when
            // disabled, a hidden overlay and the enabled drawable otherwise.
            if (voucher.isSecondaryActionDisabled()) {
                secondaryActionOverlay.setVisibility(View.VISIBLE);
                secondaryActionBackground = R.drawable.action_button_disabled;
            } else {
                secondaryActionOverlay.setVisibility(View.INVISIBLE);
                secondaryActionBackground = R.drawable.action_button_enabled;
            }

            secondaryActionButton.setBackgroundResource(secondaryActionBackground);
        } else {
            secondaryActionContainer.setVisibility(View.GONE);
        }

        primaryActionButton.setOnClickListener(new ClickAction() {
            @Override
            public void onAction(View v) {
                // The disabled state is checked again at tap time, so a disabled action posts
                // nothing even if the button receives the tap.
                if (voucher.isPrimaryActionDisabled()) {
                    return;
                }

                SharedPreferences prefs = requireActivity().getPreferences(Context.MODE_PRIVATE);
                // The stored "pushid" value, or an empty string when none is saved, is appended to
                // the popup URL as the fingerprint parameter.
                String fingerprint = prefs.getString("pushid", "");

                String url = voucher.getPopupUrl() + "&fingerprint=" + fingerprint;

                EventBus.post(BusEvent.OPEN_POPUP, LinkUtils.buildLink(url));
            }
        });

        secondaryActionButton.setOnClickListener(new ClickAction() {
            @Override
            public void onAction(View v) {
                if (voucher.isSecondaryActionDisabled()) {
                    return;
                }
                EventBus.post(BusEvent.OPEN_POPUP, LinkUtils.buildLink(voucher.getSecondaryPopupUrl()));
            }
        });

        // Both overlays get a listener that does nothing, so while an overlay is visible it
        // consumes taps on the area it covers.
        primaryActionOverlay.setOnClickListener(VoucherFragment::onEmptyClick);
        secondaryActionOverlay.setOnClickListener(VoucherFragment::onEmptyClick);

        // Each item gets its own inflated row, added to the items list in the order the voucher
        // returns them.
        for (Voucher.Item item : voucher.getItems()) {
            View itemView = inflater.inflate(R.layout.item_voucher_item, itemsList, false);

            ImageView itemImageElement = itemView.findViewById(R.id.item_image);
            TextView itemTitleText = itemView.findViewById(R.id.item_title);
            itemTitleText.setMovementMethod(LinkMovementMethod.getInstance());
            TextView itemInfoTextTop = itemView.findViewById(R.id.item_info_top);
            itemInfoTextTop.setMovementMethod(LinkMovementMethod.getInstance());
            TextView itemInfoTextRight = itemView.findViewById(R.id.item_info_right);
            itemInfoTextRight.setMovementMethod(LinkMovementMethod.getInstance());
            TextView itemInfoTextLeft = itemView.findViewById(R.id.item_info_left);
            itemInfoTextLeft.setMovementMethod(LinkMovementMethod.getInstance());
            TextView itemDownTextRight = itemView.findViewById(R.id.item_down_right);
            itemDownTextRight.setMovementMethod(LinkMovementMethod.getInstance());
            TextView itemDownTextLeft = itemView.findViewById(R.id.item_down_left);
            itemDownTextLeft.setMovementMethod(LinkMovementMethod.getInstance());
            TextView itemLongText = itemView.findViewById(R.id.item_long_text);
            itemLongText.setMovementMethod(LinkMovementMethod.getInstance());
            TextView itemSummaryText = itemView.findViewById(R.id.item_summary);
            itemSummaryText.setMovementMethod(LinkMovementMethod.getInstance());
            TextView itemNoteLeftText = itemView.findViewById(R.id.item_note_left);
            itemNoteLeftText.setMovementMethod(LinkMovementMethod.getInstance());
            TextView itemNoteRightText = itemView.findViewById(R.id.item_note_right);
            itemNoteRightText.setMovementMethod(LinkMovementMethod.getInstance());

            ImageView itemBarcodeQrImageElement = itemView.findViewById(R.id.item_qr_code);
            ImageView itemBarcodeImageElement = itemView.findViewById(R.id.item_barcode);
            TextView itemBarcodeValueText = itemView.findViewById(R.id.item_barcode_value);
            TextView itemNoteText = itemView.findViewById(R.id.item_note);

            // setTextIsSelectable replaces the movement method, so the link movement method is set
            // again after it to keep links tappable.
            if (voucher.isSelectable()) {
                itemLongText.setTextIsSelectable(true);
                itemLongText.setMovementMethod(LinkMovementMethod.getInstance());
            }

            itemTitleText.setText(voucher.isCinema() ? voucher.getTitle() : item.getTitle());

            // Picasso loads the item image asynchronously into the row's image view.
            Picasso.with(requireActivity())
                    .load(item.getImageUrl())
                    .into(itemImageElement);

            // A single-info item shows only the left info text and hides the top, right and both
            // lower texts; otherwise the left text is hidden and the other four are bound, mostly
            // from voucher-level texts.
            if (item.hasSingleInfo()) {
                itemInfoTextTop.setVisibility(View.GONE);
                itemDownTextRight.setVisibility(View.GONE);
                itemDownTextLeft.setVisibility(View.GONE);
                itemInfoTextRight.setVisibility(View.GONE);

                TextHelper.bindText(itemInfoTextLeft, item.getSingleInfo());
            } else {
                itemInfoTextLeft.setVisibility(View.GONE);

                TextHelper.bindText(itemInfoTextTop, voucher.getInfoTopText());
                TextHelper.bindText(itemInfoTextRight, voucher.getInfoRightText(), true);
                TextHelper.bindText(itemDownTextRight, item.getDownRightText(), true);
                TextHelper.bindText(itemDownTextLeft, voucher.getDownLeftText(), true);
            }

            TextHelper.bindText(itemLongText, item.getLongText());
            TextHelper.bindText(itemSummaryText, item.getSummaryText(), true);
            TextHelper.bindText(itemNoteLeftText, voucher.getNoteLeftText(), true);
            TextHelper.bindText(itemNoteRightText, voucher.getNoteRightText(), true);

            // Codes are drawn only when the voucher has a barcode and the item's barcode is
            // non-empty; in every other case the three code views are hidden and the item note is
            // shown in their place.
            if (!voucher.hasBarcode() || item.getBarcode() == null || item.getBarcode().isEmpty()) {
                itemBarcodeQrImageElement.setVisibility(View.GONE);
                itemBarcodeImageElement.setVisibility(View.GONE);
                itemBarcodeValueText.setVisibility(View.GONE);
                TextHelper.bindText(itemNoteText, item.getNoteText(), true);
            } else {
                itemNoteText.setVisibility(View.GONE);

                // Dimensions are read in pixels and truncated to int; a null bitmap from a failed
                // encode leaves the image view empty.
                itemBarcodeQrImageElement.setImageBitmap(createQrBitmap(item.getBarcode(), (int) getResources().getDimension(R.dimen.qr_code_size)));

                itemBarcodeImageElement.setImageBitmap(createBarcodeBitmap(
                        item.getBarcode(),
                        (int) getResources().getDimension(R.dimen.barcode_width),
                        (int) getResources().getDimension(R.dimen.barcode_height)
                ));

                itemBarcodeValueText.setText(item.getBarcode());
            }

            itemsList.addView(itemView);
        }

        return view;
    }

    /**
     * Target for the overlay listeners; doing nothing is its whole purpose.
     */
    private static void onEmptyClick(View view) {
    }

    /**
     * Encodes data as a square QR matrix of the requested size and copies it into an ARGB bitmap
     * using the colour fields; returns null when encoding fails.
     */
    public final Bitmap createQrBitmap(String data, int size) {
        MultiFormatWriter writer = new MultiFormatWriter();

        BitMatrix matrix;
        try {
            matrix = writer.encode(data, BarcodeFormat.QR_CODE, size, size, null);
        } catch (IllegalArgumentException | WriterException ignored) {
            return null;
        }

        int width = matrix.getWidth();
        int height = matrix.getHeight();

        // Pixels are stored row by row, so module (x, y) lands at index y * width + x; in a
        // 200-wide matrix, (3, 2) is index 403.
        int[] rawColors = new int[width * height];

        for (int y = 0; y < height; y++) {
            int offset = y * width;

            for (int x = 0; x < width; x++) {
                rawColors[offset + x] = matrix.get(x, y) ? foregroundColor : backgroundColor;
            }
        }

        Bitmap qrImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        qrImage.setPixels(rawColors, 0, width, 0, 0, width, height);

        return qrImage;
    }

    /**
     * Draws data as a Code 128 barcode in the given height; the width argument is only a requested
     * size and is replaced by the width the encoder returns. Returns null when encoding throws
     * WriterException.
     */
    public final Bitmap createBarcodeBitmap(String data, int width, int height) {
        MultiFormatWriter writer = new MultiFormatWriter();

        BitMatrix matrix;
        try {
            // The data is URI-encoded before encoding, so the bars hold the escaped string, not
            // necessarily the text shown under them.
            matrix = writer.encode(Uri.encode(data), BarcodeFormat.CODE_128, width, 1);
        } catch (WriterException unused) {
            return null;
        }

        // The returned matrix width sets the bitmap width, so the image may differ from the
        // requested width.
        width = matrix.getWidth();

        Bitmap barcodeImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // The code is encoded one row high; each module is drawn as a full-height column.
        for (int x = 0; x < width; x++) {
            int[] rgb = new int[height];
            Arrays.fill(rgb, matrix.get(x, 0) ? foregroundColor : backgroundColor);
            barcodeImage.setPixels(rgb, 0, 1, x, 0, 1, height);
        }

        return barcodeImage;
    }

    /**
     * The close button goes through the activity's normal back handling.
     */
    private void onBackClicked(View v) {
        requireActivity().onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Drops this fragment's event bus registration before the fragment is destroyed.
        EventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public boolean handleBackPressed() {
        // Returns false on every back press, with no handling of its own here.
        return false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores the whole voucher as JSON under the key that onCreateView reads back.
        outState.putString("order", new Gson().toJson(voucher));
    }
}
