/*
 * Holds the details of one store product, filled either field by field through the seven-argument
 * constructor or by parsing a product JSON string, then read through getters. Only the JSON
 * constructor sets the type and keeps the raw JSON. The setters can later replace the product id
 * and the price.
 */
package com.minelor.store.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class IabSkuDetails {
	
    private String mItemType;
    private String mSku;
    private String mType;
    private String mPrice;
    private String mTitle;
    private String mDescription;
    private String mJson;
    
    /**
     * Price in millionths of a currency unit, so 1990000 stands for 1.99; it stays 0 when the JSON
     * has no price_amount_micros.
     */
    private long mPriceMicros;
    private String mCurrencyCode;

    public void setSku(String aSku) {
    	mSku = aSku;
    }
    
    public void setPrice(String aPrice) {
    	mPrice = aPrice;
    }
    
    public IabSkuDetails() {
        
    }
    
    public IabSkuDetails(String itemType, String sku, String price, String title, String description, long priceMicros, String currencyCode) {
    	mItemType = itemType;
    	mSku = sku;
    	mPrice = price;
    	mTitle = title;
    	mDescription = description;
    	
    	mPriceMicros = priceMicros;
    	mCurrencyCode = currencyCode;
    }
    
    /**
     * Throws only if the text is not a JSON object. A missing key becomes an empty string, or 0
     * for the micros price, instead of an error.
     */
    public IabSkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        
        mPriceMicros = o.optLong("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getJson() { return mJson; }
    
    public long getPriceMicros() {return mPriceMicros;}
    public String getCurrencyCode() {return mCurrencyCode;}

    @Override
    public String toString() {
        // Prints the raw JSON, so objects built by the other constructors show as
        // IabSkuDetails:null.
        return "IabSkuDetails:" + mJson;
    }
}
