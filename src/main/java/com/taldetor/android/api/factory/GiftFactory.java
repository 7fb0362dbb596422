/*
 * Converts a Gift to and from a flat JSON object using the same eight keys in both directions, so
 * toJSON output read back through createGift restores the same field values, except that a null
 * string is written as absent and comes back empty. Reading is lenient: a missing id becomes 0 and
 * a missing string becomes empty.
 */
package com.taldetor.android.api.factory;

import com.taldetor.android.api.model.Gift;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftFactory {
	
	public static Gift createGift(JSONObject json){
		Gift gift = new Gift();
		
		gift.setGiftId(json.optInt("giftId"));
		gift.setGiftUrl(json.optString("giftUrl"));
		gift.setGiftDescription(json.optString("giftDescription"));
		gift.setGiftCategory(json.optString("giftCategory"));
		gift.setGiftSenderId(json.optInt("giftSenderId"));
		gift.setGiftReceiverId(json.optInt("giftReceiverId"));
		gift.setGiftSenderName(json.optString("giftSenderName"));
		gift.setGiftReceiverName(json.optString("giftReceiverName"));

		
		return gift;
	}
	
	public static JSONObject toJSON(Gift gift) throws JSONException{
		JSONObject giftJson = new JSONObject();
		
		giftJson.put("giftId", gift.getGiftId());
		giftJson.put("giftUrl", gift.getGiftUrl());
		giftJson.put("giftDescription", gift.getGiftDescription());
		giftJson.put("giftCategory", gift.getGiftCategory());
		giftJson.put("giftSenderId", gift.getGiftSenderId());
		giftJson.put("giftReceiverId", gift.getGiftReceiverId());
		giftJson.put("giftSenderName", gift.getGiftSenderName());
		giftJson.put("giftReceiverName", gift.getGiftReceiverName());
		
		return giftJson;
	}
}
