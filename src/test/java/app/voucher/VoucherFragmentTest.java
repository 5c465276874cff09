/*
 * Checks the voucher screen end to end by starting MainActivity under Robolectric with a JSON
 * voucher and reading the views that VoucherFragment fills in. start() turns single quotes into
 * double ones and keeps the ActivityController, which view, itemView and tap read; each new start
 * closes the previous activity first. Taps go through the window as real touches, and opened links
 * are read back as started intents. A few tests call the fragment's code-drawing methods directly
 * with colours of their own.
 */
package app.voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.MainActivity;

import br.com.velox.core.BuildFlags;
import br.com.velox.core.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VoucherFragmentTest {

    /**
     * The activity from the latest start call; every test calls start, so tearDown finds it set.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // The flag is static and outlives the test, so it is put back here, or later tests would
        // draw their codes on white.
        BuildFlags.whiteBackground = false;
        controller.close();
    }

    /** Starts the activity as the app does, with a voucher written in JSON with single quotes. */
    private MainActivity start(String json) {
        // Closing destroys the earlier activity, which unregisters it from the static EventBus;
        // otherwise it would also answer later posts.
        if (controller != null) {
            controller.close();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("order", json.replace('\'', '"'));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private <T extends View> T view(int id) {
        return controller.get().findViewById(id);
    }

    /**
     * Looks inside the block that items_list holds at that index, because every item block reuses
     * the same ids.
     */
    private <T extends View> T itemView(int item, int id) {
        ViewGroup items = view(R.id.items_list);
        return items.getChildAt(item).findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** A real tap: a touch sent through the activity's window at the middle of the view. */
    private void tap(int id) {
        View target = view(id);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sent through the window, the touch is hit-tested like a finger, so a view drawn over the
        // target gets it instead; performClick would skip that.
        controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // A View posts its click to the main thread on ACTION_UP, so the looper is run until idle
        // before the test looks for results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextOpenedLink() {
        // Takes the next intent the activity started, or null when none is left; each call
        // consumes one.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private static int cornerPixel(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void showsVoucherTitleBarcodeValueAndCloseButton() {
        start("{'title':'Vale Presente','numberText':'Pedido 7','barcodeValue':'789','hasBarcode':true}");

        assertEquals("Vale Presente", text(view(R.id.type_label)));
        assertEquals("789", text(view(R.id.barcode_number)));
        assertTrue(view(R.id.close_button).isShown());
    }

    @Test
    public void showsOneRowPerFieldWithMoneyFormatted() {
        start("{'fields':[{'name':'Data:','value':'10/12','type':'text'},"
                + "{'name':'Valor:','value':'12.5','type':'currency'},"
                + "{'name':'Taxa:','value':'1.2','type':'currency_extra'}]}");

        ViewGroup rows = view(R.id.fields_list);
        assertEquals(3, rows.getChildCount());
        // Values get a leading space and money is written in pt-BR: 12.5 as currency gives " R$",
        // a no-break space, then "12,50"; 1.2 as currency_extra also gets a plus sign before R$.
        String[][] shown = {{"Data:", " 10/12"}, {"Valor:", " R$\u00a012,50"}, {"Taxa:", " +R$\u00a01,20"}};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i][0], text(rows.getChildAt(i).findViewById(R.id.field_key)));
            assertEquals(shown[i][1], text(rows.getChildAt(i).findViewById(R.id.field_value)));
        }
    }

    @Test
    public void fieldWithoutNameValueOrTypeGetsNoRow() {
        // Each of the first six fields lacks one of name, value and type, or has it empty; only
        // the seventh has all three.
        start("{'fields':[{'value':'1','type':'text'},{'name':'','value':'1','type':'text'},"
                + "{'name':'A','type':'text'},{'name':'A','value':'','type':'text'},"
                + "{'name':'A','value':'1'},{'name':'A','value':'1','type':''},"
                + "{'name':'Kept','value':'1','type':'text'}]}");

        ViewGroup rows = view(R.id.fields_list);
        assertEquals(1, rows.getChildCount());
        assertEquals("Kept", text(rows.getChildAt(0).findViewById(R.id.field_key)));
    }

    @Test
    public void currencyExtraWritesMinusForNegativesAndPlusForZero() {
        start("{'fields':[{'name':'A','value':'-3','type':'currency_extra'},"
                + "{'name':'B','value':'-0.0','type':'currency_extra'}]}");

        ViewGroup rows = view(R.id.fields_list);
        assertEquals(" -R$\u00a03,00", text(rows.getChildAt(0).findViewById(R.id.field_value)));
        // -3 gets a minus before R$, and -0.0 gets the plus sign, just as zero would.
        assertEquals(" +R$\u00a00,00", text(rows.getChildAt(1).findViewById(R.id.field_value)));
    }

    @Test
    public void showsNoteWithWorkingLinksAndHidesEmptyNote() {
        // After the quote swap the value holds a real <a href="..."> tag, which Html.fromHtml
        // turns into the text "Veja as regras" with one URLSpan.
        start("{'note':'Veja as <a href=\\'https://example.com/regras\\'>regras</a>'}");
        TextView note = view(R.id.voucher_note);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("Veja as regras", text(note));
        URLSpan[] links = note.getUrls();
        assertEquals("https://example.com/regras", links[0].getURL());
        assertTrue(note.getMovementMethod() instanceof LinkMovementMethod);

        // A second start replaces the first activity, so view() now reads the new one.
        start("{'note':''}");
        assertEquals(View.GONE, view(R.id.voucher_note).getVisibility());
    }

    @Test
    public void showsActionsWithTheirBackgroundsAndOverlayOverDisabledOnly() {
        MainActivity activity = start("{'hasPrimaryAction':true,'hasSecondaryAction':true,'secondaryActionDisabled':true}");

        assertEquals(View.VISIBLE, view(R.id.primary_action_container).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.secondary_action_container).getVisibility());
        // The overlay of an enabled action is INVISIBLE, not GONE, while an absent action's whole
        // container is GONE.
        assertEquals(View.INVISIBLE, view(R.id.primary_action_overlay).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.secondary_action_overlay).getVisibility());
        // Drawables are compared by ConstantState because each getDrawable call returns a new
        // object, but loads of the same resource share one state.
        assertEquals(activity.getDrawable(R.drawable.action_button_enabled).getConstantState(),
                view(R.id.primary_action_button).getBackground().getConstantState());
        assertEquals(activity.getDrawable(R.drawable.action_button_disabled).getConstantState(),
                view(R.id.secondary_action_button).getBackground().getConstantState());

        start("{}");
        assertEquals(View.GONE, view(R.id.primary_action_container).getVisibility());
        assertEquals(View.GONE, view(R.id.secondary_action_container).getVisibility());
    }

    @Test
    public void tapOnPrimaryActionOpensPopupWithFingerprint() {
        MainActivity activity = start("{'hasPrimaryAction':true,'popupUrl':'https://example.com/popup?id=1'}");
        // Saved in the activity's own preferences under "pushid"; the tap appends it to the link,
        // so ...?id=1 becomes ...?id=1&fingerprint=abc.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("pushid", "abc").commit();

        tap(R.id.primary_action_button);

        Intent opened = nextOpenedLink();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/popup?id=1&fingerprint=abc", opened.getDataString());
    }

    @Test
    public void tapOnSecondaryActionOpensItsPopup() {
        start("{'hasSecondaryAction':true,'secondaryPopupUrl':'https://example.com/ajuda?id=1'}");

        tap(R.id.secondary_action_button);

        assertEquals("https://example.com/ajuda?id=1", nextOpenedLink().getDataString());
    }

    @Test
    public void tapsOnDisabledActionsDoNothing() {
        start("{'hasPrimaryAction':true,'primaryActionDisabled':true,'popupUrl':'https://example.com/p?a=1',"
                + "'hasSecondaryAction':true,'secondaryActionDisabled':true,'secondaryPopupUrl':'https://example.com/s'}");

        // Both taps land on disabled actions through the window; assertNull then shows that
        // neither opened a link.
        tap(R.id.primary_action_button);
        tap(R.id.secondary_action_button);

        assertNull(nextOpenedLink());
    }

    @Test
    public void showsOneBlockPerItem() throws Exception {
        // A 4 by 4 PNG in the cache directory gives Picasso a local file URI to load, so the test
        // needs no network.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "item.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // noteRightText is empty, so its view is hidden; the second item sets only a title, so its
        // optional parts are hidden.
        start("{'selectable':true,'infoTopText':'Topo','infoRightText':'Direita','downLeftText':'Baixo',"
                + "'noteLeftText':'Uso único','noteRightText':'','items':[{'title':'Ingresso',"
                + "'imageUrl':'" + image.toURI() + "','downRightText':'Sala 3',"
                + "'longText':'Veja <a href=\\'https://example.com\\'>aqui</a>','summaryText':'1 ingresso'},"
                + "{'title':'Pipoca'}]}");

        assertEquals(2, ((ViewGroup) view(R.id.items_list)).getChildCount());
        assertEquals("Ingresso", text(itemView(0, R.id.item_title)));
        assertEquals("Pipoca", text(itemView(1, R.id.item_title)));
        // Without hasSingleInfo the left info is hidden, and the voucher-wide top, right and
        // down-left texts are shown on the item.
        assertEquals(View.GONE, itemView(0, R.id.item_info_left).getVisibility());
        assertEquals("Topo", text(itemView(0, R.id.item_info_top)));
        assertEquals("Direita", text(itemView(0, R.id.item_info_right)));
        assertEquals("Baixo", text(itemView(0, R.id.item_down_left)));
        assertEquals("Sala 3", text(itemView(0, R.id.item_down_right)));
        TextView longText = itemView(0, R.id.item_long_text);
        assertEquals("Veja aqui", text(longText));
        assertTrue(longText.isTextSelectable());
        assertTrue(longText.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals("1 ingresso", text(itemView(0, R.id.item_summary)));
        assertEquals(View.GONE, itemView(1, R.id.item_summary).getVisibility());
        assertEquals(View.GONE, itemView(1, R.id.item_down_right).getVisibility());
        assertEquals("Uso único", text(itemView(0, R.id.item_note_left)));
        assertEquals(View.GONE, itemView(0, R.id.item_note_right).getVisibility());

        // Picasso hands its results over after 200 ms of its own clock.
        ImageView itemImage = itemView(0, R.id.item_image);
        // Each pass sleeps 50 ms of real time for Picasso's threads and moves the main looper 100
        // ms, for at most 50 passes: 2.5 s real and 5 s of looper time.
        for (int i = 0; i < 50 && itemImage.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(itemImage.getDrawable());
    }

    @Test
    public void singleInfoItemShowsOnlyItsInfo() {
        start("{'infoTopText':'Topo','infoRightText':'Direita','downLeftText':'Baixo',"
                + "'items':[{'hasSingleInfo':true,'singleInfo':'Única','downRightText':'Sala 3'}]}");

        assertEquals("Única", text(itemView(0, R.id.item_info_left)));
        assertEquals(View.VISIBLE, itemView(0, R.id.item_info_left).getVisibility());
        // With hasSingleInfo set these four are hidden, even though the voucher and the item give
        // them text.
        for (int id : new int[] {R.id.item_info_top, R.id.item_info_right, R.id.item_down_left, R.id.item_down_right}) {
            assertEquals(View.GONE, itemView(0, id).getVisibility());
        }
    }

    @Test
    public void drawsQrCodeAndBarcodeOfItemBarcode() {
        // A value with a dash and a space still draws both codes, and the item note is hidden
        // because the codes are shown.
        start("{'hasBarcode':true,'items':[{'barcode':'VC-1 2','noteText':'Sem código'}]}");

        assertNotNull(((ImageView) itemView(0, R.id.item_qr_code)).getDrawable());
        assertNotNull(((ImageView) itemView(0, R.id.item_barcode)).getDrawable());
        assertEquals("VC-1 2", text(itemView(0, R.id.item_barcode_value)));
        assertEquals(View.GONE, itemView(0, R.id.item_note).getVisibility());
    }

    @Test
    public void itemNoteTakesThePlaceOfCodesWithoutBarcode() {
        // The note replaces the codes both when the voucher lacks hasBarcode and when the item's
        // barcode is empty.
        for (String json : new String[] {
                "{'items':[{'barcode':'VC-1','noteText':'Mostre no balcão'}]}",
                "{'hasBarcode':true,'items':[{'barcode':'','noteText':'Mostre no balcão'}]}"}) {
            start(json);

            assertEquals("Mostre no balcão", text(itemView(0, R.id.item_note)));
            assertEquals(View.VISIBLE, itemView(0, R.id.item_note).getVisibility());
            assertEquals(View.GONE, itemView(0, R.id.item_qr_code).getVisibility());
            assertEquals(View.GONE, itemView(0, R.id.item_barcode).getVisibility());
            assertEquals(View.GONE, itemView(0, R.id.item_barcode_value).getVisibility());
        }
    }

    @Test
    public void cinemaVoucherShowsCinemaHeaderVoucherTitleOnItemsAndNumberWithoutBarcodes() {
        start("{'cinema':true,'title':'Vale Cinema 2D','numberText':'Pedido 7','barcodeValue':'789',"
                + "'items':[{'title':'Ingresso'}]}");

        // A cinema voucher shows a fixed header and moves its own title onto each item, and its
        // number text takes the barcode value's place.
        assertEquals("Compra de Vale Cinema", text(view(R.id.type_label)));
        assertEquals("Pedido 7", text(view(R.id.barcode_number)));
        assertEquals("Vale Cinema 2D", text(itemView(0, R.id.item_title)));
    }

    @Test
    public void createsCodeBitmapsInForegroundAndBackgroundColours() {
        MainActivity activity = start("{}");
        VoucherFragment fragment = (VoucherFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // Package-visible fields of the fragment; setting them before drawing makes every pixel's
        // colour easy to count.
        fragment.foregroundColor = Color.RED;
        fragment.backgroundColor = Color.BLUE;

        for (Bitmap code : new Bitmap[] {fragment.createQrBitmap("VC-1", 100), fragment.createBarcodeBitmap("VC-1", 200, 20)}) {
            int red = 0;
            int blue = 0;
            for (int x = 0; x < code.getWidth(); x++) {
                for (int y = 0; y < code.getHeight(); y++) {
                    red += code.getPixel(x, y) == Color.RED ? 1 : 0;
                    blue += code.getPixel(x, y) == Color.BLUE ? 1 : 0;
                }
            }
            assertTrue(red > 0 && blue > 0);
            // Every pixel must be one of the two colours, so the codes are drawn with no blended
            // edge colours.
            assertEquals(code.getWidth() * code.getHeight(), red + blue);
        }
        // The barcode keeps the requested height of 20 rather than one derived from its data.
        assertEquals(20, fragment.createBarcodeBitmap("VC-1", 200, 20).getHeight());
    }

    @Test
    public void qrBitmapIsNullWhenQrCodeCannotHoldTheData() {
        MainActivity activity = start("{}");
        VoucherFragment fragment = (VoucherFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);

        // An empty value and 3000 characters, more than the largest QR code holds, both give null
        // instead of throwing.
        assertNull(fragment.createQrBitmap("", 100));
        assertNull(fragment.createQrBitmap("x".repeat(3000), 100));
    }

    @Test
    public void codesUseLightThemeBackgroundOrWhiteWhenFlagged() {
        String json = "{'hasBarcode':true,'items':[{'barcode':'VC-1'}]}";
        MainActivity activity = start(json);
        // Corner pixel (0, 0) must be the theme's screen_background colour by default and white
        // once the flag is set; tearDown resets the flag.
        assertEquals(activity.getColor(R.color.screen_background), cornerPixel(itemView(0, R.id.item_qr_code)));

        BuildFlags.whiteBackground = true;
        start(json);
        assertEquals(Color.WHITE, cornerPixel(itemView(0, R.id.item_qr_code)));
    }

    @Test
    public void closeButtonGoesBackAndFinishesTheActivity() {
        Activity activity = start("{'title':'Vale'}");

        view(R.id.close_button).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void voucherIsRestoredAfterRecreation() {
        start("{'title':'Vale Presente','fields':[{'name':'Valor:','value':'5','type':'currency'}]}");

        // recreate() passes a saved state, so MainActivity adds no second fragment; the restored
        // one must still show the voucher.
        controller.recreate();

        assertEquals("Vale Presente", text(view(R.id.type_label)));
        assertEquals(1, ((ViewGroup) view(R.id.fields_list)).getChildCount());
    }
}
