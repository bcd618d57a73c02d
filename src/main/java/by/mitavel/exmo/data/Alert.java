/*
 * Holds a price alert for a currency pair, a trend id, a threshold price and an optional map of
 * order parameters, and passes it between Android components as a Parcelable. getOrderString turns
 * that map into a Russian sentence that describes the order.
 */
package by.mitavel.exmo.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class Alert implements Parcelable
{
	/**
	 * Russian display phrases for the two trend directions.
	 */
	public static final String TREND_DOWN = "меньше чем";
	public static final String TREND_UP = "больше чем";

	private HashMap<String, String> params;
	private String pairName;
	private double price;
	private String trendId;

	public Alert()
	{

	}

	/**
	 * Reads pairName, trendId, price and params in exactly the order writeToParcel writes them;
	 * reordering either side shifts every later field.
	 */
	protected Alert(Parcel in)
	{
		pairName = in.readString();
		trendId = in.readString();
		price = in.readDouble();
		params = (HashMap<String, String>) in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(pairName);
		dest.writeString(trendId);
		dest.writeDouble(price);
		dest.writeSerializable(params);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<Alert> CREATOR = new Creator<Alert>()
	{
		@Override
		public Alert createFromParcel(Parcel in)
		{
			return new Alert(in);
		}

		@Override
		public Alert[] newArray(int size)
		{
			return new Alert[size];
		}
	};

	/**
	 * Returns an empty string when params is null or its type matches none of the six keys.
	 * pairName is split on "_", so codes[0] is the first currency and codes[1] the second. Limit
	 * orders give the quantity in the first currency and the price in the second. Plain market
	 * orders use the first currency, and the _total variants use the second. For "BTC_USD", type
	 * buy, quantity "0.5" and price "9000", the result is "Купить 0.5BTC по цене 9000USD", with no
	 * space before each code.
	 */
	public String getOrderString()
	{
		String orderMark  = "";

		if (params != null)
		{
			orderMark = "";

			String[] codes = pairName.split("_");

			String type = params.get("type");

			HashMap<String, String> textMap = new HashMap<String, String>()
			{{
				put("buy", "Купить ");
				put("sell", "Продать ");
				put("market_buy", "Купить по рынку ");
				put("market_sell", "Продать по рынку ");
				put("market_buy_total", "Купить по рынку на сумму ");
				put("market_sell_total", "Продать по рынку на сумму ");
			}};

			switch (type)
			{
				case "buy":
					orderMark = textMap.get("buy") + params.get("quantity") + codes[0] + " по цене " + params.get("price") + codes[1];
					break;

				case "sell":
					orderMark = textMap.get("sell") + params.get("quantity") + codes[0] + " по цене " + params.get("price") + codes[1];
					break;

				case "market_buy":
					orderMark = textMap.get("market_buy") + params.get("quantity") + codes[0];
					break;

				case "market_sell":
					orderMark = textMap.get("market_sell") + params.get("quantity") + codes[0];
					break;

				case "market_buy_total":
					orderMark = textMap.get("market_buy_total") + params.get("quantity") + codes[1];
					break;

				case "market_sell_total":
					orderMark = textMap.get("market_sell_total") + params.get("quantity") + codes[1];
					break;
			}
		}

		return orderMark;
	}

	public String getPairName()
	{
		return pairName;
	}

	public HashMap<String, String> getParams()
	{
		return params;
	}

	public double getPrice()
	{
		return price;
	}

	public String getTrend()
	{
		return trendId;
	}

	public void setPairName(String pairName)
	{
		this.pairName = pairName;
	}

	public void setParams(HashMap<String, String> params)
	{
		this.params = params;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public void setTrendId(String trendId)
	{
		this.trendId = trendId;
	}
}
