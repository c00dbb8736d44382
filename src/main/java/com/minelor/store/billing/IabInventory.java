/*
 * Callers fill an inventory through the add methods while a query runs and read it afterwards. The
 * queried SKUs keep their call order, and details and purchases are looked up by SKU.
 */
package com.minelor.store.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一次查询的结果：所查询的 SKU、商店给出的商品详情，以及已拥有的购买。
 */
public class IabInventory {
    private final List<String> mQueriedSkus = new ArrayList<String>();
    /**
     * Insertion order is kept, and a later entry with the same SKU replaces the earlier one.
     */
    private final Map<String, IabSkuDetails> mSkuMap = new LinkedHashMap<String, IabSkuDetails>();
    private final Map<String, IabPurchase> mPurchaseMap = new LinkedHashMap<String, IabPurchase>();

    public void addQueriedSku(String sku) {
        mQueriedSkus.add(sku);
    }

    public void addSkuDetails(IabSkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    public void addPurchase(IabPurchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    /**
     * @param withDetailsOnly 只给出商店有详情的 SKU
     */
    public List<String> getAllQueriedSkus(boolean withDetailsOnly) {
        List<String> skus = new ArrayList<String>();
        for (String sku : mQueriedSkus) {
            // Example: with SKUs a and b queried and details stored only for a, the result is [a]
            // when withDetailsOnly is true and [a, b] when it is false.
            if (!withDetailsOnly || mSkuMap.containsKey(sku)) {
                skus.add(sku);
            }
        }
        return skus;
    }

    public IabSkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<String>();
        for (IabPurchase purchase : mPurchaseMap.values()) {
            // Purchases are scanned in the order they were added and kept only when their type
            // equals itemType.
            if (purchase.getItemType().equals(itemType)) {
                skus.add(purchase.getSku());
            }
        }
        return skus;
    }

    public IabPurchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
