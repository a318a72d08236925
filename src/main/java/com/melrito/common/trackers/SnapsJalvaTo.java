/*
 * Static wrappers that send sign-up, sign-in, purchase and product-banner events through the
 * JalvaTo tracker, plus a case-insensitive lookup from a product code to a fixed product name
 * constant. Each event method builds one event, fills it and sends it through
 * JalvaTo.getTracker(). initSDK passes the app name and token to JalvaTo.init.
 */
package com.melrito.common.trackers;

import android.content.Context;

import com.melrito.common.utils.ui.StringUtil;

import io.jalvato.JalvaTo;
import io.jalvato.ecommerce.PurchaseEvent;
import io.jalvato.statistics.events.GoalEvent;
import io.jalvato.statistics.events.inapp.SignInEvent;
import io.jalvato.statistics.events.inapp.SignUpEvent;

public class SnapsJalvaTo {
    public static final String appName = "snaps";
    public static final String token = "YOUR_JALVATO_TOKEN";

    public SnapsJalvaTo() {
    }

    public static void initSDK(Context context) {
        JalvaTo.init(context, appName, token);
    }

    public static void singUp(String userId) {
        SignUpEvent signUpEvent = new SignUpEvent();
        // The same userId value fills both the user id and the email field.
        signUpEvent.setUserId(userId).setUserEmail(userId);

        JalvaTo.getTracker().send(signUpEvent);
    }

    public static void singIn(String userId) {
        SignInEvent signInEvent = new SignInEvent();
        signInEvent.setUserId(userId).setUserEmail(userId);

        JalvaTo.getTracker().send(signInEvent);
    }

    /**
     * Every purchase is marked as not in-app.
     */
    public static void completed(String currency, int totalValue) {
        PurchaseEvent purchaseEvent = new PurchaseEvent();
        // totalValue is an int, so no fractional amount can be carried.
        purchaseEvent.setInAppPurchased(false)
                .setCurrency(currency)
                .setTotalValue(totalValue);

        JalvaTo.getTracker().send(purchaseEvent);
    }

    public static void onProductBannerClick(String label) {
        // The category and the action "ProductSelectCnt" are fixed; the caller's label is the only
        // part that varies.
        GoalEvent goalEvent = new GoalEvent("SnapsMobileAndroidEvent");

        goalEvent.setAction("ProductSelectCnt").setLabel(label);

        JalvaTo.getTracker().send(goalEvent);
    }

    // 상품코드로 상품명찾기 - 에어브릿지로 보내는 데이터임
    public static String findProductNameWithProductCode(String productCode) {
        // Null or empty codes, like any code not listed below, map to the empty string rather than
        // null.
        if (StringUtil.isEmpty(productCode))
            return "";

        // Codes are compared ignoring case; for example, "00800900180002" returns
        // "PRODUCT_PACKAGE_SQUARE_VERTICAL".
        if (productCode.equalsIgnoreCase("00800900150001")) {
            return "PRODUCT_PACKAGE_WOOD_BLOCK";
        } else if (productCode.equalsIgnoreCase("00800900180001")) {
            return "PRODUCT_PACKAGE_SQUARE_HORIZONTAL";
        } else if (productCode.equalsIgnoreCase("00800900180002")) {
            return "PRODUCT_PACKAGE_SQUARE_VERTICAL";
        } else if (productCode.equalsIgnoreCase("00800900170001")) {
            return "PRODUCT_PACKAGE_POST_CARD_HORIZONTAL";
        } else if (productCode.equalsIgnoreCase("00800900170002")) {
            return "PRODUCT_PACKAGE_POST_CARD_VERTICAL";
        } else if (productCode.equalsIgnoreCase("00800900160001")) {
            return "PRODUCT_PACKAGE_TTAEBUJI";
        } else if (productCode.equalsIgnoreCase("00800900190001")) {
            return "PRODUCT_PACKAGE_POLAROID";
        } else if (productCode.equalsIgnoreCase("00800900190002")) {
            return  "PRODUCT_PACKAGE_NEW_POLAROID";
        }

        return "";
    }
}
