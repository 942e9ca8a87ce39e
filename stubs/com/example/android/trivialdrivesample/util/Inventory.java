// Stand-in for the in-app billing helper's inventory: the purchases that the store holds as owned.
package com.example.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Inventory {
        Map<String, Purchase> mPurchaseMap;

        Inventory(Map<String, Purchase> purchaseMap) {
                mPurchaseMap = purchaseMap;
        }

        // The stand-in store sells in-app items only.
        public List<String> getAllOwnedSkus(String itemType) {
                return new ArrayList<String>(mPurchaseMap.keySet());
        }

        public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
