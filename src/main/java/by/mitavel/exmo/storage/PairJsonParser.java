/*
 * Copies ticker fields from a JSON object keyed by pair name into existing TickerInfo objects,
 * mutating and returning them.
 */
package by.mitavel.exmo.storage;

import by.mitavel.exmo.data.TickerInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PairJsonParser {
    /**
     * Reads the sub-object named by pair.getName(); a missing pair or required field throws
     * JSONException after the fields before it were already set, so a failure can leave the pair
     * partly updated.
     */
    public static TickerInfo parseTicker(JSONObject json, TickerInfo pair) throws JSONException {
        pair.setLow(json.getJSONObject(pair.getName()).getDouble("low"));
        pair.setHigh(json.getJSONObject(pair.getName()).getDouble("high"));
        pair.setAverage(json.getJSONObject(pair.getName()).getDouble("avg"));
        pair.setBaseVolume(json.getJSONObject(pair.getName()).getDouble("vol"));
        pair.setVolume(json.getJSONObject(pair.getName()).getDouble("vol_curr"));
        pair.setLastTrade(json.getJSONObject(pair.getName()).getDouble("last_trade"));
        pair.setBuyPrice(json.getJSONObject(pair.getName()).getDouble("buy_price"));
        pair.setSellPrice(json.getJSONObject(pair.getName()).getDouble("sell_price"));
        pair.setTimestamp(json.getJSONObject(pair.getName()).getLong("updated"));
        // close_buy_price alone is optional: if absent the error is printed and the previous buy
        // price keeps its former value.
        try {
        pair.setPrevBuyPrice(json.getJSONObject(pair.getName()).getDouble("close_buy_price"));
        }catch (JSONException e){
            System.out.println(e);
        }
        return pair;
    }

    /**
     * Applies the same reads to each pair in order; an exception stops the loop, leaving earlier
     * pairs updated and later ones untouched. Returns the same list it was given.
     */
    public static List<TickerInfo> parseTickers(JSONObject json, List<TickerInfo> pairsToParse) throws JSONException {
        for (TickerInfo pair: pairsToParse) {
            pair.setLow(json.getJSONObject(pair.getName()).getDouble("low"));
            pair.setHigh(json.getJSONObject(pair.getName()).getDouble("high"));
            pair.setAverage(json.getJSONObject(pair.getName()).getDouble("avg"));
            pair.setBaseVolume(json.getJSONObject(pair.getName()).getDouble("vol"));
            pair.setVolume(json.getJSONObject(pair.getName()).getDouble("vol_curr"));
            pair.setLastTrade(json.getJSONObject(pair.getName()).getDouble("last_trade"));
            pair.setBuyPrice(json.getJSONObject(pair.getName()).getDouble("buy_price"));
            pair.setSellPrice(json.getJSONObject(pair.getName()).getDouble("sell_price"));
            pair.setTimestamp(json.getJSONObject(pair.getName()).getLong("updated"));
            try {
                pair.setPrevBuyPrice(json.getJSONObject(pair.getName()).getDouble("close_buy_price"));
            }catch (JSONException e){
                System.out.println(e);
            }
        }
        return pairsToParse;
    }
}
