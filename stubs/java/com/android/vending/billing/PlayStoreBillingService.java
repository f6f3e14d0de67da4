// Stand-in for the Play Store's in-app billing service behind IInAppBillingService (the store
// cannot be reached here). A test may bind it in the store's place (e.g. Robolectric's
// setComponentNameAndServiceForBindServiceForIntent with onBind's binder or new Store(context)).
// Its catalogue and owned purchases are empty until a test's own call fills them, so nothing is
// bought by default; the store's purchase screen is played by the test (completePurchase /
// cancelPurchase give the result intent). It records the buy requests and consumed tokens.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayStoreBillingService extends Service {
    // Response codes of the billing API.
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ERROR = 6;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static final class Owned {
        final String sku, type, packageName, payload, orderId, token;
        final long time;

        Owned(String sku, String type, String packageName, String payload, int n) {
            this.sku = sku;
            this.type = type;
            this.packageName = packageName;
            this.payload = payload;
            this.orderId = "ORDER.STANDIN." + n;
            this.token = "token." + sku + "." + n;
            this.time = System.currentTimeMillis();
        }

        String json(String packageName) {
            try {
                return new JSONObject().put("orderId", orderId).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", time).put("purchaseState", 0)
                        .put("developerPayload", payload).put("purchaseToken", token).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, Owned> owned = new LinkedHashMap<String, Owned>();
    private static final Map<String, String[]> pendingBuys = new HashMap<String, String[]>(); // sku -> type, package, payload
    private static int counter = 0;

    // Recorded calls, read by tests.
    public static final List<String> buyRequests = new ArrayList<String>();   // skus of getBuyIntent
    public static final List<String> consumedTokens = new ArrayList<String>();

    @Override
    public IBinder onBind(Intent intent) {
        return new Store(this);
    }

    public static class Store extends IInAppBillingService.Stub {
        private final Context context;

        public Store(Context context) {
            this.context = context;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            synchronized (PlayStoreBillingService.class) {
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    JSONObject product = catalogue.get(sku);
                    if (product != null && product.optString("type").equals(type)) {
                        details.add(product.toString());
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        /** A buy intent (the store's purchase screen) only for a catalogue product not owned yet. */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // apiVersion is never checked here, while the Play Store answers 3 (billing
            // unavailable) for a version it does not support.
            Bundle result = new Bundle();
            synchronized (PlayStoreBillingService.class) {
                buyRequests.add(sku);
                JSONObject product = catalogue.get(sku);
                if (owned.containsKey(sku)) {
                    result.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                } else if (product == null || !product.optString("type").equals(type)) {
                    result.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
                } else {
                    pendingBuys.put(sku, new String[]{type, packageName, developerPayload});
                    Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                            .setPackage("com.android.vending").putExtra("sku", sku);
                    result.putInt("RESPONSE_CODE", OK);
                    result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
            }
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<String>();
            synchronized (PlayStoreBillingService.class) {
                for (Owned o : owned.values()) {
                    if (o.type.equals(type)) {
                        data.add(o.json(packageName));
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", OK);
            // Only the data list comes back, all at once, and continuationToken is ignored; the
            // Play Store also gives INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST and may
            // page results with INAPP_CONTINUATION_TOKEN.
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (PlayStoreBillingService.class) {
                for (Owned o : owned.values()) {
                    if (o.token.equals(purchaseToken)) {
                        owned.remove(o.sku);
                        consumedTokens.add(purchaseToken);
                        return OK;
                    }
                }
            }
            return ITEM_NOT_OWNED;
        }
    }

    // ---- test hooks ----

    /** Puts a product in the catalogue; type is "inapp" or "subs". */
    public static synchronized void addProduct(String sku, String type, String title, String description,
                                               String price, long priceAmountMicros, String currency) {
        try {
            catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                    .put("description", description).put("price", price)
                    .put("price_amount_micros", String.valueOf(priceAmountMicros))
                    .put("price_currency_code", currency));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records sku as bought earlier (returned by getPurchases). */
    public static synchronized void addOwnedPurchase(String sku, String type) {
        owned.put(sku, new Owned(sku, type, null, "", ++counter));
    }

    /**
     * The player pays on the purchase screen that the last buy intent for sku opened: sku becomes
     * owned and the result intent (RESPONSE_CODE 0, INAPP_PURCHASE_DATA) is returned, to hand to
     * the activity's onActivityResult. Without such a buy intent the result is RESPONSE_CODE 6.
     */
    public static synchronized Intent completePurchase(String sku) {
        String[] pending = pendingBuys.remove(sku);
        Intent result = new Intent();
        if (pending == null) {
            return result.putExtra("RESPONSE_CODE", ERROR);
        }
        Owned o = new Owned(sku, pending[0], pending[1], pending[2], ++counter);
        owned.put(sku, o);
        return result.putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", o.json(o.packageName))
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    /** The player backs out of the purchase screen for sku: RESPONSE_CODE 1, nothing owned. */
    public static synchronized Intent cancelPurchase(String sku) {
        pendingBuys.remove(sku);
        return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        pendingBuys.clear();
        buyRequests.clear();
        consumedTokens.clear();
    }
}
