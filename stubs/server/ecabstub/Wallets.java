/*
 * Keeps each driver's wallet in memory, created on first use under the driver's id, and registers
 * the driver's wallet routes plus control routes for the operator. Top-ups are recorded as pending
 * and leave the balance unchanged, withdrawals take the money off the balance at once and are
 * recorded as pending, and transfers move money between two drivers with one row on each side. The
 * approve control marks every pending row of that driver's wallet completed but credits the
 * balance only for top-ups. Recipients are matched on the last nine digits of the phone, so local
 * and international forms find the same driver. Transaction ids come from one counter shared by
 * all wallets, and transactions are listed newest first.
 */
package ecabstub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each driver's wallet: its balance and transactions, changed by top-ups (pending until the admin
 * approves them), transfers between drivers, withdrawals and passengers' payments; and the control calls
 * of the admin and the passengers.
 */
class Wallets {
    /** One row of GET wallet/transactions, named as the app's TransactionResponse reads it. */
    static class Tx {
        int id;
        String type;
        double amount;
        String status;
        String note;
        String created_at;
    }

    static class Wallet {
        double balance;
        final List<Tx> transactions = new ArrayList<>();
    }

    private final State st;
    private final Map<Integer, Wallet> wallets = new HashMap<>();
    private int nextTxId = 1;

    private Wallets(State st) {
        this.st = st;
    }

    static void register(StubServer s) {
        Wallets w = new Wallets(s.state);

        s.api("GET", "wallet", req -> StubServer.ok(Map.of("balance", w.of(req.driver).balance)));

        s.api("GET", "wallet/transactions", req -> {
            List<Tx> out = new ArrayList<>(w.of(req.driver).transactions);
            Collections.reverse(out);
            return StubServer.ok(out);
        });

        s.api("POST", "wallet/topup", req -> {
            double amount = req.num("amount", 0);
            if (amount <= 0) return StubServer.error(422, "The amount must be greater than 0.");
            byte[] receipt = req.files.get("receipt");
            if (receipt == null || receipt.length == 0) return StubServer.error(422, "The receipt field is required.");
            w.add(req.driver, "topup", amount, "pending", "Receipt of " + receipt.length + " bytes");
            return message("Top-up request submitted and pending admin approval");
        });

        s.api("GET", "wallet/validate-recipient/{}", req -> {
            Object found = w.recipient(req.driver, req.params.get(0));
            if (found instanceof StubServer.Reply e) return e;
            Driver r = (Driver) found;
            return StubServer.ok(Map.of("name", r.name, "phone", r.phone));
        });

        s.api("POST", "wallet/transfer", req -> {
            double amount = req.num("amount", 0);
            if (!req.driver.password.equals(req.str("password"))) return StubServer.error(403, "Invalid password.");
            Object found = w.recipient(req.driver, req.str("receiver_phone"));
            if (found instanceof StubServer.Reply e) return e;
            Driver r = (Driver) found;
            if (amount <= 0) return StubServer.error(422, "The amount must be greater than 0.");
            if (w.of(req.driver).balance < amount) return StubServer.error(400, "Insufficient balance.");
            w.of(req.driver).balance -= amount;
            w.of(r).balance += amount;
            w.add(req.driver, "transfer_out", amount, "completed", "To " + r.name);
            w.add(r, "transfer_in", amount, "completed", "From " + req.driver.name);
            return message("Transfer completed");
        });

        s.api("POST", "wallet/withdraw", req -> {
            double amount = req.num("amount", 0);
            String method = req.str("method");
            if (!req.driver.password.equals(req.str("password"))) return StubServer.error(403, "Invalid password.");
            if (amount <= 0) return StubServer.error(422, "The amount must be greater than 0.");
            if (!"telebirr".equals(method) && !"bank".equals(method)) return StubServer.error(422, "The selected method is invalid.");
            String account = req.str("account_number");
            if (method.equals("bank") && (account == null || account.isEmpty())) {
                return StubServer.error(422, "The account number field is required.");
            }
            if (w.of(req.driver).balance < amount) return StubServer.error(400, "Insufficient balance.");
            // The money is held from now on; the admin pays it out.
            w.of(req.driver).balance -= amount;
            w.add(req.driver, "withdraw", amount, "pending",
                    method.equals("bank") ? req.str("bank_name") + " " + account : "telebirr " + req.driver.phone);
            return message("Withdrawal request submitted and pending approval");
        });

        // Control: money credited to a driver's wallet (e.g. ride earnings).
        s.open("POST", "/stub/drivers/{}/wallet", req -> {
            Driver d = s.state.drivers.get(req.param(0));
            double amount = req.num("amount", 0);
            w.of(d).balance += amount;
            w.add(d, "credit", amount, "completed", req.str("note"));
            return StubServer.ok(Map.of("balance", w.of(d).balance));
        });

        // Control: a ride's passenger pays its fare into the driver's wallet (payment.completed on channel payment).
        s.open("POST", "/stub/payments", req -> {
            Ride r = s.state.rides.get((int) req.num("ride_id", 0));
            if (r == null) return StubServer.error(404, "No such ride.");
            String method = req.str("payment_method") != null ? req.str("payment_method") : "cash";
            Driver d = s.state.drivers.get(r.driverId);
            w.of(d).balance += r.price;
            w.add(d, "payment", r.price, "completed", "Ride #" + r.id + " from " + r.passengerName + " (" + method + ")");
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("driver_id", d.id);
            event.put("ride_id", r.id);
            event.put("amount", r.price);
            event.put("payment_method", method);
            event.put("passenger_name", r.passengerName);
            return StubServer.ok(Map.of("balance", w.of(d).balance, "delivered", s.pusher.trigger("payment", "payment.completed", event)));
        });

        // Control: the admin approves the driver's pending top-ups (credited) and withdrawals (paid out).
        s.open("POST", "/stub/drivers/{}/wallet/approve", req -> {
            Wallet wallet = w.of(s.state.drivers.get(req.param(0)));
            for (Tx t : wallet.transactions) {
                if (!"pending".equals(t.status)) continue;
                t.status = "completed";
                if (t.type.equals("topup")) wallet.balance += t.amount;
            }
            return StubServer.ok(Map.of("balance", wallet.balance));
        });
    }

    private Wallet of(Driver d) {
        return wallets.computeIfAbsent(d.id, id -> new Wallet());
    }

    private void add(Driver d, String type, double amount, String status, String note) {
        Tx t = new Tx();
        t.id = nextTxId++;
        t.type = type;
        t.amount = amount;
        t.status = status;
        t.note = note;
        t.created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        of(d).transactions.add(t);
    }

    /** The other driver with this phone (0911... or +251911...), or the error reply. */
    private Object recipient(Driver self, String phone) {
        String tail = last9(phone);
        if (tail.equals(last9(self.phone))) return StubServer.error(400, "You cannot transfer to yourself.");
        for (Driver d : st.drivers.values()) {
            if (tail.length() == 9 && tail.equals(last9(d.phone))) {
                if (!"approved".equals(d.approvalState)) return StubServer.error(400, "Recipient account is not approved.");
                return d;
            }
        }
        return StubServer.error(404, "No driver is registered with phone " + phone + ".");
    }

    private static String last9(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
    }

    private static StubServer.Reply message(String text) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", true);
        body.put("message", text);
        return StubServer.ok(body);
    }
}
