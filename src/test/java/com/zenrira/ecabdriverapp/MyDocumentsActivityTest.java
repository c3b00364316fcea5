/*
 * Checks the driver's documents screen under Robolectric against the test server. Each test signs
 * a driver in and seeds or changes that driver's document statuses. It then opens the screen by
 * the same taps the driver makes from the profile tab, and checks the labels and what the server
 * stored. Uploads never use a real picker: the screen's content-picker request is answered with a
 * content URI, and a registered input-stream supplier serves the bytes for that URI. Every read or
 * write of server.state holds its lock, because the server answers the app's requests on another
 * thread.
 */
package com.zenrira.ecabdriverapp;

import static com.zenrira.ecabdriverapp.ProfileTest.follow;
import static com.zenrira.ecabdriverapp.ProfileTest.openProfileTab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.JsonObject;

import ecabstub.Driver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** My documents, as the driver uses them from My Account. */
@RunWith(RobolectricTestRunner.class)
public class MyDocumentsActivityTest extends StubTest {

    @Test
    public void showsEachDocumentsReviewStatus() {
        // driver() turns the sign-in reply into the server's own driver record, so edits to its
        // documents map change what the server reports to the app.
        Driver d = driver(signIn("Abebe", "abebe@example.com"));
        synchronized (server.state) {
            d.documents.put("driver_license", "approved");
            d.documents.put("vehicle_registration", "pending");
            d.documents.put("insurance", "rejected");
        }
        // Nothing is put for inspection, so the screen should treat that document as not uploaded.
        MyDocumentsActivity a = open();
        // Statuses arrive over the network, so the test waits for the first label before reading
        // the others. A rejected document's button reads Re-upload, and a missing one reads
        // Upload.
        waitFor(() -> text(a, R.id.tvLicenseStatus).equals("✓ Approved"));
        assertEquals("⏳ Pending Review", text(a, R.id.tvRegistrationStatus));
        assertEquals("✗ Rejected", text(a, R.id.tvInsuranceStatus));
        assertEquals("Not uploaded", text(a, R.id.tvInspectionStatus));
        assertEquals("Re-upload", text(a, R.id.btnUploadInsurance));
        assertEquals("Upload", text(a, R.id.btnUploadInspection));
    }

    @Test
    public void aReUploadedDocumentWaitsForReviewAndTheListReloads() {
        Driver d = driver(signIn("Abebe", "abebe@example.com"));
        synchronized (server.state) {
            d.documents.put("driver_license", "pending");
            d.documents.put("insurance", "rejected");
        }
        MyDocumentsActivity a = open();
        // Waiting for the first load matters: the licence is approved only afterwards, so seeing
        // it approved later proves a second load happened.
        waitFor(() -> text(a, R.id.tvInsuranceStatus).equals("✗ Rejected"));
        // Meanwhile the admin approves the licence: the reload after the upload shows it.
        control("/stub/drivers/" + d.id + "/documents", Map.of("document_type", "driver_license", "status", "approved"));

        // pick() answers the picker with an 8×8 PNG named insurance.png.
        pick(a, R.id.btnUploadInsurance, "insurance.png");
        // This wait ends only once the list is fetched again after the upload.
        waitFor(() -> text(a, R.id.tvLicenseStatus).equals("✓ Approved"));
        assertEquals("⏳ Pending Review", text(a, R.id.tvInsuranceStatus));
        synchronized (server.state) {
            // The stored bytes start with the JPEG marker even though a PNG was picked, so images
            // are converted on their way up, unlike the PDF in the next test.
            assertEquals("pending", d.documents.get("insurance"));
            assertEquals((byte) 0xFF, d.photos.get("insurance")[0]); // a JPEG
            assertEquals((byte) 0xD8, d.photos.get("insurance")[1]);
        }
    }

    @Test
    public void aPickedPdfIsUploadedAsItIs() {
        Driver d = driver(signIn("Abebe", "abebe@example.com"));
        MyDocumentsActivity a = open();
        byte[] pdf = "%PDF-1.4 inspection".getBytes();
        Uri uri = Uri.parse("content://documents/document/inspection.pdf");
        // A provider for the "documents" authority reports application/pdf for every URI, which is
        // how the resolver gives the picked file a type. Its other overrides return empty results.
        ShadowContentResolver.registerProviderInternal("documents", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri u) { return "application/pdf"; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // Each open of this URI gets a fresh stream over the same PDF bytes.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(pdf));
        a.findViewById(R.id.btnUploadInspection).performClick();
        // The click must start an activity for a result, and receiveResult answers that same
        // request with RESULT_OK and the chosen URI.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> text(a, R.id.tvInspectionStatus).equals("⏳ Pending Review"));
        synchronized (server.state) {
            // The whole array must match, so the PDF reaches the server byte for byte.
            assertArrayEquals(pdf, d.photos.get("inspection"));
        }
    }

    /** My documents, opened from My Account as the driver does. */
    private static MyDocumentsActivity open() {
        // The route is two hops: the profile tab's wallet_layout leads to MyAccounts, whose
        // documentsCard leads to the documents screen.
        MyAccounts m = follow(openProfileTab(), R.id.wallet_layout, MyAccounts.class);
        return follow(m, R.id.documentsCard, MyDocumentsActivity.class);
    }

    static Driver driver(JsonObject signedIn) {
        synchronized (server.state) {
            // The lookup uses the numeric "id" field of the sign-in reply, under the same lock as
            // every other read of server.state.
            return server.state.drivers.get(signedIn.get("id").getAsInt());
        }
    }

    static String text(Activity a, int id) {
        // This also reads buttons, since Button is a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the view, and the picker (ACTION_GET_CONTENT) hands back a small image. */
    static void pick(Activity a, int id, String name) {
        // A new lossless PNG of an 8×8 bitmap is encoded on each call.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://documents/images/" + name);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        a.findViewById(id).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // The upload buttons must ask with ACTION_GET_CONTENT, and any other request fails the
        // test here.
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
