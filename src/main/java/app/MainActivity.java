/*
 * Builds the voucher screen from the intent's JSON and connects it to EventBus. onCreate first
 * sets up theme colours and registers with the bus. Only on a first start does it parse the
 * "order" extra with Gson into a Voucher and add a VoucherFragment for it. OPEN_POPUP posts become
 * ACTION_VIEW intents, and back presses go first to the fragment when it implements
 * BackPressHandler.
 */
package app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.voucher.VoucherFragment;

import com.google.gson.Gson;

import event.BusEvent;
import event.EventBus;

import model.Voucher;

import navigation.BackPressHandler;

import theme.ThemeColors;

/**
 * Shows the voucher that its intent carries as JSON under "order", and opens the links that the
 * screen posts.
 */
public class MainActivity extends FragmentActivity implements EventBus.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything calls ThemeColors.getColor, which reads the Context stored
        // here.
        ThemeColors.init(this);
        EventBus.register(this);

        // After a recreation the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null) {
            Voucher voucher = new Gson().fromJson(getIntent().getStringExtra("order"), Voucher.class);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new VoucherFragment(voucher))
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener list is static, so without this the destroyed activity would keep receiving
        // posts and starting activities.
        EventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onEvent(BusEvent event, Object data) {
        if (event == BusEvent.OPEN_POPUP) {
            // The data of an OPEN_POPUP post must be a Uri, or this cast fails.
            startActivity(new Intent(Intent.ACTION_VIEW, (Uri) data));
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof BackPressHandler && ((BackPressHandler) fragment).handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
