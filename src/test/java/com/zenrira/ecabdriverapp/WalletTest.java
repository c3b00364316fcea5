/*
 * Exercises the wallet on MainActivity's earnings tab: the balance and transaction list, polling,
 * top-up, transfer, withdraw, and how errors and late replies are handled. Extra drivers and
 * wallet credits are created through control calls. openWallet stores the activity in field a,
 * which the dialog helpers read. Each money action runs its dialogs in order: amount, then method
 * or recipient, then password, and every helper works on whichever dialog was shown last. Results
 * are checked through server.state under its lock, or through balanceOf, which calls the wallet
 * endpoint directly with a driver's token.
 */
package com.zenrira.ecabdriverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrira.ecabdriverapp.fragments.MainMapFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The wallet jobs, each run from MainActivity's earnings tab against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest extends StubTest {

    /**
     * Set by openWallet or directly by a test; the helpers that find views or click buttons all
     * read it, so it must be set before they run.
     */
    private Activity a;

    /** The signed-in driver's wallet tab, once its balance has loaded. */
    private Activity openWallet() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_earnings);
        // Both conditions are checked because the balance view may not be attached yet right after
        // the tab switch. The progress bar being gone means the first balance load has finished.
        waitFor(() -> a.findViewById(R.id.balanceTextView) != null
                && a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return a;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void waitForText(View root, int id, String expected) {
        waitFor(() -> text(root, id).equals(expected));
    }

    /**
     * Returns the decor view of the most recently shown dialog, so it finds the right dialog only
     * if nothing else opened after it.
     */
    private View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow().getDecorView();
    }

    /** Opens an action's amount dialog and enters the amount; returns the dialog's view. */
    private View amount(int button, String value) {
        // The amount dialog is taken as opening synchronously on click, so dialog() can find it
        // right after.
        a.findViewById(button).performClick();
        View d = dialog();
        ((EditText) d.findViewById(R.id.amountInput)).setText(value);
        return d;
    }

    /**
     * Enters the password into the latest dialog and confirms it; this is the last step of every
     * transfer and withdraw.
     */
    private void password(String pwd) {
        View d = dialog();
        ((EditText) d.findViewById(R.id.passwordInput)).setText(pwd);
        d.findViewById(R.id.confirmButton).performClick();
    }

    /** Types a phone into the transfer dialog and waits for the debounced check. */
    private void typePhone(View d, String phone) {
        ((EditText) d.findViewById(R.id.phoneInput)).setText(phone);
        // Advancing the clock 800 ms lets the debounced recipient check fire; callers then wait
        // for its reply with waitForText.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    private void withdrawByTelebirr(String amount, String pwd) {
        // Confirming the amount opens the method dialog; choosing radioTelebirr needs no account
        // number, and the password dialog comes next.
        amount(R.id.withdrawButton, amount).findViewById(R.id.confirmButton).performClick();
        View d = dialog();
        ((RadioGroup) d.findViewById(R.id.methodRadioGroup)).check(R.id.radioTelebirr);
        d.findViewById(R.id.confirmButton).performClick();
        password(pwd);
    }

    /**
     * Creates an approved driver whose password is derived from the name; the reply carries the
     * "id" and "token" used later.
     */
    private JsonObject driver(String name, String phone) {
        return control("/stub/drivers", Map.of("name", name, "email", name + "@example.com",
                "phone", phone, "password", "pw-" + name, "approval_state", "approved"));
    }

    private void credit(JsonObject d, double amount) {
        // Adds money to that driver's wallet on the server; the tests expect each credit to appear
        // as one completed transaction.
        control("/stub/drivers/" + d.get("id").getAsString() + "/wallet", Map.of("amount", amount));
    }

    private double balanceOf(JsonObject d) throws Exception {
        // Reads the balance the server reports, bypassing the app, with the given driver's bearer
        // token; the JSON reply must hold a numeric "balance".
        Request r = new Request.Builder().url(server.apiUrl() + "wallet")
                .header("Authorization", "Bearer " + d.get("token").getAsString()).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(r).execute()) {
            return new Gson().fromJson(response.body().string(), JsonObject.class).get("balance").getAsDouble();
        }
    }

    /** The list's row at index i, laid out as the screen shows it. */
    private View row(int i) {
        RecyclerView rv = a.findViewById(R.id.transactionsRecyclerView);
        // RecyclerView creates child views only during layout, so the list is measured and laid
        // out at a fixed 1080 by 1920 before getChildAt; without this there may be no row i.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.getChildAt(i);
    }

    /** Signs Abebe in, with Kebede, another driver, as his one recent recipient. */
    private void signInWithKebedeAsRecent() {
        signIn("Abebe", "abebe@example.com");
        driver("Kebede", "0922000002");
        // Seeds the preferences that the transfer dialog reads for recent recipients with one JSON
        // entry; commit writes synchronously, so the dialog sees the entry.
        context.getSharedPreferences("recent_recipients", 0).edit()
                .putString("recipients", "[{\"name\":\"Kebede\",\"phone\":\"0922000002\",\"timestamp\":1}]").commit();
    }

    /** Idles the main looper until the app's requests have all been answered and their replies run. */
    static void awaitReplies() {
        try {
            // The API service is a Retrofit proxy whose invocation handler is an inner class. Its
            // this$0 field points at the Retrofit instance, and the OkHttpClient is taken from
            // that instance.
            Object handler = java.lang.reflect.Proxy.getInvocationHandler(ApiClient.getApiService());
            java.lang.reflect.Field retrofit = handler.getClass().getDeclaredField("this$0");
            retrofit.setAccessible(true);
            OkHttpClient client = (OkHttpClient) ((retrofit2.Retrofit) retrofit.get(handler)).callFactory();
            // When the dispatcher has no running calls, every reply has reached its callback;
            // idling the main looper then runs the work those callbacks posted there.
            waitFor(() -> client.dispatcher().runningCallsCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ReflectiveOperationException e) {
            // A missing field or an access failure becomes an unchecked exception, so callers need
            // no throws clause.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void showsBalanceAndTransactionsAndPollsEveryFiveSeconds() {
        JsonObject d = signIn("Abebe", "abebe@example.com");
        // The 250 credited before opening is expected as 250.00 and as one positive, completed
        // row.
        credit(d, 250);
        openWallet();
        waitForText(a.getWindow().getDecorView(), R.id.balanceTextView, "250.00");
        waitFor(() -> a.findViewById(R.id.transactionsRecyclerView).getVisibility() == View.VISIBLE);
        assertEquals("+ETB 250.00", text(row(0), R.id.txAmount));
        assertEquals("completed", text(row(0), R.id.txStatus));

        credit(d, 100);
        // Advancing the main looper five seconds triggers the next poll, which picks up the extra
        // 100 and gives 350.00 with two rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitForText(a.getWindow().getDecorView(), R.id.balanceTextView, "350.00");
        waitFor(() -> ((RecyclerView) a.findViewById(R.id.transactionsRecyclerView)).getAdapter().getItemCount() == 2);
    }

    @Test
    public void emptyWalletShowsEmptyStateAndGoOnlineOpensTheMap() {
        signIn("Abebe", "abebe@example.com");
        openWallet();
        waitFor(() -> a.findViewById(R.id.emptyStateLayout).getVisibility() == View.VISIBLE);
        // With no credit the balance reads 0.00 and the empty state is shown.
        assertEquals("0.00", text(a.getWindow().getDecorView(), R.id.balanceTextView));

        a.findViewById(R.id.btnGoOnline).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_home, ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).getSelectedItemId());
        assertTrue(((MainActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof MainMapFragment);
    }

    @Test
    public void topUpRefusesBadAmountsAndAMissingReceipt() {
        signIn("Abebe", "abebe@example.com");
        openWallet();
        // "abc" fails to parse and gives "Invalid amount"; "0" parses but is not positive; "150"
        // passes the amount checks and stops only on the missing receipt.
        View d = amount(R.id.topupButton, "abc");
        d.findViewById(R.id.confirmButton).performClick();
        assertEquals("Invalid amount", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.amountInput)).setText("0");
        d.findViewById(R.id.confirmButton).performClick();
        assertEquals("Please enter a valid amount", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.amountInput)).setText("150");
        d.findViewById(R.id.confirmButton).performClick();
        assertEquals("Please upload a receipt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void topUpWithAReceiptIsSubmittedForApproval() {
        signIn("Abebe", "abebe@example.com");
        openWallet();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG, encoded in memory, is what the content resolver returns for the receipt
        // URI.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri receipt = Uri.parse("content://gallery/images/7");
        // Registering the stream lets the app open the receipt URI through its content resolver as
        // if it came from the gallery.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(receipt,
                () -> new ByteArrayInputStream(png.toByteArray()));

        View d = amount(R.id.topupButton, "150");
        d.findViewById(R.id.uploadContainer).performClick();
        // The upload area is expected to start an ACTION_PICK activity for a result; the test
        // answers it with the receipt URI in place of a real picker.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(receipt));
        // The placeholder is hidden once a receipt is attached.
        assertEquals(View.GONE, d.findViewById(R.id.uploadPlaceholder).getVisibility());
        d.findViewById(R.id.confirmButton).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.successTitle) != null);
        assertEquals("Top-Up Request Submitted", text(dialog(), R.id.successTitle));
        // A top-up waits for approval: it appears as one pending row and the balance stays at
        // 0.00.
        waitFor(() -> ((RecyclerView) a.findViewById(R.id.transactionsRecyclerView)).getAdapter().getItemCount() == 1);
        assertEquals("pending", text(row(0), R.id.txStatus));
        assertEquals("0.00", text(a.getWindow().getDecorView(), R.id.balanceTextView));
    }

    @Test
    public void transferChecksTheRecipientAndMovesMoneyBetweenWallets() throws Exception {
        JsonObject me = signIn("Abebe", "abebe@example.com");
        credit(me, 500);
        JsonObject kebede = driver("Kebede", "0922000002");
        openWallet();

        amount(R.id.transferButton, "200").findViewById(R.id.confirmButton).performClick();
        View d = dialog();
        // An unknown number shows the error text and keeps confirm disabled.
        typePhone(d, "0933000003");
        waitForText(d, R.id.recipientErrorText, "✗ No driver is registered with phone 0933000003.");
        assertTrue(!d.findViewById(R.id.confirmButton).isEnabled());
        // The recipient's number in international form still finds the second driver, so the
        // lookup accepts both forms of the same number.
        typePhone(d, "+251922000002");
        waitForText(d, R.id.recipientNameText, "✓ Kebede");
        d.findViewById(R.id.confirmButton).performClick();
        password("secret1");

        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.successTitle) != null);
        assertEquals("Transfer Successful!", text(dialog(), R.id.successTitle));
        // 500 minus the 200 sent leaves 300.00 here, and balanceOf confirms the recipient received
        // the 200.
        waitForText(a.getWindow().getDecorView(), R.id.balanceTextView, "300.00");
        assertEquals(200, balanceOf(kebede), 0.001);
    }

    @Test
    public void transferRecipientFromRecentsOrAPickedContact() {
        signInWithKebedeAsRecent();
        // Registers Contacts under the contacts authority so that the picked contact URI resolves
        // to its one phone number.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        openWallet();

        amount(R.id.transferButton, "50").findViewById(R.id.confirmButton).performClick();
        View d = dialog();
        ViewGroup recents = d.findViewById(R.id.recentRecipientsLayout);
        // The single seeded recent recipient gives one row; tapping it fills in the phone and runs
        // the check.
        assertEquals(1, recents.getChildCount());
        recents.getChildAt(0).performClick();
        waitForText(d, R.id.recipientNameText, "✓ Kebede");

        // Clearing the phone resets the recipient before the contact-picker path is tried.
        typePhone(d, "");
        d.findViewById(R.id.contactPickerButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The returned URI points into the phone data table; Contacts.query ignores it and returns
        // its one number.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        assertEquals("0922000002", text(d, R.id.phoneInput));
        // A phone filled in from a contact also goes through the debounce, so the clock is
        // advanced again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        waitForText(d, R.id.recipientNameText, "✓ Kebede");
    }

    @Test
    public void withdrawToABankNeedsMethodAndAccountThenHoldsTheMoney() throws Exception {
        JsonObject me = signIn("Abebe", "abebe@example.com");
        credit(me, 500);
        openWallet();

        amount(R.id.withdrawButton, "120").findViewById(R.id.confirmButton).performClick();
        View d = dialog();
        // Confirming with no method shows "Select method". Choosing bank reveals the account
        // field, and confirming with it empty asks for the account number.
        d.findViewById(R.id.confirmButton).performClick();
        assertEquals("Select method", ShadowToast.getTextOfLatestToast());
        ((RadioGroup) d.findViewById(R.id.methodRadioGroup)).check(R.id.radioBank);
        assertEquals(View.VISIBLE, d.findViewById(R.id.bankContainer).getVisibility());
        d.findViewById(R.id.confirmButton).performClick();
        assertEquals("Enter account number", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.accountInput)).setText("1000123456");
        d.findViewById(R.id.confirmButton).performClick();
        password("secret1");

        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.successTitle) != null);
        assertEquals("Withdraw Request Submitted", text(dialog(), R.id.successTitle));
        // A withdraw of 120 from 500 is held at once, so both the screen and the server report 380
        // before any approval.
        waitForText(a.getWindow().getDecorView(), R.id.balanceTextView, "380.00");
        assertEquals(380, balanceOf(me), 0.001);
    }

    @Test
    public void errorsByStatusShowTheAppsMessages() {
        JsonObject me = signIn("Abebe", "abebe@example.com");
        credit(me, 100);
        JsonObject kebede = driver("Kebede", "0922000002");
        openWallet();

        // Withdrawing 1000 against a balance of 100, and then using a wrong password, each produce
        // an error that the app shows as its own toast text.
        withdrawByTelebirr("1000", "secret1");
        waitFor(() -> ShadowToast.showedToast("Insufficient balance for this withdraw"));
        withdrawByTelebirr("50", "wrong");
        waitFor(() -> ShadowToast.showedToast("Invalid password. Please try again"));

        amount(R.id.transferButton, "50").findViewById(R.id.confirmButton).performClick();
        View d = dialog();
        typePhone(d, "0922000002");
        waitForText(d, R.id.recipientNameText, "✓ Kebede");
        // The recipient is removed on the server after the check has passed, so the transfer
        // itself gets the not-found reply.
        synchronized (server.state) {
            server.state.drivers.remove(kebede.get("id").getAsInt());
        }
        d.findViewById(R.id.confirmButton).performClick();
        password("secret1");
        waitFor(() -> ShadowToast.showedToast("Recipient not found. Please check the phone number"));

        synchronized (server.state) {
            // Changing the token on the server makes the app's stored token invalid, so its next
            // request is refused as unauthenticated.
            server.state.drivers.get(me.get("id").getAsInt()).token = "expired";
        }
        withdrawByTelebirr("50", "secret1");
        waitFor(() -> ShadowToast.showedToast("Session expired. Please login again"));
        a.findViewById(R.id.refreshButton).performClick();
        // A refused balance refresh shows the app's text and the server's message as two separate
        // toasts.
        waitFor(() -> ShadowToast.showedToast("Failed to load balance") && ShadowToast.showedToast("Unauthenticated."));
    }

    @Test
    public void aFailedRefreshKeepsTheTransactionsShown() {
        JsonObject me = signIn("Abebe", "abebe@example.com");
        credit(me, 250);
        openWallet();
        waitFor(() -> a.findViewById(R.id.transactionsRecyclerView).getVisibility() == View.VISIBLE);
        synchronized (server.state) {
            server.state.drivers.get(me.get("id").getAsInt()).token = "expired";
        }
        a.findViewById(R.id.refreshButton).performClick();
        waitFor(() -> ShadowToast.showedToast("Failed to load balance") && ShadowToast.showedToast("Unauthenticated."));
        // After the failed refresh, the shimmer is hidden and the rows loaded earlier stay
        // visible.
        assertEquals(View.GONE, a.findViewById(R.id.shimmer_container).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.transactionsRecyclerView).getVisibility());
    }

    @Test
    public void aRecipientCheckAnsweredAfterTheNumberWasEditedIsIgnored() {
        signInWithKebedeAsRecent();
        openWallet();
        amount(R.id.transferButton, "50").findViewById(R.id.confirmButton).performClick();
        View d = dialog();
        // Both actions run while this thread holds server.state, so a request handler that takes
        // that lock cannot answer the check for the full number until after the edit.
        synchronized (server.state) {
            ((ViewGroup) d.findViewById(R.id.recentRecipientsLayout)).getChildAt(0).performClick();
            ((EditText) d.findViewById(R.id.phoneInput)).setText("092200000");
        }
        // Once every call has returned and its callback has run, the stale reply must have been
        // ignored: confirm stays disabled and no name is shown.
        awaitReplies();
        assertFalse(d.findViewById(R.id.confirmButton).isEnabled());
        assertEquals(View.GONE, d.findViewById(R.id.recipientNameText).getVisibility());
    }

    @Test
    public void repliesThatArriveAfterLeavingTheWalletAreDropped() {
        JsonObject me = signIn("Abebe", "abebe@example.com");
        synchronized (server.state) {
            server.state.drivers.get(me.get("id").getAsInt()).token = "expired";
        }
        // With the expired token, the balance load fails, and that failure would show a toast if
        // its reply were handled.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wallet tab is opened and then left for trips while this lock is held, so a
        // lock-taking handler can only answer the balance request after the wallet is gone.
        synchronized (server.state) {
            ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_earnings);
            shadowOf(Looper.getMainLooper()).idle();
            ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_trips);
            shadowOf(Looper.getMainLooper()).idle();
        }
        awaitReplies();
        // The reply that arrives after leaving must be dropped, with no failure toast.
        assertFalse(ShadowToast.showedToast("Failed to load balance"));
    }

    /** The phone book: one contact, the number a driver picks. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // query returns one row with only the Phone.NUMBER column, whatever URI, projection or
            // selection it is given; the writes and the type lookup in this provider do nothing.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            c.addRow(new Object[]{"0922000002"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
